/*
 * Switches the port returned by the inherited getPort() to production mode and then opens the
 * default console. It reports TMModelMetadata.PORT__STATE_ERROR__TARGET_WARNING as its monitored
 * features.
 */
package com.syroto.tm.ui.devices.actions;

import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.listeners.TMModelMetadata;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.actions.AbstractSelectedPortStatusAction;
import com.syroto.tm.ui.console.TMConsoleManager;

public class SwitchToProdMode extends AbstractSelectedPortStatusAction
{

	public SwitchToProdMode()
	{
		setText("Switch to Production mode");
		setToolTipText("Switch to Production mode");
		setImageDescriptor(Activator.getImageDescriptor("icons/ProdMode.png"));
	}

	@Override
	public void run()
	{
		getPort().switchToProdMode();
		// Runs only after switchToProdMode has returned normally; if that call throws, no console
		// is opened.
		TMConsoleManager.getInstance().openDefaultConsole();
	}

	@Override
	public MonitoredFeatures getMonitoredFeatures()
	{
		return TMModelMetadata.PORT__STATE_ERROR__TARGET_WARNING;
	}

}
