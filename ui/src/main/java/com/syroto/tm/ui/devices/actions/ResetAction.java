/*
 * Restarts the port returned by the inherited getPort(). getMonitoredFeatures reports
 * TMModelMetadata.PORT__STATE_ERROR__TARGET_WARNING to the AbstractSelectedPortStatusAction base.
 */
package com.syroto.tm.ui.devices.actions;

import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.listeners.TMModelMetadata;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.actions.AbstractSelectedPortStatusAction;

public class ResetAction extends AbstractSelectedPortStatusAction
{

	public ResetAction()
	{
		setText("Reset target");
		setToolTipText("Reset target");
		setImageDescriptor(Activator.getImageDescriptor("icons/reset.gif"));
	}

	@Override
	public void run()
	{
		getPort().restart();
	}

	@Override
	public MonitoredFeatures getMonitoredFeatures()
	{
		return TMModelMetadata.PORT__STATE_ERROR__TARGET_WARNING;
	}

}
