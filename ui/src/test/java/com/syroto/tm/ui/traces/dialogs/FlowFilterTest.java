/*
 * Builds the flow table composite in a new shell for a port whose target labels flows 0 to 5 as
 * RTK, ADL, APP, IP, HLH, LLH. The tests then type into its filter text or toggle its check
 * buttons and read the labels back from column 1 of the table. The application-flows preference is
 * forced false before the composite is built and reset to its default afterwards, so each test
 * starts with all six flows shown. Widgets are found by a depth-first search of the shell, which
 * takes the first match.
 */
package com.syroto.tm.ui.traces.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.model.targetmanagement.TargetmanagementFactory;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.testing.OsgiTestRunner;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.traces.internal.tracelevels.Flow;
import com.syroto.tm.ui.traces.internal.tracelevels.IHLFlow;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The flow filter of the trace levels dialog: the text filter (wildcards through RegexUtil, a
 * prefix match on the flow label) and the "Display only application flows" filter, driven through
 * the dialog's widgets.
 */
@RunWith(OsgiTestRunner.class)
public class FlowFilterTest {

	/**
	 * Preference key for the application-flows filter; set false in open() and reset to its
	 * default in close().
	 */
	private static final String APP_FLOWS = "TRACE__DISPLAY_ONLY_APP_FLOWS"; //$NON-NLS-1$

	private Shell shell;

	private FilteredFlowTableViewersComposite flows;

	@Before
	public void open() {
		// a target without firmware: the application flows are the fixed ADL, HLH, LLH
		String[] names = { "RTK", "ADL", "APP", "IP", "HLH", "LLH" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		Map<Integer, String> labels = new HashMap<Integer, String>();
		IHLFlow[] levels = new IHLFlow[names.length];
		for (int i = 0; i < names.length; i++) {
			labels.put(i, names[i]);
			// Flow i is built from the entry (i, 32 false levels), so its id matches label key i.
			levels[i] = new Flow(new AbstractMap.SimpleEntry<Integer, List<Boolean>>(i, Collections.nCopies(32, Boolean.FALSE)));
		}
		Target target = TargetmanagementFactory.eINSTANCE.createTarget();
		target.eSet(TargetmanagementPackage.Literals.TARGET__TRACE_LABELS, labels);
		ComputerPort port = TargetmanagementFactory.eINSTANCE.createComputerPort();
		port.eSet(port.eClass().getEStructuralFeature(TargetmanagementPackage.COMPUTER_PORT__TARGET), target);
		// Set before the composite is created, so the table starts unfiltered.
		Activator.getDefault().getPreferenceStore().setValue(APP_FLOWS, false);
		shell = new Shell();
		flows = new FilteredFlowTableViewersComposite(shell, SWT.NONE, port);
		flows.initialize(levels);
	}

	@After
	public void close() {
		shell.dispose();
		Activator.getDefault().getPreferenceStore().setToDefault(APP_FLOWS);
	}

	@Test
	public void textFilterIsAWildcardPrefixOfTheLabel() {
		// An empty filter shows all six flows, sorted by label rather than in id order, where RTK
		// comes first.
		assertEquals(Arrays.asList("ADL", "APP", "HLH", "IP", "LLH", "RTK"), filter("")); //$NON-NLS-1$
		// a prefix, case ignored
		assertEquals(Arrays.asList("ADL", "APP"), filter("a")); //$NON-NLS-1$
		// * any string, ? any character
		assertEquals(Arrays.asList("ADL", "HLH", "LLH"), filter("*l")); //$NON-NLS-1$
		// "?p" is one character then p at the start of the label: A-P matches APP and I-P matches
		// IP.
		assertEquals(Arrays.asList("APP", "IP"), filter("?p")); //$NON-NLS-1$
		// other regular expression characters are plain characters
		assertEquals(Collections.emptyList(), filter("A.L")); //$NON-NLS-1$
		// A lone "(" is matched as a character, so it raises no pattern error and simply finds
		// nothing.
		assertEquals(Collections.emptyList(), filter("(")); //$NON-NLS-1$
		// With case sensitivity on, the lowercase "a" matches no label, while "A" matches the same
		// two as before.
		click(button("Case sensitive")); //$NON-NLS-1$
		assertEquals(Collections.emptyList(), filter("a")); //$NON-NLS-1$
		assertEquals(Arrays.asList("ADL", "APP"), filter("A")); //$NON-NLS-1$
	}

	@Test
	public void applicationFlowsOnlyAddsToTheTextFilterAndIsRemembered() {
		Button appFlows = button("Display only application flows"); //$NON-NLS-1$
		// Only the fixed application flows ADL, HLH and LLH remain.
		click(appFlows);
		assertEquals(Arrays.asList("ADL", "HLH", "LLH"), filter("")); //$NON-NLS-1$
		// Both filters apply together: of the three, only ADL starts with "a".
		assertEquals(Arrays.asList("ADL"), filter("a")); //$NON-NLS-1$
		// Unchecking restores the text filter alone.
		click(appFlows);
		assertEquals(Arrays.asList("ADL", "APP"), filter("a")); //$NON-NLS-1$
		// The unchecked state is written back to the preference store.
		assertFalse(Activator.getDefault().getPreferenceStore().getBoolean(APP_FLOWS));
	}

	/** Types the filter text, then returns the flow labels shown, in table order. */
	private List<String> filter(String text) {
		// The first Text in the shell is the filter. The table is read right after setText, so the
		// filtering must happen within that call.
		find(shell, Text.class, null).setText(text);
		List<String> shown = new ArrayList<String>();
		for (TableItem item : find(shell, Table.class, null).getItems()) {
			// Column 1 holds the flow label.
			shown.add(item.getText(1));
		}
		return shown;
	}

	private Button button(String text) {
		return find(shell, Button.class, text);
	}

	private static void click(Button check) {
		// The selection is flipped and the event sent by hand, since setSelection fires no
		// listeners.
		check.setSelection(!check.getSelection());
		check.notifyListeners(SWT.Selection, new Event());
	}

	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control child : parent.getChildren()) {
			// A non-null text is compared through a cast to Button, so it is only used when type
			// is Button; a null text takes the first control of the type.
			if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText()))) {
				return type.cast(child);
			}
			// Each child is tested before its descendants, so the first match in child order wins.
			if (child instanceof Composite) {
				T found = find((Composite) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		// Null when no control in the subtree matches.
		return null;
	}
}
