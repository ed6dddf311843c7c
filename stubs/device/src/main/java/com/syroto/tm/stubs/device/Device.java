package com.syroto.tm.stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the target: an Open AT modem on a serial line, which is a device and is not rebuilt.
 * It runs on one end of a socat pseudo-terminal pair, and TM opens the other end as a serial port.
 * Its state lives in memory only; the software it reports comes from the sample of stubs/spm.
 * 
 * <pre>
 * java -jar tm-device-stub.jar TTY [SAMPLE]
 *   TTY     the device's end of the pty pair
 *   SAMPLE  the sample folder (default: the system property tm.sample, else
 *           stubs/spm/target/classes/sample beside this program's build)
 * </pre>
 * 
 * It prints "ready TTY" once it listens. It boots in production mode: AT text on the line, a reply
 * being its lines each framed by CR LF, then OK or ERROR. "at+tmmode=1" switches it to development
 * mode, where the line carries the frames of TM's core (its FrameCodec: sync 0xAA, type, u16 length,
 * payload, XOR checksum), AT going in AT frames; "at+tmmode=0" switches back. "at+cfun=1" resets it
 * (it comes back in production mode), "at+wdwl" makes it receive a .dwl file by 1K-Xmodem (CRC),
 * which replaces its firmware, bootloader or application; then it is in production mode again. The
 * development side (traces, RTK status, backtraces, memory, flash objects) is {@link Development}.
 */
public final class Device {

	/** What the bytes of the line are. */
	private enum Mode {
		PRODUCTION, DEVELOPMENT, DOWNLOAD, BOOTING
	}

	/** The frame types it knows, as TM's core numbers them. */
	static final int HELLO = 0x00, AT = 0x01;

	private static final int SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, CAN = 0x18;

	/** Its identity. */
	private static final String SERIAL_NUMBER = "TM0123456789"; //$NON-NLS-1$

	private static final String IMEI = "012345678901234"; //$NON-NLS-1$

	/** The flash it gives the application's data and code, in KB. */
	private static final int DATA_FLASH_KB = 256, APPLICATION_FLASH_KB = 1024;

	/** How long a reset keeps it silent, in ms. */
	private static final long BOOT_TIME = 300;

	private final Sample sample;

	private final InputStream in;

	private final OutputStream out;

	private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();

	private final Development development;

	private Mode mode = Mode.BOOTING;

	private final StringBuilder line = new StringBuilder();

	/** Frame decoding: state, type, length, checksum, payload. */
	private int frameState, frameType, frameLength, frameSum, frameFilled;

	private byte[] framePayload;

	/** The software it runs. */
	private Sample.Software firmware;

	private Sample.Software bootloader;

	private Sample.Software application;

	private boolean applicationStarted;

	/** Xmodem reception: the file so far, the block expected, the packet being read. */
	private ByteArrayOutputStream download;

	private int expectedBlock;

	private final ByteArrayOutputStream packet = new ByteArrayOutputStream();

	private int cancels, waited;

	private Device(Path tty, Sample sample) throws IOException {
		this.sample = sample;
		this.in = new FileInputStream(tty.toFile());
		this.out = new FileOutputStream(tty.toFile());
		this.firmware = sample.firmware;
		this.bootloader = sample.bootloader;
		this.application = sample.application;
		this.development = new Development(this, sample);
	}

