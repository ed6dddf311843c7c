package com.syroto.tm.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.syroto.tm.testing.TargetStandIn.WAIT;
import static com.syroto.tm.testing.TargetStandIn.waitFor;

import com.syroto.tm.core.services.at.IAtListener;
import com.syroto.tm.core.services.raw.IRawListener;
import com.syroto.tm.hlservices.heapstatus.IHeapStatusBean;
import com.syroto.tm.model.listeners.PortListModificationListener;
import com.syroto.tm.model.listeners.StatusListener;
import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.listeners.TMModelMetadata;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.model.targetmanagement.TargetManager;
import com.syroto.tm.model.targetmanagement.TargetState;
import com.syroto.tm.model.targetmanagement.TargetmanagementFactory;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage.Literals;
import com.syroto.tm.model.targetmanagement.impl.TargetImpl;
import com.syroto.tm.testing.OsgiTestRunner;
import com.syroto.tm.testing.TargetStandIn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The ports of the model against the core services, the high-level services and the target
 * stand-in.
 */
@RunWith(OsgiTestRunner.class)
public class ComputerPortTest {

	private TargetStandIn standIn;

	private ComputerPort port;

	/** The system property of the core's port manager listing more ports (jSerialComm lists no pty). */
	static final String PORTS = "com.syroto.tm.core.ports"; //$NON-NLS-1$

	/**
	 * Refreshes the ports, the ports of stand-ins listed.
	 */
	static void refresh(String... standInPorts) {
		// Ports are comma-separated. With no argument the list is empty, and no extra port is
		// listed.
		System.setProperty(PORTS, String.join(",", standInPorts)); //$NON-NLS-1$
		TargetManager.eINSTANCE.requestRefresh();
	}

	/**
	 * Starts the target stand-in and lists its port.
	 */
	private ComputerPort standInPort() throws IOException {
		standIn = TargetStandIn.start();
		refresh(standIn.port());
		// The port map is keyed by port name.
		port = TargetManager.eINSTANCE.getComputerPorts().get(standIn.port());
		assertNotNull("the stand-in's port is listed", port); //$NON-NLS-1$
		return port;
	}

	@After
	public void stop() {
		// The port is closed before its target goes away. The final refresh lists no extra port,
		// so the next test starts without this one.
		if (port != null) {
			port.close();
		}
		if (standIn != null) {
			standIn.close();
		}
		refresh();
	}

	/** Records the new values of one feature of an object. */
	static List<Object> record(org.eclipse.emf.ecore.EObject object, final Object feature) {
		final List<Object> values = new CopyOnWriteArrayList<Object>();
		object.eAdapters().add(new AdapterImpl() {
			@Override
			public void notifyChanged(Notification msg) {
				// Touch notifications, which set the same value again, are skipped. The list is
				// copy-on-write because notifications may come from other threads.
				if (msg.getFeature() == feature && !msg.isTouch()) {
					values.add(msg.getNewValue());
				}
			}
		});
		return values;
	}

	/** A refresh keeps the ports still there and tells of the ports added and removed. */
	@Test
	public void refreshKeepsPortsAndTellsOfChanges() throws Exception {
		standInPort();
		final List<String> events = new CopyOnWriteArrayList<String>();
		final List<String> watched = new CopyOnWriteArrayList<String>();
		// Only the second port is watched, since other ports may come and go during a refresh.
		PortListModificationListener listener = new PortListModificationListener() {
			@Override
			public void portAdded(ComputerPort added) {
				if (watched.contains(added.getName())) {
					events.add("added"); //$NON-NLS-1$
				}
			}

			@Override
			public void portRemoved(ComputerPort removed) {
				if (watched.contains(removed.getName())) {
					events.add("removed"); //$NON-NLS-1$
				}
			}
		};
		listener.startListening();
		try {
			TargetStandIn second = TargetStandIn.start();
			watched.add(second.port());
			try {
				refresh(standIn.port(), second.port());
				// Checked right after the refresh, so the listener must be told before
				// requestRefresh returns.
				assertEquals(Arrays.asList("added"), events); //$NON-NLS-1$
				// A refresh must keep the same instance for a port that is still present.
				assertSame(port, TargetManager.eINSTANCE.getComputerPorts().get(standIn.port()));
				assertNotNull(TargetManager.eINSTANCE.getComputerPorts().get(second.port()));
			} finally {
				second.close();
			}
			refresh(standIn.port());
			assertEquals(Arrays.asList("added", "removed"), events); //$NON-NLS-1$ //$NON-NLS-2$
			assertNull(TargetManager.eINSTANCE.getComputerPorts().get(second.port()));
			assertSame(port, TargetManager.eINSTANCE.getComputerPorts().get(standIn.port()));
		} finally {
			listener.stopListening();
		}
	}

