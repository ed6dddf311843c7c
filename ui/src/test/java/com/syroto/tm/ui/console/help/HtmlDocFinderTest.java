package com.syroto.tm.ui.console.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.model.targetmanagement.TargetmanagementFactory;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.testing.OsgiTestRunner;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.util.SPMHelper;

import org.eclipse.help.IContext;
import org.eclipse.help.IContext2;
import org.eclipse.help.IHelpResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The AT command help of the console, on the help book of the package-manager stand-in's sample
 * firmware (help/at/helpbook.xml).
 */
@RunWith(OsgiTestRunner.class)
public class HtmlDocFinderTest {

	private static final String PAGE = "/com.syroto.tm.sample.firmware/doc/help/at/atcommands.html"; //$NON-NLS-1$

	private HtmlDocFinder finder;

	@After
	public void dispose() {
		// Null when a test failed before creating the finder.
		if (finder != null) {
			finder.dispose();
		}
	}

	/** A port in the given state whose target runs the sample firmware. */
	private static ComputerPort port(PortState state) {
		ComputerPort port = TargetmanagementFactory.eINSTANCE.createComputerPort();
		port.eSet(TargetmanagementPackage.Literals.COMPUTER_PORT__STATE, state);
		attachSampleTarget(port);
		return port;
	}

	private static void attachSampleTarget(ComputerPort port) {
		// The test relies on the first firmware compatible with SM100 having the help book.
		Firmware firmware = SPMHelper.getFirmwaresCompatibleWithWCPUID("SM100").get(0); //$NON-NLS-1$
		Target target = TargetmanagementFactory.eINSTANCE.createTarget();
		target.setUsedFirmware(firmware);
		port.eSet(port.eClass().getEStructuralFeature(TargetmanagementPackage.COMPUTER_PORT__TARGET), target);
	}

	@Test
	public void f1InTheCommandTextGivesTheFirmwarePageOfTheCommand() {
		finder = new HtmlDocFinder(port(PortState.OPENED));
		Shell shell = new Shell();
		try {
			Text command = new Text(shell, SWT.BORDER);
			command.setText("at+cclk"); //$NON-NLS-1$
			IContext context = new TMConsoleContextProvider(finder).getContext(command);

			IHelpResource[] topics = context.getRelatedTopics();
			// The command's page is the last related topic; any topics before it are not checked.
			IHelpResource page = topics[topics.length - 1];
			assertEquals("CCLK", page.getLabel()); //$NON-NLS-1$
			assertEquals(PAGE + "#CCLK", page.getHref()); //$NON-NLS-1$
			assertEquals("See AT command:", ((IContext2) context).getCategory(page)); //$NON-NLS-1$

			command.setText("at+xyz"); //$NON-NLS-1$
			// An unknown command gives no topic at all rather than a link to nothing.
			assertEquals(0, new TMConsoleContextProvider(finder).getContext(command).getRelatedTopics().length);
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void theCommandNameFindsItsKeyword() {
		finder = new HtmlDocFinder(port(PortState.OPENED));
		// Case is ignored and the keyword is taken from the command: ati9 finds ATI and AT+WOPEN
		// finds WOPEN.
		assertEquals(PAGE + "#AT", finder.getDocURLForCommand("at").getHref()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(PAGE + "#ATI", finder.getDocURLForCommand("ati9").getHref()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(PAGE + "#WOPEN", finder.getDocURLForCommand("AT+WOPEN").getHref()); //$NON-NLS-1$ //$NON-NLS-2$
		// a short command whose three letters have no page falls back to its letter: none here
		assertNull(finder.getDocURLForCommand("ate0")); //$NON-NLS-1$
		// These have no page in this help book, and null comes back rather than a near match.
		assertNull(finder.getDocURLForCommand("at+c")); //$NON-NLS-1$
		assertNull(finder.getDocURLForCommand("at&fx")); //$NON-NLS-1$
		assertNull(finder.getDocURLForCommand("atz")); //$NON-NLS-1$
	}

	@Test
	public void theHelpIsLoadedWhenThePortOpensWithItsTarget() {
		ComputerPort port = TargetmanagementFactory.eINSTANCE.createComputerPort();
		finder = new HtmlDocFinder(port);
		// Without a target no help is loaded, and a lookup gives null rather than failing.
		assertNull(finder.getDocURLForCommand("at+cclk")); //$NON-NLS-1$

		// the model knows the target's firmware while the port is still opening
		port.eSet(TargetmanagementPackage.Literals.COMPUTER_PORT__STATE, PortState.OPENING);
		attachSampleTarget(port);
		// The help is loaded on the change to OPENED, so the target must already be attached by
		// then.
		port.eSet(TargetmanagementPackage.Literals.COMPUTER_PORT__STATE, PortState.OPENED);

		assertEquals(PAGE + "#CCLK", finder.getDocURLForCommand("at+cclk").getHref()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
