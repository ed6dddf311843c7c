package com.syroto.tm.core.services.at;

/**
 * Receives AT text from a target, off the UI thread.
 */
public interface IAtListener {

	/**
	 * @param value
	 *            the AT text: for a command's listener, its whole reply
	 */
	void onATMessage(String value);

	/**
	 * Called when the command failed: ERROR reply, timeout or link loss.
	 */
	void onError();
}
