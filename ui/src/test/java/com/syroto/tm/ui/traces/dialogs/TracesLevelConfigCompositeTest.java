/*
 * Tests the levels-filter composite by pressing its buttons. Each target is an EMF object whose
 * trace levels map flow indexes 0..n-1 to 32 levels, all off. Each port is a dynamic proxy that
 * returns that target and records in sent the flow of every setTraceLevel call. choose queues with
 * asyncExec a task that fills and confirms the file dialog, then fires the button; the task runs
 * only when an event loop is spun, as by a dialog the button opens. After each test the shell is
 * disposed and the chooser history preference is reset.
 */
package com.syroto.tm.ui.traces.dialogs;

import static org.junit.Assert.assertEquals;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.model.targetmanagement.TargetmanagementFactory;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.testing.OsgiTestRunner;
import com.syroto.tm.ui.Activator;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/**
 * The "Levels filter" tab of the traces configuration dialog: a configuration saved to a .trcfg
 * file, loaded on another target, then applied on OK.
 */
@RunWith(OsgiTestRunner.class)
public class TracesLevelConfigCompositeTest {

	private static final String HISTORY = "TMChooseFileDialog.trcfg"; //$NON-NLS-1$

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a new instance per test method, so each test gets its own shell, disposed in
	 * close.
	 */
	private final Shell shell = new Shell();

	/** The flows whose levels were sent to the port. */
	private final List<Integer> sent = new ArrayList<Integer>();

	@After
	public void close() {
		shell.dispose();
		Activator.getDefault().getPreferenceStore().setToDefault(HISTORY);
	}

	@Test
	public void aConfigOfFewerFlowsIsAppliedOnOk() throws Exception {
		String file = new File(folder.getRoot(), "two.trcfg").getPath(); //$NON-NLS-1$
		// The saved file holds two flows; loading it into a three-flow tab and saving should send
		// levels for flows 0 and 1 only, never flow 2.
		choose(composite(2), "Save a config", file); //$NON-NLS-1$
		TracesLevelConfigComposite three = composite(3);
		choose(three, "Load a config", file); //$NON-NLS-1$
		three.save();
		assertEquals(Arrays.asList(0, 1), sent);
	}

	@Test
	public void okWithoutATargetSendsNothing() {
		// A null target makes the proxy's getTarget return null.
		new TracesLevelConfigComposite(shell, port(null)).save();
		assertEquals(Collections.emptyList(), sent);
	}

	/** The tab for a target of that many flows, every level off. */
	private TracesLevelConfigComposite composite(int flows) {
		Map<Integer, List<Boolean>> levels = new HashMap<Integer, List<Boolean>>();
		for (int i = 0; i < flows; i++) {
			// nCopies yields an unmodifiable list of 32 FALSE values.
			levels.put(i, Collections.nCopies(32, Boolean.FALSE));
		}
		Target target = TargetmanagementFactory.eINSTANCE.createTarget();
		target.eSet(TargetmanagementPackage.Literals.TARGET__TRACE_LEVELS, levels);
		TracesLevelConfigComposite composite = new TracesLevelConfigComposite(shell, port(target));
		composite.loadData(null);
		return composite;
	}

	private ComputerPort port(Target target) {
		// Every method except getTarget returns null; a setTraceLevel call records its first
		// argument as the flow, cast to Integer.
		return (ComputerPort) Proxy.newProxyInstance(ComputerPort.class.getClassLoader(),
				new Class<?>[] { ComputerPort.class }, (proxy, method, args) -> {
					if ("setTraceLevel".equals(method.getName())) { //$NON-NLS-1$
						sent.add((Integer) args[0]);
					}
					return "getTarget".equals(method.getName()) ? target : null; //$NON-NLS-1$
				});
	}

	/** Presses the button, then chooses the file in the file dialog it opens. */
	private static void choose(Composite composite, String button, String file) {
		Display display = composite.getDisplay();
		display.asyncExec(() -> {
			for (Shell dialog : display.getShells()) {
				// The file dialog is found by its title among the display's shells.
				if (!dialog.isDisposed() && "Choose the TRCFG file".equals(dialog.getText())) { //$NON-NLS-1$
					((Combo) find(dialog, c -> c instanceof Combo)).setText(file);
					// JFace dialogs store their button ids as button data, so the OK button is the
					// control whose data equals OK_ID.
					find(dialog, c -> Integer.valueOf(IDialogConstants.OK_ID).equals(c.getData())).notifyListeners(SWT.Selection, new Event());
				}
			}
		});
		// If no button has that text, find returns null and this line throws NullPointerException.
		find(composite, c -> c instanceof Button && button.equals(((Button) c).getText())).notifyListeners(SWT.Selection, new Event());
	}

	private static Control find(Composite parent, Predicate<Control> wanted) {
		for (Control child : parent.getChildren()) {
			// Depth-first: a matching child is taken before its subtree is searched, and the first
			// match in child order wins.
			Control found = wanted.test(child) ? child : child instanceof Composite ? find((Composite) child, wanted) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
