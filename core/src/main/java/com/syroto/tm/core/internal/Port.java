package com.syroto.tm.core.internal;

import com.fazecast.jSerialComm.SerialPort;
import com.syroto.tm.core.Activator;
import com.syroto.tm.core.internal.FrameCodec.Frame;
import com.syroto.tm.core.services.at.IAtService;
import com.syroto.tm.core.services.detection.IDetectionService;
import com.syroto.tm.core.services.download.IDownloadService;
import com.syroto.tm.core.services.memory.IMemoryService;
import com.syroto.tm.core.services.raw.IRawService;
import com.syroto.tm.core.services.status.IStatusService;
import com.syroto.tm.core.services.status.TargetMode;
import com.syroto.tm.core.services.trace.ITraceService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * One open serial port: the link to its target and the port's services. A reader thread takes the
 * bytes of the line and hands them on as the link's mode says: AT text (production), frames
 * ({@link FrameCodec}, development) or Xmodem answers (download). Service callbacks run on that
 * thread, AT timeouts on the port's timer thread.
 */
public class Port {

	/** What the bytes of the line are. */
	enum LinkMode {
		PRODUCTION, DEVELOPMENT, DOWNLOAD
	}

	/** How long a probe waits for the target's answer, in ms. */
	private static final long PROBE_TIMEOUT = 2000;

	/** How long a restarting target may stay silent, in ms. */
	private static final long RESTART_TIMEOUT = 30000;

	final String name;

	final AtService at = new AtService(this);

	final RawService raw = new RawService(this);

	final StatusService status = new StatusService(this);

	final DetectionService detection = new DetectionService(this);

	final DownloadService download = new DownloadService(this);

	/** The trace and memory services of the current development session, null outside one. */
	volatile TraceService trace;

	volatile MemoryService memory;

	private final PortManager manager;

	private final SerialPort serial;

	private final BundleContext context;

	private final ScheduledExecutorService timer;

	private final FrameCodec.Decoder decoder = new FrameCodec.Decoder();

	private final Object writeLock = new Object();

	private final List<ServiceRegistration<?>> registrations = new ArrayList<ServiceRegistration<?>>();

	private final List<ServiceRegistration<?>> devRegistrations = new ArrayList<ServiceRegistration<?>>();

	private volatile LinkMode linkMode = LinkMode.PRODUCTION;

	private volatile CountDownLatch hello;

	private volatile boolean closed;

	private Thread reader;