	/**
	 * @param args
	 *            the device's end of the pty pair, then the sample folder
	 * @throws Exception
	 *             if the tty or the sample cannot be read
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java -jar tm-device-stub.jar TTY [SAMPLE]"); //$NON-NLS-1$
			System.exit(2);
		}
		Path sample = args.length > 1 ? Paths.get(args[1]) : defaultSample();
		Device device = new Device(Paths.get(args[0]), Sample.read(sample));
		device.boot(false);
		System.out.println("ready " + args[0]); //$NON-NLS-1$
		System.out.flush();
		device.run();
	}

	private static Path defaultSample() throws Exception {
		String property = System.getProperty("tm.sample"); //$NON-NLS-1$
		if (property != null) {
			return Paths.get(property);
		}
		// this program's classes folder or jar is in stubs/device/target
		Path code = Paths.get(Device.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		return code.getParent().getParent().getParent().resolve("spm/target/classes/sample"); //$NON-NLS-1$
	}

	private void run() throws IOException {
		ticker.scheduleWithFixedDelay(this::tick, 500, 500, TimeUnit.MILLISECONDS);
		byte[] buffer = new byte[4096];
		int n;
		try {
			while ((n = in.read(buffer)) >= 0) {
				synchronized (this) {
					for (int i = 0; i < n; i++) {
						received(buffer[i] & 0xFF);
					}
				}
			}
		} finally {
			// the pty pair is gone
			ticker.shutdownNow();
		}
	}

	/**
	 * Every 500 ms: traces in development mode; 'C' while waiting for a download, for a minute at
	 * most.
	 */
	private synchronized void tick() {
		try {
			if (mode == Mode.DEVELOPMENT) {
				development.tick();
			} else if (mode == Mode.DOWNLOAD && expectedBlock == 1 && packet.size() == 0) {
				if (++waited > 120) {
					mode = Mode.PRODUCTION;
				} else {
					send(new byte[] { 'C' });
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts: production mode, the application started if there is one.
	 * 
	 * @param reset
	 *            true for a reset, which leaves it deaf for a while
	 */
	private synchronized void boot(boolean reset) {
		mode = reset ? Mode.BOOTING : Mode.PRODUCTION;
		line.setLength(0);
		applicationStarted = application != null;
		development.boot();
		if (reset) {
			ticker.schedule(() -> {
				synchronized (Device.this) {
					mode = Mode.PRODUCTION;
				}
			}, BOOT_TIME, TimeUnit.MILLISECONDS);
		}
	}

	private void received(int b) {
		switch (mode) {
		case PRODUCTION:
			atText(b);
			break;
		case DEVELOPMENT:
			frameByte(b);
			break;
		case DOWNLOAD:
			xmodem(b);
			break;
		default:
			// booting: deaf
		}
	}

	// ---------------------------------------------------------------- the link

	synchronized void send(byte[] bytes) {
		try {
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends one frame: sync, type, u16 length, payload, XOR of type, length and payload.
	 */
	void sendFrame(int type, byte[] payload) {
		byte[] frame = new byte[payload.length + 5];
		frame[0] = (byte) 0xAA;
		frame[1] = (byte) type;
		frame[2] = (byte) (payload.length >> 8);
		frame[3] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 4, payload.length);
		int sum = 0;
		for (int i = 1; i < frame.length - 1; i++) {
			sum ^= frame[i] & 0xFF;
		}
		frame[frame.length - 1] = (byte) sum;
		send(frame);
	}

	private void frameByte(int b) {
		switch (frameState) {
		case 0:
			frameState = b == 0xAA ? 1 : 0;
			return;
		case 1:
			frameType = b;
			frameSum = b;
			frameState = 2;
			return;
		case 2:
			frameLength = b << 8;
			frameSum ^= b;
			frameState = 3;
			return;
		case 3:
			frameLength |= b;
			frameSum ^= b;
			framePayload = new byte[frameLength];
			frameFilled = 0;
			frameState = frameLength == 0 ? 5 : 4;
			return;
		case 4:
			framePayload[frameFilled++] = (byte) b;
			frameSum ^= b;
			if (frameFilled == frameLength) {
				frameState = 5;
			}
			return;
		default:
			frameState = 0;
			if (frameSum == b) {
				frame(frameType, framePayload);
			}
		}
	}

	private void frame(int type, byte[] payload) {
		if (type == HELLO) {
			sendFrame(HELLO, new byte[0]);
		} else if (type == AT) {
			for (byte b : payload) {
				if (mode == Mode.DEVELOPMENT) {
					atText(b & 0xFF);
				}
			}
		} else {
			development.frame(type, payload);
		}
	}

	// ---------------------------------------------------------------- AT

	/**
	 * One byte of AT text: CR or Ctrl-Z ends a command, ESC drops it, "+++" needs no end; other
	 * control bytes and bytes above 0x7F are noise.
	 */
	private void atText(int b) {
		if (b == '\r' || b == 0x1A) {
			String command = line.toString().trim();
			line.setLength(0);
			if (!command.isEmpty()) {
				execute(command);
			}
		} else if (b == 0x1B) {
			line.setLength(0);
		} else if (b >= 0x20 && b < 0x7F && line.length() < 1024) {
			line.append((char) b);
			if ("+++".equals(line.toString())) { //$NON-NLS-1$
				line.setLength(0);
				execute("+++"); //$NON-NLS-1$
			}
		}
	}

	private void execute(String command) {
		String c = command.toLowerCase(Locale.ROOT);
		List<String> lines = new ArrayList<String>();
		Runnable after = null;
		boolean ok = true;
		switch (c) {
		case "at": //$NON-NLS-1$
		case "+++": //$NON-NLS-1$
			break;
		case "at+wdm=2": //$NON-NLS-1$
			lines.add("+WDM: 1"); //$NON-NLS-1$
			break;
		case "at+wopen=6": //$NON-NLS-1$
			lines.add("+WOPEN: 6," + DATA_FLASH_KB + "," + APPLICATION_FLASH_KB); //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case "at+wopen?": //$NON-NLS-1$
			lines.add("+WOPEN: " + (applicationStarted ? 1 : 0)); //$NON-NLS-1$
			break;
		case "at+wopen=0": //$NON-NLS-1$
			applicationStarted = false;
			break;
		case "at+wopen=1": //$NON-NLS-1$
			ok = application != null;
			applicationStarted = ok;
			break;
		case "at+wopen=2": //$NON-NLS-1$
			lines.add("+WOPEN: 2,\"AT " + firmware.version + "\",\"AT " + firmware.version + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			break;
		case "ati9": //$NON-NLS-1$
			lines.addAll(ati9());
			break;
		case "ati3": //$NON-NLS-1$
			lines.add(firmware.version + "." + firmware.wcpu + " " + firmware.size + " " + firmware.date); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			break;
		case "at+wssw": //$NON-NLS-1$
			lines.add(firmware.version + "." + sample.product + " " + hex(firmware.checksum)); //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case "at+wdwl?": //$NON-NLS-1$
			lines.add("+WDWL: " + bootloader.version); //$NON-NLS-1$
			break;
		case "at+wimei?": //$NON-NLS-1$
			lines.add("+WIMEI: " + IMEI); //$NON-NLS-1$
			break;
		case "at+wmsn": //$NON-NLS-1$
			lines.add("Serial Number " + SERIAL_NUMBER); //$NON-NLS-1$
			break;
		case "at+cclk?": //$NON-NLS-1$
			lines.add("+CCLK: \"" + new SimpleDateFormat("yy/MM/dd,HH:mm:ss").format(new Date()) + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			break;
		case "at+cfun=1": //$NON-NLS-1$
			after = () -> boot(true);
			break;
		case "at+tmmode=1": //$NON-NLS-1$
			after = () -> {
				mode = Mode.DEVELOPMENT;
				frameState = 0;
			};
			break;
		case "at+tmmode=0": //$NON-NLS-1$
			after = () -> mode = Mode.PRODUCTION;
			break;
		case "at+wdwl": //$NON-NLS-1$
			after = this::startDownload;
			break;
		default:
			ok = false;
		}
		StringBuilder reply = new StringBuilder();
		for (String l : lines) {
			reply.append("\r\n").append(l).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		reply.append(ok ? "\r\nOK\r\n" : "\r\nERROR\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		byte[] bytes = reply.toString().getBytes(StandardCharsets.ISO_8859_1);
		if (mode == Mode.DEVELOPMENT) {
			sendFrame(AT, bytes);
		} else {
			send(bytes);
		}
		if (after != null) {
			after.run();
		}
	}

	/**
	 * The software lines: firmware, bootloader, application.
	 */
	private List<String> ati9() {
		List<String> lines = new ArrayList<String>();
		Sample.Software fw = firmware;
		lines.add(quoted("FW", fw.version + "." + sample.product, fw.version + "." + fw.wcpu) + ",0," + fw.size + "," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ quoted(fw.date, hex(fw.checksum), hex(fw.start)));
		Sample.Software dwl = bootloader;
		lines.add(quoted("DWL", dwl.version) + ",0,0," + dwl.size + "," + quoted(dwl.date, hex(dwl.checksum), hex(dwl.start))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Sample.Software app = application;
		if (app != null) {
			lines.add(quoted("OAT", app.version, app.name, app.company) + "," + app.size + "," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ quoted(app.date, hex(app.checksum), hex(app.start)));
		}
		return lines;
	}

	private static String quoted(String... values) {
		StringBuilder text = new StringBuilder();
		for (String value : values) {
			text.append(text.length() == 0 ? "\"" : ",\"").append(value).append('"'); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return text.toString();
	}

	private static String hex(long value) {
		return String.format("%08X", value); //$NON-NLS-1$
	}

	// ---------------------------------------------------------------- download

	private void startDownload() {
		mode = Mode.DOWNLOAD;
		download = new ByteArrayOutputStream();
		expectedBlock = 1;
		packet.reset();
		cancels = 0;
		waited = 0;
		send(new byte[] { 'C' });
	}

	/**
	 * One byte of an Xmodem reception: 128-byte (SOH) or 1K (STX) blocks with a CRC-16, EOT at the
	 * end, CAN CAN to give up.
	 */
	private void xmodem(int b) {
		if (packet.size() == 0) {
			if (b == EOT) {
				send(new byte[] { ACK });
				install(download.toByteArray());
				mode = Mode.PRODUCTION;
			} else if (b == CAN) {
				if (++cancels >= 2) {
					mode = Mode.PRODUCTION;
				}
			} else if (b == SOH || b == STX) {
				packet.write(b);
			}
			return;
		}
		packet.write(b);
		byte[] p = packet.toByteArray();
		int size = p[0] == STX ? 1024 : 128;
		if (p.length < size + 5) {
			return;
		}
		packet.reset();
		int block = p[1] & 0xFF;
		if ((block ^ (p[2] & 0xFF)) != 0xFF || crc(p, 3, size) != (((p[3 + size] & 0xFF) << 8) | (p[4 + size] & 0xFF))) {
			send(new byte[] { NAK });
		} else if (block == (expectedBlock & 0xFF)) {
			download.write(p, 3, size);
			expectedBlock++;
			send(new byte[] { ACK });
		} else if (block == ((expectedBlock - 1) & 0xFF)) {
			// the same block again: its ACK was lost
			send(new byte[] { ACK });
		} else {
			send(new byte[] { CAN, CAN });
			mode = Mode.PRODUCTION;
		}
	}

	private static int crc(byte[] bytes, int from, int length) {
		int crc = 0;
		for (int i = from; i < from + length; i++) {
			crc ^= (bytes[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	/** The received file replaces the firmware, the bootloader or the application it holds. */
	private void install(byte[] file) {
		try {
			Sample.Software software = Sample.parseDwl(file);
			if (software.application) {
				application = software;
			} else if (software.bootloader) {
				bootloader = software;
			} else {
				firmware = software;
			}
		} catch (RuntimeException e) {
			System.err.println("not a .dwl file: " + e); //$NON-NLS-1$
		}
	}

	// ---------------------------------------------------------------- for the development side

	/**
	 * @return true while the application runs
	 */
	boolean applicationStarted() {
		return applicationStarted;
	}
}
