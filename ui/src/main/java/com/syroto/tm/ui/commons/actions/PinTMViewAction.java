package com.syroto.tm.ui.commons.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.internal.console.ConsolePluginImages;

/**
 * Toggle action pinning a view to its current port
 * 
 */
public class PinTMViewAction extends Action {

	
	/**
	 * Constructor of the pin toggle action
	 *
	 */
	public PinTMViewAction() {
		// Check-box style holds the pinned state; callers read isChecked() rather than reacting in
		// run().
		super("Pin view", AS_CHECK_BOX); //$NON-NLS-1$
		
		setToolTipText("Let this view on this port even if you check another port in the Device view"); //$NON-NLS-1$
		
		setImageDescriptor(ConsolePluginImages.getImageDescriptor("IMG_ELCL_PIN")); //$NON-NLS-1$
		setDisabledImageDescriptor(ConsolePluginImages.getImageDescriptor("IMG_DLCL_PIN")); //$NON-NLS-1$
		setHoverImageDescriptor(ConsolePluginImages.getImageDescriptor("IMG_LCL_PIN")); //$NON-NLS-1$
	}

	/**
	 * Left empty because toggling the check state is all the pin needs.
	 */
	public void run() {
		
	}

}
