package com.syroto.tm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syroto.tm.core.services.at.IAtListener;
import com.syroto.tm.core.services.at.IAtService;

import java.util.concurrent.CompletableFuture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.syroto.tm.testing.OsgiTestRunner;
import com.syroto.tm.testing.TargetStandIn;

/**
 * AT commands through the AT service of a port opened on the target stand-in (production mode).
 */
@RunWith(OsgiTestRunner.class)
public class AtServiceTest {

	/**
	 * All tests share one open port, so state set on the target in one test stays for the others.
	 */
	private static Target target;

	@BeforeClass
	public static void open() throws Exception {
		target = Target.open();
	}

	@AfterClass
	public static void close() {
		target.close();
	}

	/** The whole reply in one call; the next command sent from inside the callback goes out. */
	@Test
	public void replyComesWholeAndTheNextCommandGoesFromTheCallback() throws Exception {
		IAtService at = target.service(IAtService.class);
		CompletableFuture<String> first = new CompletableFuture<String>();
		CompletableFuture<String> second = new CompletableFuture<String>();
		// This command has no listener. The later "+WOPEN: 1" reply shows that it took effect.
		at.sendAtCommand("at+wopen=1\r", null); //$NON-NLS-1$
		at.sendAtCommand("ati9\r", new Listener(first) { //$NON-NLS-1$

			@Override
			public void onATMessage(String value) {
				super.onATMessage(value);
				// Sent from inside the callback on the link's thread. The test checks that it
				// still goes out and gets its own reply.
				at.sendAtCommand("at+wopen?\r", new Listener(second)); //$NON-NLS-1$
			}
		});
		String reply = TargetStandIn.await(first);
		String[] lines = reply.split("\r\n"); //$NON-NLS-1$
		// The first line, the "OAT" line and the final OK all being in one value shows the reply
		// came whole in one call.
		assertTrue(reply, lines[0].startsWith("\"FW\",")); //$NON-NLS-1$
		assertTrue(reply, reply.contains("\r\n\"OAT\",")); //$NON-NLS-1$
		assertEquals("OK", lines[lines.length - 1]); //$NON-NLS-1$
		assertEquals("+WOPEN: 1\r\nOK", TargetStandIn.await(second)); //$NON-NLS-1$
	}

	/** An unknown command ends in onError. */
	@Test
	public void unknownCommandGivesOnError() throws Exception {
		// null means onError was called. The AT that follows shows the port still answers after an
		// error.
		assertNull(target.at("at+nosuchcommand\r")); //$NON-NLS-1$
		assertEquals("OK", target.at("AT\r")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Completes a future with the reply, or null on error. */
	private static class Listener implements IAtListener {

		private final CompletableFuture<String> reply;

		Listener(CompletableFuture<String> reply) {
			this.reply = reply;
		}

		public void onATMessage(String value) {
			reply.complete(value);
		}

		public void onError() {
			reply.complete(null);
		}
	}
}
