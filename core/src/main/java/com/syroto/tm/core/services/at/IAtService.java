package com.syroto.tm.core.services.at;

/**
 * AT commands of one open port. Registered in the OSGi registry under this interface name, with the
 * String property "port" = the port name, while the port is open.
 */
public interface IAtService {

	/**
	 * Queues a command; commands go to the target one at a time, in the order they were sent. The
	 * whole reply comes in one {@link IAtListener#onATMessage(String)} call (lines joined by "\r\n",
	 * final OK included), or {@link IAtListener#onError()} on ERROR, timeout or link loss: exactly one
	 * of the two. It may be called from inside a listener callback.
	 * 
	 * @param command
	 *            the command with its terminator ("at+wopen?\r"); "+++" goes without one
	 * @param listener
	 *            the listener of this command's reply, or null
	 */
	void sendAtCommand(String command, IAtListener listener);

	/**
	 * Adds a port-wide listener: it sees all the AT text the target sends in development mode,
	 * replies included, but no command's error.
	 * 
	 * @param listener
	 *            the listener
	 */
	void addAtListener(IAtListener listener);

	/**
	 * @param listener
	 *            a port-wide listener; nothing happens if it was not added
	 */
	void removeAtListener(IAtListener listener);
}