	/**
	 * Open goes through OPENING to OPENED, the target is detected and its information read by then
	 * (download checks use it at once); close keeps the target but not the connection.
	 */
	@Test
	public void openDetectsTheTargetAndReadsItsInformation() throws Exception {
		standInPort();
		List<Object> states = record(port, Literals.COMPUTER_PORT__STATE);
		final List<Boolean> loadedWhenOpened = new CopyOnWriteArrayList<Boolean>();
		port.eAdapters().add(new AdapterImpl() {
			@Override
			public void notifyChanged(Notification msg) {
				// Checked inside the OPENED notification itself, so the binaries must be loaded
				// before the state changes.
				if (msg.getNewValue() == PortState.OPENED) {
					loadedWhenOpened.add(((TargetImpl) port.getTarget()).isBinariesLoaded());
				}
			}
		});
		port.open();
		assertEquals(Arrays.asList(PortState.OPENING, PortState.OPENED), states);
		assertEquals(Arrays.asList(Boolean.TRUE), loadedWhenOpened);
		assertEquals(TargetState.PRODUCTION, port.getLastDetectedTargetState());
		final Target target = port.getTarget();
		assertNotNull(target);
		assertSame(target, port.getConnectedTo());
		// IMEI and serial number may arrive after OPENED, hence the wait.
		waitFor("IMEI and serial number", () -> target.getIMEI() != null && target.getSerialNumber() != null); //$NON-NLS-1$
		assertNotNull(target.getWCPUType());
		assertTrue(target.getTotalRamSize() > 0);
		assertTrue(target.getMaxOatAppFlashSize() > 0);
		assertNotNull(target.getFirmwareBinary().getVersion());
		assertNotNull(target.getFirmwareBinary().getChecksum());
		assertNotNull(target.getBootloaderBinary().getVersion());
		assertNotNull(target.getOpenatAppBinary().getName());
		assertNotNull("the sample firmware matches", target.getUsedFirmware()); //$NON-NLS-1$

		port.close();
		assertEquals(Arrays.asList(PortState.OPENING, PortState.OPENED, PortState.CLOSING, PortState.CLOSED), states);
		assertNull(port.getConnectedTo());
		// Close clears connectedTo but keeps the target.
		assertSame(target, port.getTarget());
	}

