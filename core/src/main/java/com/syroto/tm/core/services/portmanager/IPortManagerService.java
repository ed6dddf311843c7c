package com.syroto.tm.core.services.portmanager;

import java.io.IOException;

/**
 * The machine's serial ports. Registered once in the OSGi registry when the core bundle starts. While
 * a port is open, its per-port services (AT, raw, status, detection, download; trace and memory in
 * development mode) are registered with the String property "port" = the port name; they are all
 * unregistered when the port closes or is lost.
 */
public interface IPortManagerService {

	/**
	 * @return the names of the machine's serial ports ("/dev/ttyS0"...)
	 */
	String[] getPortNames();

	/**
	 * Opens a port, detects the mode of the target on it and registers the port's services, before it
	 * returns.
	 * 
	 * @param portName
	 *            the port name
	 * @param baudrate
	 *            "115200"...
	 * @param dataBits
	 *            "8"...
	 * @param parity
	 *            "none", "odd", "even", "mark" or "space"
	 * @param stopBits
	 *            "1", "1.5" or "2"
	 * @param flowControl
	 *            "none", "hardware" or "xon/xoff"
	 * @throws IOException
	 *             if the port does not exist or cannot be opened
	 */
	void openPort(String portName, String baudrate, String dataBits, String parity, String stopBits, String flowControl) throws IOException;

	/**
	 * Unregisters the port's services, then closes it; nothing happens if it is not open.
	 * 
	 * @param portName
	 *            the port name
	 */
	void closePort(String portName);

	/**
	 * @param portName
	 *            the port name
	 * @return true while the port is open
	 */
	boolean isOpen(String portName);
}
