package com.syroto.tm.ui.traces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.model.targetmanagement.TargetmanagementFactory;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.testing.OsgiTestRunner;
import com.syroto.tm.testing.TargetStandIn;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.viewers.TMTableViewer;
import com.syroto.tm.ui.traces.actions.NewFileTracesAction;
import com.syroto.tm.ui.traces.internal.FormattedTrace;

import java.io.File;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The traces page's rules that need no workbench: the text of a trace as exported (log file, copy)
 * and shown, after the TRACE__* preferences, and the circular buffer of TRACE__BUFFER_SIZE traces
 * with the markers it drops; the trace font; logging to a file while traces arrive.
 */
@RunWith(OsgiTestRunner.class)
public class TracesPageTest {

	/**
	 * Every preference a test changes. Each is reset after every test so none leaks into the next.
	 */
	private static final String[] PREFERENCES = { "TRACE__EXPORT_SEPARATOR", "TRACE__EXPORT_QUOTE", //$NON-NLS-1$ //$NON-NLS-2$
			"TRACE__TIMESTAMP_DATE_PATTERN", "TRACE__TIMESTAMP_HOUR_PATTERN", "TRACE__BUFFER_SIZE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"TRACE__DISPLAY_UNKNOWN_REMOTE", "TRACE__FORMAT__FONT" }; //$NON-NLS-1$ //$NON-NLS-2$

	private final IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	/** 2024-01-31 09:30:05.123 on this machine's clock. */
	private final long time = new GregorianCalendar(2024, 0, 31, 9, 30, 5).getTimeInMillis() + 123;

	private TracesPage page;

	@Before
	public void create() {
		Target target = TargetmanagementFactory.eINSTANCE.createTarget();
		// a label with a stray terminator, as targets send them
		target.eSet(TargetmanagementPackage.Literals.TARGET__TRACE_LABELS, Collections.singletonMap(3, "ADL\0\r\n")); //$NON-NLS-1$
		ComputerPort port = TargetmanagementFactory.eINSTANCE.createComputerPort();
		port.eSet(port.eClass().getEStructuralFeature(TargetmanagementPackage.COMPUTER_PORT__TARGET), target);
		page = new TracesPage(port);
	}

	@After
	public void dispose() {
		page.dispose();
		for (String preference : PREFERENCES) {
			store.setToDefault(preference);
		}
	}

	@Test
	public void exportAndDisplayFollowThePreferences() throws Exception {
		FormattedTrace trace = trace("Heap: 3 blocks"); //$NON-NLS-1$
		// The id is printed on three digits, 7 as 007.
		trace.setTimestampID(7);
		trace.setLevel(1);
		// The default hour pattern, e.g. 09:30:05:123.
		String hour = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(time)); //$NON-NLS-1$
		// defaults: date;hour;id;flow;level from 1;message
		assertEquals("2024/01/31;" + hour + ";007;ADL;2;Heap: 3 blocks\n", page.formatSimpleTrace(trace)); //$NON-NLS-1$ //$NON-NLS-2$
		// Private, so it is reached by reflection.
		Method shown = TracesPage.class.getDeclaredMethod("getFormattedTimestamp", FormattedTrace.class); //$NON-NLS-1$
		shown.setAccessible(true);
		assertEquals(hour + " - 007", shown.invoke(page, trace)); //$NON-NLS-1$

		// a separator typed as \t is a tab, in the timestamp too; quotes around every field
		store.setValue("TRACE__EXPORT_SEPARATOR", "\\t"); //$NON-NLS-1$ //$NON-NLS-2$
		store.setValue("TRACE__EXPORT_QUOTE", true); //$NON-NLS-1$
		trace.setComment("freed"); //$NON-NLS-1$
		// The marker and the comment come first, each on a line of its own.
		trace.setMarker(2);
		assertEquals("Marker 2\nfreed\n\"2024/01/31\"\t\"" + hour + "\"\t\"007\"\t\"ADL\"\t\"2\"\t\"Heap: 3 blocks\"\n", //$NON-NLS-1$ //$NON-NLS-2$
				page.formatSimpleTrace(trace));

		// no patterns: no date, the time in milliseconds
		store.setValue("TRACE__TIMESTAMP_DATE_PATTERN", ""); //$NON-NLS-1$ //$NON-NLS-2$
		store.setValue("TRACE__TIMESTAMP_HOUR_PATTERN", ""); //$NON-NLS-1$ //$NON-NLS-2$
		store.setValue("TRACE__EXPORT_QUOTE", false); //$NON-NLS-1$
		// Cleared so that only the trace line remains.
		trace.setComment(null);
		trace.setMarker(0);
		// The timestamp is the raw milliseconds, time as given.
		assertEquals(time + "\t007\tADL\t2\tHeap: 3 blocks\n", page.formatSimpleTrace(trace)); //$NON-NLS-1$
		assertEquals(time + " - 007", shown.invoke(page, trace)); //$NON-NLS-1$
	}

