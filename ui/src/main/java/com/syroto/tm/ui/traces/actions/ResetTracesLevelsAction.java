/*
 * Menu or toolbar action built around one ComputerPort: running it asks the port to reset every
 * trace level, and it reports the port state feature as the model feature it watches through
 * AbstractStatusAction.
 */
package com.syroto.tm.ui.traces.actions;

import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.listeners.TMModelMetadata;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.actions.AbstractStatusAction;

public class ResetTracesLevelsAction extends AbstractStatusAction {

	public ResetTracesLevelsAction(ComputerPort port) {
		super(port);
		setText("Reset Trace Levels");
		setToolTipText("Reset all Trace Levels");
		setImageDescriptor(Activator.getImageDescriptor("icons/halt.png"));
	}

	@Override
	public void run() {
		getPort().resetTraceLevels();
	}

	@Override
	public MonitoredFeatures getMonitoredFeatures() {
		return TMModelMetadata.PORT__STATE;
	}
}
