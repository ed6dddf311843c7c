package com.syroto.tm.core.services.raw;

/**
 * Receives the bytes a target sends in production mode, off the UI thread.
 */
public interface IRawListener {

	/**
	 * @param message
	 *            the bytes, as they came on the line
	 */
	void onRawMessage(byte[] message);
}
