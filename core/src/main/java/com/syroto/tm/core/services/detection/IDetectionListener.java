package com.syroto.tm.core.services.detection;

/**
 * Told when a target answers, or goes.
 */
public interface IDetectionListener {

	/**
	 * @param serialNumber
	 *            the target's serial number
	 * @param baudrate
	 *            the baud rate it answered at
	 */
	void onConnection(String serialNumber, String baudrate);

	/**
	 * The target stopped answering.
	 */
	void onDisconnection();
}
