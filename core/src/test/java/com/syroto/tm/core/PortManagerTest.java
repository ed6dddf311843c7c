/*
 * Tests which per-port services sit in the OSGi registry as a port is opened, switched between
 * modes, closed, or loses its link. Each test opens its own Target and closes it when done.
 * registered() looks a service up once and may return null, while service() waits until the
 * service is there. Where services are taken down asynchronously, the tests poll for up to
 * TargetStandIn.WAIT.
 */
package com.syroto.tm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syroto.tm.core.services.at.IAtService;
import com.syroto.tm.core.services.detection.IDetectionService;
import com.syroto.tm.core.services.download.IDownloadService;
import com.syroto.tm.core.services.memory.IMemoryService;
import com.syroto.tm.core.services.raw.IRawService;
import com.syroto.tm.core.services.status.IStatusService;
import com.syroto.tm.core.services.status.TargetMode;
import com.syroto.tm.core.services.trace.ITraceService;
import com.syroto.tm.testing.OsgiTestRunner;
import com.syroto.tm.testing.TargetStandIn;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The per-port services in the OSGi registry as a port opens, changes mode, closes or is lost.
 */
@RunWith(OsgiTestRunner.class)
public class PortManagerTest {

	/**
	 * These five are expected for as long as the port is open, whatever the target's mode.
	 */
	private static final List<Class<?>> ALWAYS = Arrays.asList(IAtService.class, IRawService.class, IStatusService.class,
			IDetectionService.class, IDownloadService.class);

	/** Open: the five port services, the target found in production mode; close: none left. */
	@Test
	public void servicesComeWithThePortAndGoWithIt() throws Exception {
		Target target = Target.open();
		try {
			assertTrue(target.ports.isOpen(target.port));
			for (Class<?> type : ALWAYS) {
				assertNotNull(type.getSimpleName(), target.registered(type));
			}
			assertEquals(TargetMode.PRODUCTION, target.registered(IStatusService.class).getTargetMode());
			// The target answers in production mode, so the development-only services must be
			// absent.
			assertNull(target.registered(ITraceService.class));
			assertNull(target.registered(IMemoryService.class));
			// The port is closed through the port manager directly, so the check covers the
			// manager's own teardown and not the TargetStandIn stop done by close().
			target.ports.closePort(target.port);
			assertFalse(target.ports.isOpen(target.port));
			for (Class<?> type : ALWAYS) {
				assertNull(type.getSimpleName(), target.registered(type));
			}
		} finally {
			target.close();
		}
	}

	/** Development mode adds the trace and memory services, production mode takes them away. */
	@Test
	public void modeSwitchesRegisterTraceAndMemory() throws Exception {
		try (Target target = Target.open()) {
			IStatusService status = target.service(IStatusService.class);
			List<TargetMode> modes = new CopyOnWriteArrayList<TargetMode>();
			// Added before the switch, so every change of mode from here on is recorded.
			status.addTargetModeListener(modes::add);
			target.toDevelopmentMode();
			assertNotNull(target.service(ITraceService.class));
			assertNotNull(target.service(IMemoryService.class));
			// AT commands must still get through in development mode.
			assertEquals("OK", target.at("AT\r")); //$NON-NLS-1$ //$NON-NLS-2$
			status.switchToProdMode();
			long end = System.currentTimeMillis() + TargetStandIn.WAIT;
			// Services are withdrawn after the mode change, so this waits for the trace service to
			// go; the memory service is checked once it has.
			while (target.registered(ITraceService.class) != null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertNull(target.registered(IMemoryService.class));
			// Exactly two changes, with no extra events on the way.
			assertEquals(Arrays.asList(TargetMode.DEVELOPMENT, TargetMode.PRODUCTION), modes);
			assertEquals("OK", target.at("AT\r")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** When the link goes (socat and the target stop), every service of the port goes. */
	@Test
	public void servicesGoWhenTheLinkIsLost() throws Exception {
		Target target = Target.open();
		try {
			target.toDevelopmentMode();
			// Only the link stops, and the port is left open, so the port manager must notice the
			// loss by itself.
			target.standIn.close();
			long end = System.currentTimeMillis() + TargetStandIn.WAIT;
			while (target.ports.isOpen(target.port) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertFalse(target.ports.isOpen(target.port));
			for (Class<?> type : Arrays.asList(IAtService.class, IStatusService.class, ITraceService.class, IMemoryService.class)) {
				assertNull(type.getSimpleName(), target.registered(type));
			}
		} finally {
			target.close();
		}
	}
}
