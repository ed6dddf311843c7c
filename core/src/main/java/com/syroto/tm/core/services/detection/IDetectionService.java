package com.syroto.tm.core.services.detection;

import java.util.List;

/**
 * Waits for a target on one open port. Registered in the OSGi registry under this interface name,
 * with the String property "port" = the port name, while the port is open.
 */
public interface IDetectionService {

	/**
	 * @param baudRates
	 *            the baud rates to poll at, in turn ("115200"...)
	 */
	void setDetectedBaudRates(List<String> baudRates);

	/**
	 * @param listener
	 *            told when a target answers; it may remove itself from inside its callback
	 */
	void addConnectionListener(IDetectionListener listener);

	/**
	 * @param listener
	 *            a listener added by {@link #addConnectionListener(IDetectionListener)}
	 */
	void removeConnectionListener(IDetectionListener listener);

	/**
	 * Polls the target at each baud rate in turn until it answers, then stops polling.
	 */
	void startPollingForConnection();

	/**
	 * Stops polling; it may be called from any thread.
	 */
	void stopPolling();
}
