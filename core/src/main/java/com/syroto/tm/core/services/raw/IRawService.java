package com.syroto.tm.core.services.raw;

/**
 * The bytes of one open port, as they are on the line. Registered in the OSGi registry under this
 * interface name, with the String property "port" = the port name, while the port is open.
 */
public interface IRawService {

	/**
	 * @param command
	 *            the bytes to write on the line
	 */
	void sendRawCommand(byte[] command);

	/**
	 * @param listener
	 *            receives the bytes the target sends in production mode
	 */
	void addRawListener(IRawListener listener);

	/**
	 * @param listener
	 *            a listener added by {@link #addRawListener(IRawListener)}
	 */
	void removeRawListener(IRawListener listener);
}
