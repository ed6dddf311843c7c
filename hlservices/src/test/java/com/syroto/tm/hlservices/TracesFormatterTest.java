package com.syroto.tm.hlservices;

import static org.junit.Assert.assertEquals;

import com.syroto.tm.hlservices.preferences.HLServicesPreferenceInitializer;
import com.syroto.tm.hlservices.traces.TracesFormatter;
import com.syroto.tm.hlservices.traces.internal.PrintfFormat;
import com.syroto.tm.testing.OsgiTestRunner;

import java.util.Arrays;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Trace messages formatted as the target's C library would, with the replacement map of the
 * preferences.
 */
@RunWith(OsgiTestRunner.class)
public class TracesFormatterTest {

	private static String format(String format, Number... args) {
		// The arguments are passed as a list in the order given.
		return TracesFormatter.getInstance().formatMessage(format, Arrays.asList(args));
	}

	@Test
	public void replacementMapOfTheDefaultPreferences() {
		// %u and %p are rewritten before printf, a line feed is shown as <LF> after it
		assertEquals("3 tasks, heap at 0x300000<LF>", format("%u tasks, heap at %p\n", 3, 0x00300000)); //$NON-NLS-1$ //$NON-NLS-2$
		// too few arguments: the message as received
		assertEquals("%d and %d", format("%d and %d", 1)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void emptyReplacementAtTheEndOfTheMap() {
		IEclipsePreferences node = HLServicesPreferenceInitializer.getPreferenceNode();
		// as the preference page stores it: line feeds are removed
		node.put(HLServicesPreferenceInitializer.TRACE__FORMAT__REMPLACEMENT_CHAR_MAP, "%u\"%d\"\\n\""); //$NON-NLS-1$
		try {
			// Since the line feed maps to nothing, no <LF> is shown.
			assertEquals("3 tasks", format("%u tasks\n", 3)); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// Removing the key brings back the default map for the other tests.
			node.remove(HLServicesPreferenceInitializer.TRACE__FORMAT__REMPLACEMENT_CHAR_MAP);
		}
	}

	@Test
	public void cConversions() {
		String[][] cases = {
				// format, what the C library writes for the arguments 42, -1, 255, 3
				{ "[%5d|%-5d|%05d|%+d]", "[   42|-1   |00255|+3]" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ "%u %x %X %o", "42 ffffffff FF 3" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ "%#x %#o %#X % d", "0x2a 037777777777 0XFF  3" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ "%.4d %8.3d %.0d", "0042     -001 255" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ "%hhd %hu %lu %lld", "42 65535 255 3" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ "%c%c %s %.1s", "*\u00ff 255 3" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ "%3$d %1$d %2$d", "255 42 -1" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ "%f %.2e %g %G", "42.000000 -1.00e+00 255 3" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ "%8.3f|%-9.2E|%+.3g|%#g", "  42.000|-1.00E+00|+255|3.00000" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ "100%% %d", "100% 42" }, //$NON-NLS-1$ //$NON-NLS-2$
		};
		for (String[] c : cases) {
			// The same four arguments serve every case, and the format is used as the failure
			// message.
			assertEquals(c[0], c[1], new PrintfFormat(c[0]).sprintf(new Object[] { 42, -1, 255, 3 }));
		}
		// Each * takes the width from the argument list: width 3 for -1, then width 3,
		// left-justified, for 7.
		assertEquals(" -1|7  |", new PrintfFormat("%*d|%-*d|").sprintf(new Object[] { 3, -1, 3, 7 })); //$NON-NLS-1$ //$NON-NLS-2$
		// %g chooses exponent or fixed form by size. For example, 1e-4 stays fixed, and 123456.7
		// is rounded to six significant digits.
		assertEquals("1e+06 1.5e-05 0.0001 123457", new PrintfFormat("%g %g %g %g").sprintf(new Object[] { 1e6, 1.5e-5, 1e-4, 123456.7 })); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The format is parsed in the constructor, so the unknown %y fails before sprintf is called.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void unknownConversion() {
		new PrintfFormat("%d %y"); //$NON-NLS-1$
	}
}