	@Test
	public void bufferKeepsTheNewestTracesAndTellsTheMarkersItDrops() throws Exception {
		// Room for three traces, so adding four drops the oldest: trace 1, with marker 1.
		store.setValue("TRACE__BUFFER_SIZE", 3); //$NON-NLS-1$
		final AtomicReference<List<Integer>> told = new AtomicReference<List<Integer>>();
		page.addMarkerListener(markers -> told.set(markers));
		FormattedTrace first = trace("1"); //$NON-NLS-1$
		first.setMarker(1);
		FormattedTrace third = trace("3"); //$NON-NLS-1$
		third.setMarker(2);
		for (FormattedTrace trace : Arrays.asList(first, trace("2"), third, trace("4"))) { //$NON-NLS-1$ //$NON-NLS-2$
			// Added straight to the buffer, as the trace listeners do.
			received().add(trace);
		}
		assertEquals(Arrays.asList("2", "3", "4"), messages()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// the dropped marker is told on the UI thread
		Display display = Display.getDefault();
		// The markers come through the display, so events are run for up to 30 s, sleeping when
		// none is pending.
		for (long end = System.currentTimeMillis() + 30000; told.get() == null && System.currentTimeMillis() < end;) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		// The listener gets the markers still held: 2, once marker 1 leaves with trace 1.
		assertEquals(Arrays.asList(2), told.get());

		// a smaller buffer keeps the newest; the same size again keeps them all
		store.setValue("TRACE__BUFFER_SIZE", 2); //$NON-NLS-1$
		// The page resizes on this event. Trace 2 is dropped, and marker 2 stays with trace 3.
		store.firePropertyChangeEvent("TRACE__BUFFER_SIZE", 3, 2); //$NON-NLS-1$
		assertEquals(Arrays.asList("3", "4"), messages()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Arrays.asList(2), page.getMarkerIndexes());
	}

	@Test
	public void aTraceFontChosenInThePreferencesIsTaken() throws Exception {
		// Set after the page was created, the font is still taken.
		PreferenceConverter.setValue(store, "TRACE__FORMAT__FONT", new FontData("Serif", 11, SWT.NORMAL)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Serif", ((Font) get("tracesFont")).getFontData()[0].getName()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void timestampsAreRightWhenFormattedOnTwoThreads() throws Exception {
		final FormattedTrace other = trace("2"); //$NON-NLS-1$
		// Month 10 is November, so this is 2019-11-12 22:15:48.987. It is far from time, so a
		// mixed value shows.
		other.setTimestamp(new GregorianCalendar(2019, 10, 12, 22, 15, 48).getTimeInMillis() + 987);
		final String otherText = page.formatSimpleTrace(other);
		FormattedTrace mine = trace("1"); //$NON-NLS-1$
		String mineText = page.formatSimpleTrace(mine);
		// a trace logged on a delivery thread while the UI thread formats another
		FutureTask<String> logged = new FutureTask<String>(() -> {
			for (int i = 0; i < 20000; i++) {
				String text = page.formatSimpleTrace(other);
				if (!text.equals(otherText)) {
					return text;
				}
			}
			return null;
		});
		new Thread(logged).start();
		// The UI thread formats its own trace meanwhile, until the other thread is done.
		for (int i = 0; i < 20000 && !logged.isDone(); i++) {
			assertEquals(mineText, page.formatSimpleTrace(mine));
		}
		assertNull(TargetStandIn.await(logged));
	}

	@Test
	public void loggingStartsWhileARemoteTraceIsAdded() throws Exception {
		// the table and the new-file action of the page, without the workbench of its view
		setTable();
		set("newFileTracesAction", new NewFileTracesAction(page)); //$NON-NLS-1$
		// No levels are known for any flow.
		page.getPort().getTarget().eSet(TargetmanagementPackage.Literals.TARGET__TRACE_LEVELS, Collections.emptyMap());
		// A remote trace of unknown id is then logged as "Remote trace ID: 42 (unable...".
		store.setValue("TRACE__DISPLAY_UNKNOWN_REMOTE", true); //$NON-NLS-1$
		page.activateLogging();
		final File file = file();
		FutureTask<Void> delivered = new FutureTask<Void>(
				() -> page.traceListener.onRemoteTrace(time, 3, 0, 42, Collections.<Number> emptyList(), false), null);
		FutureTask<Boolean> logging = new FutureTask<Boolean>(() -> page.startTraceLogging(file.getPath(), true));
		// Holding the buffer's monitor parks the delivery thread on it. Logging starts only once
		// that thread waits, and then itself waits on the access lock. Releasing the buffer lets
		// both run from that point, and a deadlock shows as a timeout.
		Object buffer = received();
		synchronized (buffer) {
			// the remote trace is being added, under the traces lock, when logging starts
			start(delivered, buffer);
			start(logging, get("receivedTracesAccessLock")); //$NON-NLS-1$
		}
		try {
			TargetStandIn.await(delivered);
			assertTrue(TargetStandIn.await(logging));
		} catch (TimeoutException e) {
			// the hung page keeps its locks: it is left out of the preference events, refreshes and dispose
			store.removePropertyChangeListener((IPropertyChangeListener) get("prefListener")); //$NON-NLS-1$
			((Job) get("refreshTracesJob")).cancel(); //$NON-NLS-1$
			// The @After dispose then closes a fresh page on the same port instead of the hung
			// one.
			page = new TracesPage(page.getPort());
			throw e;
		}
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains(";Remote trace ID: 42 (unable")); //$NON-NLS-1$
	}

	@Test
	public void loggingStartsBeforeTheTraceLevelsAreKnown() throws Exception {
		set("newFileTracesAction", new NewFileTracesAction(page)); //$NON-NLS-1$
		// Already held when logging starts, so it is written to the file.
		received().add(trace("kept")); //$NON-NLS-1$
		File file = file();
		// in production mode, then in development mode
		assertTrue(page.startTraceLogging(file.getPath(), true));
		// Levels of flow 3 arrive after logging began. True at positions 1 and 3, counted from 1,
		// gives ";1;3" in the last line, written on stop.
		page.getPort().getTarget().eSet(TargetmanagementPackage.Literals.TARGET__TRACE_LEVELS,
				Collections.singletonMap(3, Arrays.asList(true, false, true)));
		page.stopTraceLogging();
		String text = new String(Files.readAllBytes(file.toPath()));
		assertTrue(text, text.contains(";kept\n") && text.endsWith(" [Enabled Levels] ;1;3\n")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void aClosedPageLeavesNoDumpTraceListenerOnThePort() throws Exception {
		Field field = page.getPort().getClass().getDeclaredField("dumpTraceListeners"); //$NON-NLS-1$
		field.setAccessible(true);
		// The port's own list, so its size follows activate and deactivate.
		List<?> listeners = (List<?>) field.get(page.getPort());
		setTable();
		page.activateLogging();
		assertEquals(1, listeners.size());
		// as when the port closes or the page is disposed
		page.deactivateLogging();
		assertEquals(0, listeners.size());
	}

	/** Gives the page its table, without the workbench of its view. */
	private void setTable() throws Exception {
		TMTableViewer<FormattedTrace> viewer = new TMTableViewer<FormattedTrace>(new Shell(), new FormToolkit(Display.getDefault()), false);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		set("tracesTableViewer", viewer); //$NON-NLS-1$
	}

	/** A log file that does not exist yet. */
	private static File file() throws Exception {
		// A free name: the file is deleted here so logging creates it, and deleted again on exit.
		File file = File.createTempFile("traces", ".csv"); //$NON-NLS-1$ //$NON-NLS-2$
		file.delete();
		file.deleteOnExit();
		return file;
	}

	/** Starts the task on a thread of its own, and waits until that thread waits for the lock. */
	private static void start(Runnable task, Object lock) throws InterruptedException {
		// A daemon, so a thread left hung does not keep the JVM running.
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		TargetStandIn.waitFor("a thread waiting for a lock", () -> { //$NON-NLS-1$
			// The lock waited for is matched by identity hash code.
			LockInfo waited = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId()).getLockInfo();
			return waited != null && waited.getIdentityHashCode() == System.identityHashCode(lock);
		});
	}

	private Object get(String name) throws Exception {
		Field field = TracesPage.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(page);
	}

	private void set(String name, Object value) throws Exception {
		Field field = TracesPage.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(page, value);
	}

	/**
	 * A trace of flow 3, ADL, stamped with time.
	 */
	private FormattedTrace trace(String message) {
		FormattedTrace trace = new FormattedTrace();
		trace.setTimestamp(time);
		trace.setId(3);
		trace.setMessage(message);
		return trace;
	}

	/** The page's buffer, as its trace listeners fill it. */
	@SuppressWarnings("unchecked")
	private Collection<FormattedTrace> received() throws Exception {
		return (Collection<FormattedTrace>) get("receivedTraces"); //$NON-NLS-1$
	}

	/** The messages of the traces held, oldest first, from the page's copy of all traces. */
	private List<String> messages() {
		List<String> messages = new ArrayList<String>();
		// The message follows the last ';', so test messages must hold none. Lines without ';',
		// such as markers and comments, are skipped.
		for (String line : page.getStringContent().split("\n")) { //$NON-NLS-1$
			if (line.contains(";")) { //$NON-NLS-1$
				messages.add(line.substring(line.lastIndexOf(';') + 1));
			}
		}
		return messages;
	}
}
