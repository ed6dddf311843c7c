/*
 * Keeps the open ports by name and gives each open port its own Port object. getPortNames merges
 * the ports jSerialComm lists with the names from the system property. openPort parses and applies
 * the settings first, opens the serial device and records the Port under the map's lock, then
 * calls Port.open outside the lock. closePort, closeAll and lost each take a Port out of the map
 * under the lock, and closePort and closeAll close it after the lock is released. As a result, a
 * port name counts as open, for isOpen and for a second openPort, from the moment the device opens
 * until one of those three removes it.
 */
package com.syroto.tm.core.internal;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.syroto.tm.core.services.portmanager.IPortManagerService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

/**
 * The machine's serial ports, through jSerialComm. jSerialComm does not list pseudo-terminals
 * (/dev/pts/N) though it opens them: the ports named in the system property
 * {@value #PORTS_PROPERTY} (comma-separated) are listed too.
 */
public class PortManager implements IPortManagerService {

	/** The system property naming more ports to list. */
	public static final String PORTS_PROPERTY = "com.syroto.tm.core.ports"; //$NON-NLS-1$

	private final BundleContext context;

	/**
	 * Open ports by name, guarded by synchronizing on the map itself.
	 */
	private final Map<String, Port> ports = new HashMap<String, Port>();

	/**
	 * @param context
	 *            the core bundle's context, where the port services are registered
	 */
	public PortManager(BundleContext context) {
		this.context = context;
	}

	public String[] getPortNames() {
		// The linked set drops names listed twice, for example a device that is also named in the
		// property, and keeps jSerialComm's ports first, in its order.
		Set<String> names = new LinkedHashSet<String>();
		for (SerialPort port : SerialPort.getCommPorts()) {
			names.add(port.getSystemPortPath());
		}
		for (String name : System.getProperty(PORTS_PROPERTY, "").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (!name.trim().isEmpty()) {
				names.add(name.trim());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	public void openPort(String portName, String baudrate, String dataBits, String parity, String stopBits, String flowControl)
			throws IOException {
		SerialPort serial;
		// Bad numbers, such as a baud rate of "fast", surface as IOException, like an unknown
		// port.
		try {
			serial = SerialPort.getCommPort(portName);
			serial.setComPortParameters(Integer.parseInt(baudrate.trim()), Integer.parseInt(dataBits.trim()), stopBits(stopBits),
					parity(parity));
		} catch (SerialPortInvalidPortException | NumberFormatException e) {
			throw new IOException(e.getMessage(), e);
		}
		serial.setFlowControl(flowControl(flowControl));
		Port port;
		synchronized (ports) {
			// A second open of a name already in the map returns without error and leaves the
			// first Port in place.
			if (ports.containsKey(portName)) {
				return;
			}
			if (!serial.openPort()) {
				throw new IOException("Cannot open " + portName); //$NON-NLS-1$
			}
			port = new Port(this, portName, serial, context);
			ports.put(portName, port);
		}
		// This runs outside the lock, so other ports can be opened or closed while this one
		// starts.
		port.open();
	}

	public void closePort(String portName) {
		Port port;
		synchronized (ports) {
			port = ports.remove(portName);
		}
		if (port != null) {
			port.close();
		}
	}

	public boolean isOpen(String portName) {
		synchronized (ports) {
			return ports.containsKey(portName);
		}
	}

	/**
	 * Closes every open port.
	 */
	public void closeAll() {
		List<Port> open;
		synchronized (ports) {
			// Snapshot and clear under the lock, then close outside it, so that no Port's close
			// runs while the map is locked.
			open = new ArrayList<Port>(ports.values());
			ports.clear();
		}
		for (Port port : open) {
			port.close();
		}
	}

	/**
	 * A port's link is gone: it is no longer open.
	 */
	void lost(Port port) {
		synchronized (ports) {
			// Removes the entry only if it still maps to this same Port, so a later Port opened
			// under the same name stays open.
			ports.remove(port.name, port);
		}
	}

	private static int parity(String parity) {
		switch (parity.trim().toLowerCase(Locale.ROOT)) {
		case "odd": //$NON-NLS-1$
			return SerialPort.ODD_PARITY;
		case "even": //$NON-NLS-1$
			return SerialPort.EVEN_PARITY;
		case "mark": //$NON-NLS-1$
			return SerialPort.MARK_PARITY;
		case "space": //$NON-NLS-1$
			return SerialPort.SPACE_PARITY;
		default:
			// Any other text, "none" included, means no parity.
			return SerialPort.NO_PARITY;
		}
	}

	private static int stopBits(String stopBits) {
		switch (stopBits.trim()) {
		case "1.5": //$NON-NLS-1$
			return SerialPort.ONE_POINT_FIVE_STOP_BITS;
		case "2": //$NON-NLS-1$
			return SerialPort.TWO_STOP_BITS;
		default:
			// Any other text, "1" included, gives one stop bit.
			return SerialPort.ONE_STOP_BIT;
		}
	}

	private static int flowControl(String flowControl) {
		String name = flowControl.trim().toLowerCase(Locale.ROOT);
		// Matched by prefix, so "hardware" and "hard" both give RTS/CTS, and "xon/xoff" gives
		// XON/XOFF both ways. Any other text disables flow control.
		if (name.startsWith("hard")) { //$NON-NLS-1$
			return SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED;
		}
		if (name.startsWith("xon")) { //$NON-NLS-1$
			return SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
		}
		return SerialPort.FLOW_CONTROL_DISABLED;
	}
}
