package com.syroto.tm.core;

import static org.junit.Assert.assertEquals;

import com.syroto.tm.core.services.detection.IDetectionListener;
import com.syroto.tm.core.services.detection.IDetectionService;
import com.syroto.tm.testing.OsgiTestRunner;
import com.syroto.tm.testing.TargetStandIn;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Polling for the target at the port's baud rate.
 */
@RunWith(OsgiTestRunner.class)
public class DetectionTest {

	/** The target answers: its serial number (the one at+wmsn gives) and the baud rate. */
	@Test
	public void targetIsDetected() throws Exception {
		try (Target target = Target.open()) {
			String serialReply = target.at("at+wmsn\r"); //$NON-NLS-1$
			// The greedy ".*\s" removes everything up to the last whitespace, so the serial is the
			// last token of the first reply line.
			String serial = serialReply.split("\r\n")[0].replaceAll(".*\\s", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			IDetectionService detection = target.service(IDetectionService.class);
			CompletableFuture<String> connection = new CompletableFuture<String>();
			// Only 115200, the rate Target.open uses, so the reported rate must be that one.
			detection.setDetectedBaudRates(Arrays.asList("115200")); //$NON-NLS-1$
			detection.addConnectionListener(new IDetectionListener() {

				public void onConnection(String serialNumber, String baudrate) {
					connection.complete(serialNumber + "@" + baudrate); //$NON-NLS-1$
					// Removing the listener from inside its own callback is part of what is
					// tested. A later connection would not complete the future again anyway.
					detection.removeConnectionListener(this);
				}

				public void onDisconnection() {
				}
			});
			detection.startPollingForConnection();
			assertEquals(serial + "@115200", TargetStandIn.await(connection)); //$NON-NLS-1$
		}
	}
}
