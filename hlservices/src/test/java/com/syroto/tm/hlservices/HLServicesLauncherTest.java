package com.syroto.tm.hlservices;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.syroto.tm.core.services.status.IStatusService;
import com.syroto.tm.hlservices.backtraces.IHLBacktraceService;
import com.syroto.tm.hlservices.flashobject.IHLOpenATObjectService;
import com.syroto.tm.hlservices.heapstatus.IHLHeapStatusService;
import com.syroto.tm.hlservices.target.IHLTargetService;
import com.syroto.tm.hlservices.taskstatus.IHLTaskStatusService;
import com.syroto.tm.testing.OsgiTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The launcher registers the services of a port as the core's services of that port come and go.
 */
@RunWith(OsgiTestRunner.class)
public class HLServicesLauncherTest {

	/** The services that need the trace and memory services of development mode. */
	private static final Class<?>[] DEVELOPMENT = { IHLHeapStatusService.class, IHLTaskStatusService.class, IHLBacktraceService.class,
			IHLOpenATObjectService.class };

	@Test
	public void servicesFollowThePortAndItsMode() throws Exception {
		try (TestTarget target = TestTarget.open()) {
			assertNotNull(target.service(IHLTargetService.class));
			for (Class<?> type : DEVELOPMENT) {
				assertNull(type.getSimpleName(), TestTarget.registered(type, target.port));
			}

			IStatusService status = target.service(IStatusService.class);
			status.switchToDevMode();
			for (Class<?> type : DEVELOPMENT) {
				// Each call returns once that service is registered, so this loop waits for
				// development mode to bring all four up.
				target.service(type);
			}

			status.switchToProdMode();
			for (Class<?> type : DEVELOPMENT) {
				// Removal after the switch is awaited, not asserted at once.
				target.gone(type);
			}
			assertNotNull(TestTarget.registered(IHLTargetService.class, target.port));

			status.switchToDevMode();
			for (Class<?> type : DEVELOPMENT) {
				target.service(type);
			}

			target.ports.closePort(target.port);
			// Checked without waiting, so closing the port must have removed every service by the
			// time closePort returns.
			assertNull(TestTarget.registered(IHLTargetService.class, target.port));
			for (Class<?> type : DEVELOPMENT) {
				assertNull(type.getSimpleName(), TestTarget.registered(type, target.port));
			}
		}
	}
}
