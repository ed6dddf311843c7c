package com.syroto.tm.core.internal;

import com.syroto.tm.core.Activator;
import com.syroto.tm.core.services.detection.IDetectionListener;
import com.syroto.tm.core.services.detection.IDetectionService;
import com.syroto.tm.core.services.status.TargetMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Waits for a target on one port: a polling thread sets each baud rate in turn and probes the target
 * there (see {@link Port#probe()}); when it answers, its serial number (at+wmsn) goes to the
 * listeners and polling stops.
 */
public class DetectionService implements IDetectionService {

	/** The pause between two rounds of polling, in ms. */
	private static final long ROUND_PAUSE = 500;

	/** The serial number is the last word of the at+wmsn reply line. */
	private static final Pattern SERIAL = Pattern.compile(".+\\s(.+)"); //$NON-NLS-1$

	private final Port port;

	private final List<IDetectionListener> listeners = new CopyOnWriteArrayList<IDetectionListener>();

	/**
	 * Always replaced as a whole, so a running round iterates a list that no other thread changes.
	 */
	private volatile List<String> baudRates = new ArrayList<String>();

	private volatile Thread poller;

	DetectionService(Port port) {
		this.port = port;
	}

	public void setDetectedBaudRates(List<String> rates) {
		baudRates = new ArrayList<String>(rates);
	}

	public void addConnectionListener(IDetectionListener listener) {
		listeners.add(listener);
	}

	public void removeConnectionListener(IDetectionListener listener) {
		listeners.remove(listener);
	}

	public synchronized void startPollingForConnection() {
		if (poller == null) {
			poller = new Thread(this::poll, "TM detection " + port.name); //$NON-NLS-1$
			poller.setDaemon(true);
			poller.start();
		}
	}

	public synchronized void stopPolling() {
		// Does not interrupt: a probe under way finishes, and the thread stops at its next check.
		poller = null;
	}

	private void poll() {
		Thread self = Thread.currentThread();
		// A thread runs only while it is the current poller, so stopping and starting again never
		// leaves two pollers at work.
		while (poller == self) {
			for (String rate : baudRates) {
				if (poller != self) {
					return;
				}
				try {
					port.setBaudRate(Integer.parseInt(rate.trim()));
				} catch (NumberFormatException e) {
					Activator.log(e);
					// A rate that is not a number is logged and skipped.
					continue;
				}
				TargetMode mode = port.probe();
				if (mode != TargetMode.NONE && poller == self) {
					port.applyMode(mode);
					String serialNumber = serialNumber();
					synchronized (this) {
						// Checked again under the lock: a stop after the probe wins and no
						// connection is told.
						if (poller != self) {
							return;
						}
						poller = null;
					}
					Listeners.tell(listeners, l -> l.onConnection(serialNumber, rate));
					return;
				}
			}
			try {
				Thread.sleep(ROUND_PAUSE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private String serialNumber() {
		String reply = port.at.call("at+wmsn\r", AtService.TIMEOUT, null); //$NON-NLS-1$
		if (reply != null) {
			for (String line : reply.split("\r\n")) { //$NON-NLS-1$
				Matcher matcher = SERIAL.matcher(line);
				// Example: "+WMSN: 123" gives "123"; the first line with a space inside it wins.
				if (matcher.find()) {
					return matcher.group(1);
				}
			}
		}
		return null;
	}
}
