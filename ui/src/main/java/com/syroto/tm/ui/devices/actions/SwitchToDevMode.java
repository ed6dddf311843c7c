/*
 * Switches the port returned by the inherited getPort() to development mode. It reports
 * TMModelMetadata.PORT__STATE_ERROR__TARGET_WARNING as its monitored features to the
 * AbstractSelectedPortStatusAction base.
 */
package com.syroto.tm.ui.devices.actions;

import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.listeners.TMModelMetadata;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.actions.AbstractSelectedPortStatusAction;

public class SwitchToDevMode extends AbstractSelectedPortStatusAction
{

	public SwitchToDevMode()
	{
		setText("Switch to Development mode");
		setToolTipText("Switch to Development mode");
		setImageDescriptor(Activator.getImageDescriptor("icons/DevMode.png"));
	}

	@Override
	public void run()
	{
		ComputerPort port = getPort();
		// When getPort() returns null, run does nothing.
		if  ( port != null )
		{
			port.switchToDevMode();
		}
	}

	@Override
	public MonitoredFeatures getMonitoredFeatures()
	{
		return TMModelMetadata.PORT__STATE_ERROR__TARGET_WARNING;
	}

}
