package com.syroto.tm.model.listeners;

import com.syroto.tm.model.targetmanagement.ComputerPort;

/**
 * Follows the status of a port: the features it depends on, and their changes.
 */
public interface IStatusListener {

	/**
	 * Called on the UI thread (when a workbench runs) after each change of a monitored feature.
	 * 
	 * @param port
	 *            the port
	 */
	void statusChanged(ComputerPort port);

	/**
	 * @return the features the status depends on, or null for none
	 */
	MonitoredFeatures getMonitoredFeatures();
}
