package com.syroto.tm.ui.commons.actions;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.devices.DeviceSelectionChangeListener;
import com.syroto.tm.ui.devices.DeviceSelectionUtil;
import com.syroto.tm.ui.devices.DeviceViewSelection;

/**
 * Abstract action contributed to toolbars with state depending on the port selected in the device viewer
 * 
 */
public abstract class AbstractSelectedPortStatusAction extends AbstractStatusAction {

	/**
	 * listener for selected port changed in device viewer
	 */
	private DeviceSelectionChangeListener masterDetailListener = null;
	
	/**
	 * Default constructor
	 */
	public AbstractSelectedPortStatusAction() {
		// Default text is empty and style unspecified; the port comes from the device selection
		// rather than a field.
		this("", AS_UNSPECIFIED);
	}
	
	/**
	 * Constructor
	 * @param text
	 *            text of the action
	 * @param style
	 *            style of the action
	 */
	public AbstractSelectedPortStatusAction(String text, int style) {
		// Passes a null port because getPort() is overridden to read the current selection each
		// time.
		super(text, style, null);
		masterDetailListener = new DeviceSelectionChangeListener() {
			
			@Override
			public void selectionChanged(DeviceViewSelection selection) {
				// An empty selection leaves the status as it was instead of refreshing against no
				// port.
				if (!selection.isEmpty()) {
					getPortStateListener().refreshStatus();
				}
			}
		};
		
		// Listening starts in the constructor, so dispose() must be called to stop it.
		masterDetailListener.startListening();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.syroto.tm.ui.commons.actions.AbstractStatusAction#dispose()
	 */
	@Override
	public void dispose() {
		super.dispose();
		// Stops the selection listener after the port listener is stopped in the superclass.
		masterDetailListener.stopListening();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.syroto.tm.ui.commons.actions.AbstractStatusAction#getPort()
	 */
	@Override
	protected ComputerPort getPort() {
		return DeviceSelectionUtil.getSelectedPort();
	} 
}