	Port(PortManager manager, String name, SerialPort serial, BundleContext context) {
		this.manager = manager;
		this.name = name;
		this.serial = serial;
		this.context = context;
		// The port's only timer thread; shutDown stops it.
		this.timer = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "TM timer " + name)); //$NON-NLS-1$
	}

	/**
	 * Starts reading, detects the target's mode and registers the port's services.
	 */
	void open() {
		// readBytes returns after at most 200 ms without data, so the reader sees closed soon.
		serial.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
		reader = new Thread(this::read, "TM link " + name); //$NON-NLS-1$
		reader.setDaemon(true);
		// Started before probe, because the answers to the probe arrive on this thread.
		reader.start();
		TargetMode mode = probe();
		Dictionary<String, Object> properties = properties();
		synchronized (this) {
			// Closed during the probe: nothing is registered.
			if (closed) {
				return;
			}
			registrations.add(context.registerService(IAtService.class.getName(), at, properties));
			registrations.add(context.registerService(IRawService.class.getName(), raw, properties));
			registrations.add(context.registerService(IDetectionService.class.getName(), detection, properties));
			registrations.add(context.registerService(IDownloadService.class.getName(), download, properties));
		}
		// The status service is registered after its mode is set, so its first clients see the
		// probed mode.
		applyMode(mode);
		synchronized (this) {
			if (!closed) {
				registrations.add(context.registerService(IStatusService.class.getName(), status, properties));
			}
		}
	}

	/**
	 * Unregisters the services, then closes the port.
	 */
	void close() {
		shutDown();
		try {
			// The reader stops within one read timeout of closed being set.
			reader.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void shutDown() {
		synchronized (this) {
			// The reader (link lost) and close may both get here; only the first one shuts down.
			if (closed) {
				return;
			}
			closed = true;
			// Under the lock, so open and applyMode cannot register anything after this.
			unregister(devRegistrations);
			unregister(registrations);
		}
		detection.stopPolling();
		download.cancelDownload();
		// Ends the AT waits of other threads; after shutdownNow, a new timer is refused, which
		// AtService handles.
		at.failAll();
		timer.shutdownNow();
		// Last, so readBytes returns and the reader thread ends.
		serial.closePort();
	}

	private Dictionary<String, Object> properties() {
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		properties.put("port", name); //$NON-NLS-1$
		return properties;
	}

	private static void unregister(List<ServiceRegistration<?>> list) {
		for (ServiceRegistration<?> registration : list) {
			try {
				registration.unregister();
			} catch (IllegalStateException e) {
				// already gone with the bundle
			}
		}
		list.clear();
	}

	/**
	 * Registers the trace and memory services in development mode, unregisters them otherwise, and
	 * tells the status listeners. Not on the reader thread: it waits for the target's flows.
	 */
	void applyMode(TargetMode mode) {
		synchronized (this) {
			if (closed) {
				return;
			}
			// Already in a session: the services stay, and the frames keep their trace and memory.
			if (mode == TargetMode.DEVELOPMENT && devRegistrations.isEmpty()) {
				TraceService newTrace = new TraceService(this);
				// Set before fetchFlows, so dispatch can hand the target's flows answer to it.
				trace = newTrace;
				memory = new MemoryService(this);
				newTrace.fetchFlows(PROBE_TIMEOUT);
				devRegistrations.add(context.registerService(ITraceService.class.getName(), trace, properties()));
				devRegistrations.add(context.registerService(IMemoryService.class.getName(), memory, properties()));
			} else if (mode != TargetMode.DEVELOPMENT) {
				unregister(devRegistrations);
				trace = null;
				memory = null;
			}
		}
		// Outside the lock, so status listeners do not run while it is held.
		status.setMode(mode);
	}

	/**
	 * Asks the target whether it answers in the mode last seen first, then in the other one. Not on
	 * the reader thread.
	 * 
	 * @return the mode the target answered in; the link is left in it (production if none)
	 */
	TargetMode probe() {
		// The mode last seen is tried first, which saves one PROBE_TIMEOUT when it has not
		// changed; a silent target costs 2 x 2000 ms.
		boolean devFirst = status.getTargetMode() == TargetMode.DEVELOPMENT;
		for (int i = 0; i < 2; i++) {
			if (devFirst == (i == 0)) {
				CountDownLatch latch = new CountDownLatch(1);
				// Set before the HELLO goes out, so a fast answer finds the latch.
				hello = latch;
				// sendFrame writes only in development mode.
				setLinkMode(LinkMode.DEVELOPMENT);
				sendFrame(FrameCodec.HELLO, new byte[0]);
				try {
					if (latch.await(PROBE_TIMEOUT, TimeUnit.MILLISECONDS)) {
						return TargetMode.DEVELOPMENT;
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					// Interrupted: no further try, NONE is returned.
					break;
				}
			} else {
				setLinkMode(LinkMode.PRODUCTION);
				if (at.call("AT\r", PROBE_TIMEOUT, null) != null) { //$NON-NLS-1$
					return TargetMode.PRODUCTION;
				}
			}
		}
		setLinkMode(LinkMode.PRODUCTION);
		return TargetMode.NONE;
	}

	/**
	 * Probes until the target answers, after a reset.
	 * 
	 * @return the mode it answered in, NONE if it stayed silent
	 */
	TargetMode waitForTarget() {
		long end = System.currentTimeMillis() + RESTART_TIMEOUT;
		// Each silent round of probe takes about 4 s, so some seven rounds fit in 30 s.
		while (!closed && System.currentTimeMillis() < end) {
			TargetMode mode = probe();
			if (mode != TargetMode.NONE) {
				return mode;
			}
		}
		return TargetMode.NONE;
	}

	boolean isClosed() {
		return closed;
	}

	void setLinkMode(LinkMode mode) {
		if (mode == LinkMode.DEVELOPMENT && linkMode != LinkMode.DEVELOPMENT) {
			// Only on entering development mode, so a frame cut off by an earlier mode is not
			// continued.
			decoder.reset();
		}
		linkMode = mode;
	}

	/**
	 * @param baudRate
	 *            the new baud rate of the line
	 */
	void setBaudRate(int baudRate) {
		serial.setBaudRate(baudRate);
	}

	ScheduledFuture<?> schedule(Runnable task, long delay) {
		return timer.schedule(task, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * Writes bytes as they are.
	 */
	void write(byte[] bytes) {
		// Keeps frames and commands written by different threads from mixing, and writes nothing
		// once closed.
		synchronized (writeLock) {
			if (!closed) {
				serial.writeBytes(bytes, bytes.length);
			}
		}
	}

	/**
	 * Writes a frame, in development mode only.
	 */
	void sendFrame(int type, byte[] payload) {
		if (linkMode == LinkMode.DEVELOPMENT) {
			write(FrameCodec.encode(type, payload));
		}
	}

	/**
	 * Writes an AT command as the link's mode wants it.
	 */
	void writeAt(String command) {
		byte[] bytes = command.getBytes(StandardCharsets.ISO_8859_1);
		if (linkMode == LinkMode.DEVELOPMENT) {
			sendFrame(FrameCodec.AT, bytes);
		} else {
			write(bytes);
		}
	}

	private void read() {
		byte[] buffer = new byte[4096];
		while (!closed) {
			int n = serial.readBytes(buffer, buffer.length);
			// Negative only on a failed read; 0 just means no data within the timeout.
			if (n < 0) {
				if (!closed) {
					Activator.log("Link lost: " + name, IStatus.WARNING); //$NON-NLS-1$
					manager.lost(this);
					shutDown();
				}
				return;
			}
			try {
				received(buffer, n);
			} catch (RuntimeException e) {
				Activator.log(e);
			}
		}
	}

	/**
	 * Hands the bytes on; the mode may change after any AT line or frame, the rest then goes as the
	 * new mode says.
	 */
	private void received(byte[] buffer, int length) {
		int i = 0;
		while (i < length) {
			LinkMode mode = linkMode;
			if (mode == LinkMode.PRODUCTION) {
				int end = i;
				while (end < length && buffer[end] != '\r' && buffer[end] != '\n') {
					end++;
				}
				// Each part ends just after its CR or LF, and the mode is read again before the
				// next part: "OK\r\n" goes as "OK\r" then "\n", so a switch made on the OK already
				// applies to the "\n".
				end = Math.min(end + 1, length);
				byte[] part = Arrays.copyOfRange(buffer, i, end);
				// The raw service gets every byte of production mode.
				raw.received(part);
				at.received(new String(part, StandardCharsets.ISO_8859_1), false);
				i = end;
			} else if (mode == LinkMode.DEVELOPMENT) {
				// One byte at a time, so a mode change made on a frame applies to the very next
				// byte.
				Frame frame = decoder.feed(buffer[i++]);
				if (frame != null) {
					dispatch(frame);
				}
			} else {
				download.received(buffer[i++]);
			}
		}
	}

	private void dispatch(Frame frame) {
		switch (frame.type) {
		case FrameCodec.HELLO:
			CountDownLatch latch = hello;
			if (latch != null) {
				latch.countDown();
			}
			break;
		case FrameCodec.AT:
			at.received(new String(frame.payload, StandardCharsets.ISO_8859_1), true);
			break;
		default:
			TraceService t = trace;
			MemoryService m = memory;
			// Types from 0x30 up are memory, lower ones trace; outside a session they are dropped.
			if (frame.type >= FrameCodec.OBJ_LIST && m != null) {
				m.received(frame);
			} else if (frame.type < FrameCodec.OBJ_LIST && t != null) {
				t.received(frame);
			}
		}
	}
}
