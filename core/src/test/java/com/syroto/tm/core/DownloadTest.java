package com.syroto.tm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syroto.tm.core.services.download.DownloadAdapter;
import com.syroto.tm.core.services.download.IDownloadService;
import com.syroto.tm.testing.OsgiTestRunner;
import com.syroto.tm.testing.TargetStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Downloads of an application .dwl file (the package-manager stand-in's format) to the target.
 */
@RunWith(OsgiTestRunner.class)
public class DownloadTest {

	/**
	 * All tests in this class use the same open port.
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

	/** Blocks with progress, success, reboot; then the target reports the new application. */
	@Test
	public void downloadReplacesTheApplication() throws Exception {
		File dwl = application("9.8.7"); //$NON-NLS-1$
		Events events = new Events();
		target.service(IDownloadService.class).downloadFile(dwl.getAbsolutePath(), true, true, events);
		// The test waits for the final event before checking the list. The events come from
		// another thread, which is why the list is a CopyOnWriteArrayList.
		assertEquals("reboot", TargetStandIn.await(events.end)); //$NON-NLS-1$
		// application() sizes the file to three blocks, and progress counts from 1.
		assertEquals(Arrays.asList("start 3", "progress 1", "progress 2", "progress 3", "success", "reboot"), events.list); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// After the reboot the target does not answer for a while, so ati9() retries.
		assertTrue(ati9(), ati9().contains("\"OAT\",\"9.8.7\",")); //$NON-NLS-1$
	}

	/** A download cancelled after its first block leaves the application as it was. */
	@Test
	public void cancelledDownloadKeepsTheApplication() throws Exception {
		File dwl = application("6.6.6"); //$NON-NLS-1$
		IDownloadService download = target.service(IDownloadService.class);
		Events events = new Events() {

			@Override
			public void onProgress(int i) {
				super.onProgress(i);
				// Cancelling at the first progress event means the list must stop at "progress 1".
				download.cancelDownload();
			}
		};
		download.downloadFile(dwl.getAbsolutePath(), true, true, events);
		assertEquals("cancel", TargetStandIn.await(events.end)); //$NON-NLS-1$
		assertEquals(Arrays.asList("start 3", "progress 1", "cancel"), events.list); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// After the cancel, the application installed before is still reported.
		assertFalse(ati9(), ati9().contains("\"6.6.6\"")); //$NON-NLS-1$
	}

	/** ati9, once the target answers again. */
	private static String ati9() throws Exception {
		long end = System.currentTimeMillis() + TargetStandIn.WAIT;
		String reply;
		// null means onError. The call is retried every 100 ms until WAIT runs out, and may still
		// return null.
		while ((reply = target.at("ati9\r")) == null && System.currentTimeMillis() < end) { //$NON-NLS-1$
			Thread.sleep(100);
		}
		return reply;
	}

	/** An application .dwl of three blocks. */
	private static File application(String version) throws Exception {
		StringBuilder text = new StringBuilder("DWL-TM 1\ntype=APPLICATION\nname=Test application\nversion=").append(version) //$NON-NLS-1$
				.append("\ncompany=Test\nchecksum=0BADCAFE\ndate=240601 12:00\nstart=00260000\nwcpu=SM100\n\n"); //$NON-NLS-1$
		// The image is padded past 2500 characters, enough for three blocks.
		while (text.length() < 2500) {
			text.append("test application image\n"); //$NON-NLS-1$
		}
		File file = File.createTempFile("test", ".dwl"); //$NON-NLS-1$ //$NON-NLS-2$
		file.deleteOnExit();
		// ISO-8859-1 writes one byte per character, so the size in bytes equals text.length().
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	/** The callbacks in order; end completes with the last one. */
	private static class Events extends DownloadAdapter {

		/**
		 * Filled on the link's thread and read by the test thread.
		 */
		final List<String> list = new CopyOnWriteArrayList<String>();

		final CompletableFuture<String> end = new CompletableFuture<String>();

		@Override
		public void onStart(int nb) {
			list.add("start " + nb); //$NON-NLS-1$
		}

		@Override
		public void onProgress(int i) {
			list.add("progress " + i); //$NON-NLS-1$
		}

		@Override
		public void onRetry() {
			list.add("retry"); //$NON-NLS-1$
		}

		@Override
		public void onSuccess() {
			list.add("success"); //$NON-NLS-1$
		}

		@Override
		public void onError() {
			list.add("error"); //$NON-NLS-1$
			// end completes only on the events that can be last: error, cancel and reboot. A
			// success is still followed by a reboot.
			end.complete("error"); //$NON-NLS-1$
		}

		@Override
		public void onCancel() {
			list.add("cancel"); //$NON-NLS-1$
			end.complete("cancel"); //$NON-NLS-1$
		}

		@Override
		public void onReboot() {
			list.add("reboot"); //$NON-NLS-1$
			end.complete("reboot"); //$NON-NLS-1$
		}
	}
}
