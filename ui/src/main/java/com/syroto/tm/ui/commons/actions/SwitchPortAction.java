package com.syroto.tm.ui.commons.actions;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.commons.SwitchPortManager;

import org.eclipse.jface.action.Action;

/**
 * Action contributed to Port selector in device viewer
 * 
 */
public class SwitchPortAction extends Action {

	private ComputerPort actionPort;
	
	private SwitchPortManager switchPortManager = null;
	
	/**
	 * Constructor for a menu item for specified port
	 * @param switchPortManager Manager performing the port switch
	 * @param port Port to switch when clicked in menu item
	 */
	public SwitchPortAction(SwitchPortManager switchPortManager, ComputerPort port) {
		this.switchPortManager = switchPortManager;
		
		this.actionPort = port;
		// The port name goes into the menu label and tooltip, so port must not be null.
		setText("Listen port " + actionPort.getName()); //$NON-NLS-1$
		
		setToolTipText("Link this view to port " + actionPort.getName()); //$NON-NLS-1$
	}
	
	@Override
	public final void run() {
		// The false argument is passed unchanged to SwitchPortManager.switchPort for every menu
		// item.
		switchPortManager.switchPort(actionPort, false);
	}

	/**
	 * Get the port associated to this Action
	 * @return Port associated to this Action
	 */
	public ComputerPort getPort() {
		return actionPort;
	}
}