	/**
	 * Commands reach the target; listeners added through the port belong to its open session.
	 */
	@Test
	public void commandsAndListenersGoThroughTheOpenSession() throws Exception {
		standInPort();
		port.open();
		// Capacity 1 holds the first reply; a second add would throw inside the listener.
		final BlockingQueue<String> replies = new ArrayBlockingQueue<String>(1);
		port.sendAtCommand("at+wimei?\r", new IAtListener() { //$NON-NLS-1$
			public void onATMessage(String value) {
				replies.add(value);
			}

			public void onError() {
				replies.add("ERROR"); //$NON-NLS-1$
			}
		});
		String reply = replies.poll(WAIT, TimeUnit.MILLISECONDS);
		assertTrue(reply, reply != null && reply.contains("+WIMEI:")); //$NON-NLS-1$

		final StringBuffer before = new StringBuffer();
		final StringBuffer after = new StringBuffer();
		port.addRawListener(bytes -> before.append(new String(bytes, StandardCharsets.ISO_8859_1)));
		port.sendRawCommand("at\r".getBytes(StandardCharsets.ISO_8859_1)); //$NON-NLS-1$
		waitFor("raw reply", () -> before.indexOf("OK") >= 0); //$NON-NLS-1$ //$NON-NLS-2$
		port.close();
		// Removing null after close must not throw.
		port.removeRawListener(null);
		port.removeAtListener(null);
		port.open();
		before.setLength(0);
		IRawListener listener = bytes -> after.append(new String(bytes, StandardCharsets.ISO_8859_1));
		port.addRawListener(listener);
		port.sendRawCommand("at\r".getBytes(StandardCharsets.ISO_8859_1)); //$NON-NLS-1$
		waitFor("raw reply", () -> after.indexOf("OK") >= 0); //$NON-NLS-1$ //$NON-NLS-2$
		// before was emptied after the reopen, so any text here came through the previous
		// session's listener.
		assertEquals("a listener of the previous session", "", before.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		port.removeRawListener(listener);
		after.setLength(0);
		port.sendRawCommand("at\r".getBytes(StandardCharsets.ISO_8859_1)); //$NON-NLS-1$
		port.sendAtCommand("at\r", null); //$NON-NLS-1$
		// Silence cannot be waited for, so the test sleeps a fixed time and then checks.
		Thread.sleep(500);
		assertEquals("a listener removed", "", after.toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * In development mode the target's trace levels come from the trace service; setting a flow's
	 * levels replaces the map, and the service then holds them.
	 */
	@Test
	public void setTraceLevelReplacesTheLevels() throws Exception {
		final Target target = developmentTarget();
		Map<Integer, List<Boolean>> old = target.getTraceLevels();
		int flow = old.keySet().iterator().next();
		// All levels are off except index 2, so the flow needs at least 3 levels.
		List<Boolean> levels = new ArrayList<Boolean>(Collections.nCopies(old.get(flow).size(), Boolean.FALSE));
		levels.set(2, Boolean.TRUE);
		List<Object> sets = record(target, TargetmanagementPackage.eINSTANCE.getTarget_TraceLevels());

		port.setTraceLevel(flow, levels);
		assertEquals(1, sets.size());
		// The map is replaced, not changed in place: one notification and a new instance.
		assertNotSame(old, target.getTraceLevels());
		assertEquals(levels, target.getTraceLevels().get(flow));
		port.requestRefresh();
		// The refresh reads the levels back from the trace service.
		assertEquals("the levels read back from the service", levels, target.getTraceLevels().get(flow)); //$NON-NLS-1$
		port.close();
		assertEquals("switched to production mode on close", TargetState.PRODUCTION, port.getLastDetectedTargetState()); //$NON-NLS-1$
	}

	/**
	 * Dump trace listeners have no remove: they stay with the port and get the dump traces of the
	 * next session too (the Traces page adds its own once).
	 */
	@Test
	public void dumpTraceListenersStayOverAReopen() throws Exception {
		developmentTarget();
		final List<String> dumps = new CopyOnWriteArrayList<String>();
		port.addDumpTraceListener((timestamp, flow, line, message, args) -> dumps.add(message));
		port.close();
		// Cleared after close, so only traces from the new session count.
		dumps.clear();
		port.open();
		// Close switches the target back to production mode, as the trace-levels test checks, so
		// development mode is set again.
		port.switchToDevMode();
		waitFor("a dump trace after the reopen", () -> !dumps.isEmpty()); //$NON-NLS-1$
	}

	/** The heap status of a development target comes through the target. */
	@Test
	public void heapStatusComesThroughTheTarget() throws Exception {
		final Target target = developmentTarget();
		StatusListener status = new StatusListener(port) {
			@Override
			public void statusChanged(ComputerPort changed) {
			}

			@Override
			public MonitoredFeatures getMonitoredFeatures() {
				return TMModelMetadata.TARGET__GET_HEAP_STATUS;
			}
		};
		assertEquals(status.getStatus().getMessage(), IStatus.OK, status.getStatus().getSeverity());
		final BlockingQueue<List<IHeapStatusBean>> heap = new ArrayBlockingQueue<List<IHeapStatusBean>>(1);
		target.getHeapStatus(heap::add);
		List<IHeapStatusBean> blocks = heap.poll(WAIT, TimeUnit.MILLISECONDS);
		assertNotNull("heap status", blocks); //$NON-NLS-1$
		assertFalse(blocks.isEmpty());
	}

	/** A port whose link is lost (the target and its pty go) closes. */
	@Test
	public void losingTheLinkClosesThePort() throws Exception {
		standInPort();
		port.open();
		// Recording starts after open, so only the closing states are seen.
		List<Object> states = record(port, Literals.COMPUTER_PORT__STATE);
		standIn.close();
		waitFor("closed port", () -> port.getState() == PortState.CLOSED); //$NON-NLS-1$
		assertEquals(Arrays.asList(PortState.CLOSING, PortState.CLOSED), states);
		assertNull(port.getConnectedTo());
	}

	/** Opening a port that does not exist fails, and leaves it CLOSED. */
	@Test
	public void openingAMissingPortFails() throws Exception {
		ComputerPort missing = TargetmanagementFactory.eINSTANCE.createComputerPort();
		missing.eSet(missing.eClass().getEStructuralFeature("name"), "/dev/tm-no-such-port"); //$NON-NLS-1$ //$NON-NLS-2$
		List<Object> states = record(missing, Literals.COMPUTER_PORT__STATE);
		try {
			missing.open();
			fail("opened"); //$NON-NLS-1$
		} catch (IOException e) {
			// expected
		}
		// A failed open still goes through CLOSING and never reaches OPENED.
		assertEquals(Arrays.asList(PortState.OPENING, PortState.CLOSING, PortState.CLOSED), states);
		assertNull(missing.getConnectedTo());
	}

	/**
	 * @return the target of the stand-in's port, open and switched to development mode, its
	 *         information and trace flows read
	 */
	private Target developmentTarget() throws Exception {
		standInPort();
		port.open();
		port.switchToDevMode();
		// The switch completes later, so the test waits for the mode, the trace levels and the
		// firmware.
		waitFor("development target", () -> port.getLastDetectedTargetState() == TargetState.DEVELOPMENT //$NON-NLS-1$
				&& port.getTarget().getTraceLevels() != null && port.getTarget().getUsedFirmware() != null);
		return port.getTarget();
	}
}
