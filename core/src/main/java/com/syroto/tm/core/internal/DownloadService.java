package com.syroto.tm.core.internal;

import com.syroto.tm.core.Activator;
import com.syroto.tm.core.internal.Port.LinkMode;
import com.syroto.tm.core.services.download.IDownloadCallback;
import com.syroto.tm.core.services.download.IDownloadService;
import com.syroto.tm.core.services.status.TargetMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Downloads a .dwl file on the port's download thread: at+wdwl (the link then carries Xmodem), the
 * file in 1K-Xmodem blocks with a CRC-16 (the target asks for them with 'C'), EOT, then at+cfun=1
 * resets the target. The outcome (onSuccess then onReboot, onError or onCancel) is told once the
 * target answers again.
 */
public class DownloadService implements IDownloadService {

	private static final int STX = 0x02;

	private static final int EOT = 0x04;

	private static final int ACK = 0x06;

	private static final int NAK = 0x15;

	private static final int CAN = 0x18;

	private static final int BLOCK = 1024;

	/** How long the target may take to ask for the first block, or to answer one, in ms. */
	private static final long ANSWER_TIMEOUT = 10000;

	/** How many times one block may be sent again. */
	private static final int MAX_RETRIES = 10;

	private enum Result {
		SUCCESS, ERROR, CANCEL
	}

	private final Port port;

	private final BlockingQueue<Integer> input = new LinkedBlockingQueue<Integer>();

	private volatile boolean cancelled;

	private Thread worker;

	DownloadService(Port port) {
		this.port = port;
	}

	public synchronized void downloadFile(final String path, final boolean switchToDownloadMode, final boolean reboot,
			final IDownloadCallback callback) {
		// Only one download at a time; a second one gets onError at once.
		if (worker != null) {
			callback.onError();
			return;
		}
		cancelled = false;
		worker = new Thread(() -> run(path, switchToDownloadMode, reboot, callback), "TM download " + port.name); //$NON-NLS-1$
		worker.setDaemon(true);
		worker.start();
	}

	public void cancelDownload() {
		cancelled = true;
	}

	/**
	 * A byte from the line while the link is in download mode.
	 */
	void received(byte b) {
		// Masked to 0..255 so the bytes compare with ACK, NAK, CAN and 'C'.
		input.add(b & 0xFF);
	}

	private void run(String path, boolean switchToDownloadMode, boolean reboot, IDownloadCallback callback) {
		try {
			byte[] data;
			try {
				data = Files.readAllBytes(Paths.get(path));
			} catch (IOException e) {
				Activator.log(e);
				callback.onError();
				return;
			}
			// Rounded up: 2500 bytes make 3 blocks.
			int blocks = (data.length + BLOCK - 1) / BLOCK;
			callback.onStart(blocks);
			// Bytes left from an earlier download must not be taken for answers.
			input.clear();
			if (switchToDownloadMode) {
				// The link mode switches on the reader thread right after the OK line, so the
				// target's first 'C' goes to this queue and not to the AT parser.
				if (port.at.call("at+wdwl\r", AtService.TIMEOUT, () -> port.setLinkMode(LinkMode.DOWNLOAD)) == null) { //$NON-NLS-1$
					callback.onError();
					return;
				}
			} else {
				port.setLinkMode(LinkMode.DOWNLOAD);
			}
			// The trace and memory services go away while the link carries Xmodem.
			port.applyMode(TargetMode.NONE);
			Result result = send(data, blocks, callback);
			// Back to AT text before at+cfun=1, whatever the result.
			port.setLinkMode(LinkMode.PRODUCTION);
			boolean rebooted = result == Result.SUCCESS && reboot && port.at.call("at+cfun=1\r", AtService.TIMEOUT, null) != null; //$NON-NLS-1$
			// the outcome is told once the target answers again
			port.applyMode(port.waitForTarget());
			if (result == Result.SUCCESS) {
				callback.onSuccess();
				if (rebooted) {
					callback.onReboot();
				}
			} else if (result == Result.CANCEL) {
				callback.onCancel();
			} else {
				callback.onError();
			}
		} catch (RuntimeException e) {
			Activator.log(e);
		} finally {
			// Cleared on every path, so the next download can start.
			synchronized (this) {
				worker = null;
			}
		}
	}

	private Result send(byte[] data, int blocks, IDownloadCallback callback) {
		// the target asks for CRC blocks with 'C'
		long end = System.currentTimeMillis() + ANSWER_TIMEOUT;
		int answer;
		do {
			if (cancelled || port.isClosed()) {
				return cancel();
			}
			// Short polls, so a cancel or a closed port is seen within about 100 ms.
			answer = next(100);
			if (answer == CAN) {
				return Result.ERROR;
			}
			if (answer < 0 && System.currentTimeMillis() > end) {
				return Result.ERROR;
			}
		} while (answer != 'C');
		int retries = 0;
		for (int i = 0; i < blocks;) {
			if (cancelled || port.isClosed()) {
				return cancel();
			}
			port.write(packet(data, i));
			answer = answer();
			// NAK or no answer sends the same block again; an ACK resets the retry count.
			if (answer == ACK) {
				i++;
				retries = 0;
				callback.onProgress(i);
			} else if (answer == CAN) {
				return Result.ERROR;
			} else if (++retries > MAX_RETRIES) {
				cancel();
				return Result.ERROR;
			} else {
				callback.onRetry();
			}
		}
		// EOT goes out at most MAX_RETRIES + 1 times.
		for (int i = 0; i <= MAX_RETRIES; i++) {
			port.write(new byte[] { EOT });
			if (answer() == ACK) {
				return Result.SUCCESS;
			}
		}
		return Result.ERROR;
	}

	private Result cancel() {
		port.write(new byte[] { CAN, CAN, CAN });
		return Result.CANCEL;
	}

	/**
	 * @return the target's answer to a block or to EOT (its 'C' requests skipped), -1 if none came
	 */
	private int answer() {
		long end = System.currentTimeMillis() + ANSWER_TIMEOUT;
		while (System.currentTimeMillis() < end) {
			// The remaining time; next() waits at least 1 ms.
			int answer = next(end - System.currentTimeMillis());
			if (answer == ACK || answer == NAK || answer == CAN) {
				return answer;
			}
		}
		return -1;
	}

	private int next(long timeout) {
		try {
			Integer b = input.poll(Math.max(timeout, 1), TimeUnit.MILLISECONDS);
			return b == null ? -1 : b.intValue();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	/**
	 * One 1K block: STX, block number, its complement, 1024 bytes (the last block padded with 0x1A),
	 * CRC-16/XMODEM of the bytes, high byte first.
	 */
	private static byte[] packet(byte[] data, int index) {
		byte[] packet = new byte[BLOCK + 5];
		packet[0] = STX;
		// Numbers start at 1 and wrap at 256: index 255 goes as 0.
		packet[1] = (byte) (index + 1);
		// Block 1 goes as 0x01 0xFE.
		packet[2] = (byte) ~(index + 1);
		int from = index * BLOCK;
		int length = Math.min(BLOCK, data.length - from);
		System.arraycopy(data, from, packet, 3, length);
		Arrays.fill(packet, 3 + length, 3 + BLOCK, (byte) 0x1A);
		int crc = 0;
		// Polynomial 0x1021, start value 0, over the 1024 data bytes only. Bits above 16 are never
		// masked off; they don't change the low 16, which are the only ones tested and written.
		for (int i = 3; i < 3 + BLOCK; i++) {
			crc ^= (packet[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		packet[3 + BLOCK] = (byte) (crc >> 8);
		packet[4 + BLOCK] = (byte) crc;
		return packet;
	}
}
