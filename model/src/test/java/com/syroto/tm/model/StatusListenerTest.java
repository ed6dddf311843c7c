package com.syroto.tm.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syroto.tm.model.listeners.MonitoredFeature;
import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.listeners.StatusListener;
import com.syroto.tm.model.listeners.TMModelMetadata;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.TargetManager;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage.Literals;
import com.syroto.tm.testing.OsgiTestRunner;
import com.syroto.tm.testing.TargetStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Status listeners on a port of the target stand-in as it opens and closes.
 */
@RunWith(OsgiTestRunner.class)
public class StatusListenerTest {

	/** A listener recording the severity of its status at each change. */
	private static final class Recorder extends StatusListener {

		/**
		 * Callbacks add to this list while the test reads it, even inside waitFor, so a
		 * copy-on-write list is used and needs no lock.
		 */
		final List<Integer> severities = new CopyOnWriteArrayList<Integer>();

		private final MonitoredFeatures features;

		private final boolean once;

		Recorder(ComputerPort port, MonitoredFeatures features, boolean once) {
			super(port);
			this.features = features;
			this.once = once;
			// This call comes last, once features and once are set, because getMonitoredFeatures
			// and statusChanged read them.
			startListening();
		}

		@Override
		public void statusChanged(ComputerPort port) {
			severities.add(getStatus().getSeverity());
			// This stops the listener from inside its own callback, and the test expects exactly
			// one record from it.
			if (once) {
				stopListening();
			}
		}

		@Override
		public MonitoredFeatures getMonitoredFeatures() {
			return features;
		}

		/**
		 * This throws when nothing has been recorded yet.
		 */
		int last() {
			return severities.get(severities.size() - 1);
		}
	}

	/**
	 * ERROR while the port is closed, OK once it is open on a target, ERROR again when it closes; a
	 * feature of the target is followed on the target detected; a listener may stop in its callback.
	 */
	@Test
	public void statusFollowsThePortAndItsTarget() throws Exception {
		try (TargetStandIn standIn = TargetStandIn.start()) {
			ComputerPortTest.refresh(standIn.port());
			final ComputerPort port = TargetManager.eINSTANCE.getComputerPorts().get(standIn.port());
			assertNotNull(port);
			MonitoredFeatures imei = new MonitoredFeatures();
			// Until the target's IMEI is known, this listener reports the WARNING given here.
			imei.addFeature(new MonitoredFeature(IStatus.WARNING, Literals.TARGET__IMEI));

			Recorder connected = new Recorder(port, TMModelMetadata.PORT__CONNECTED_TO, false);
			Recorder target = new Recorder(port, imei, false);
			Recorder once = new Recorder(port, TMModelMetadata.PORT__STATE, true);
			assertEquals(IStatus.ERROR, connected.getStatus().getSeverity());
			assertEquals(IStatus.WARNING, target.getStatus().getSeverity());
			assertTrue("starting calls nothing", connected.severities.isEmpty()); //$NON-NLS-1$
			try {
				port.open();
				assertEquals(IStatus.OK, connected.getStatus().getSeverity());
				assertEquals(IStatus.OK, connected.last());
				// The IMEI is polled rather than asserted at once, since it need not be known when
				// open returns.
				TargetStandIn.waitFor("IMEI", () -> !target.severities.isEmpty() && target.last() == IStatus.OK); //$NON-NLS-1$

				port.close();
				assertEquals(IStatus.ERROR, connected.getStatus().getSeverity());
				assertEquals(IStatus.ERROR, connected.last());
				// Its first callback came with the open, and having stopped there, it misses the
				// close.
				assertEquals("stopped in its first callback", 1, once.severities.size()); //$NON-NLS-1$
			} finally {
				connected.stopListening();
				target.stopListening();
				// This also closes the port when an assertion above fails.
				port.close();
			}
		}
		ComputerPortTest.refresh();
	}
}
