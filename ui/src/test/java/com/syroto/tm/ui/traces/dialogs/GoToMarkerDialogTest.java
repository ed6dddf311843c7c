/*
 * Builds a traces page on a computer port tied to a new target, sets the trace buffer preference
 * to one entry, and puts a trace with marker 1 into the page's private receivedTraces collection
 * by reflection. It then opens the go-to-marker dialog without blocking and closes its shell. Next
 * it adds an unmarked trace and pumps the SWT event loop until a marker listener is called,
 * expecting an empty marker list. The finally block disposes the shell and page and resets the
 * preference whatever the outcome.
 */
package com.syroto.tm.ui.traces.dialogs;

import static org.junit.Assert.assertEquals;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.model.targetmanagement.TargetmanagementFactory;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.testing.OsgiTestRunner;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.traces.TracesPage;
import com.syroto.tm.ui.traces.internal.FormattedTrace;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The "Go to marker" dialog follows the markers of the traces page while it is open.
 */
@RunWith(OsgiTestRunner.class)
public class GoToMarkerDialogTest {

	private static final String BUFFER_SIZE = "TRACE__BUFFER_SIZE"; //$NON-NLS-1$

	@Test
	@SuppressWarnings("unchecked")
	public void closingTheWindowStopsFollowingTheMarkers() throws Exception {
		Target target = TargetmanagementFactory.eINSTANCE.createTarget();
		ComputerPort port = TargetmanagementFactory.eINSTANCE.createComputerPort();
		port.eSet(port.eClass().getEStructuralFeature(TargetmanagementPackage.COMPUTER_PORT__TARGET), target);
		TracesPage page = new TracesPage(port);
		Shell shell = new Shell();
		try {
			// With room for one trace, the trace added later leaves no place for the marked one.
			Activator.getDefault().getPreferenceStore().setValue(BUFFER_SIZE, 1);
			// The lookup is by field name, so renaming that field makes this throw
			// NoSuchFieldException.
			Field field = TracesPage.class.getDeclaredField("receivedTraces"); //$NON-NLS-1$
			field.setAccessible(true);
			Collection<FormattedTrace> received = (Collection<FormattedTrace>) field.get(page);
			FormattedTrace marked = new FormattedTrace();
			marked.setMarker(1);
			received.add(marked);

			GoToMarkerDialog dialog = new GoToMarkerDialog(shell, page);
			// Otherwise open() would run its own event loop until the dialog closed and the test
			// would never reach the next line.
			dialog.setBlockOnOpen(false);
			dialog.open();
			// the window's close button, as Escape
			dialog.getShell().close();

			// a new trace drops the marked one: the page tells its marker listeners
			AtomicReference<List<Integer>> told = new AtomicReference<List<Integer>>();
			page.addMarkerListener(markers -> told.set(markers));
			received.add(new FormattedTrace());
			Display display = Display.getDefault();
			// Waits at most 30000 ms; readAndDispatch returns false when no event is queued, so
			// the 10 ms sleep keeps the loop from spinning; on timeout told stays null and the
			// assertion fails.
			for (long end = System.currentTimeMillis() + 30000; told.get() == null && System.currentTimeMillis() < end;) {
				if (!display.readAndDispatch()) {
					Thread.sleep(10);
				}
			}
			assertEquals(Collections.emptyList(), told.get());
		} finally {
			shell.dispose();
			page.dispose();
			// Restores the buffer size so later tests see the default.
			Activator.getDefault().getPreferenceStore().setToDefault(BUFFER_SIZE);
		}
	}
}
