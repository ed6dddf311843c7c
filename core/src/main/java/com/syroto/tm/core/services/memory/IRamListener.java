package com.syroto.tm.core.services.memory;

import java.util.List;

/**
 * Receives RAM read replies, off the UI thread.
 */
public interface IRamListener {

	/**
	 * @param address
	 *            the first address read
	 * @param value
	 *            the bytes (0-255) from that address on
	 */
	void inResponse(Integer address, List<Integer> value);
}
