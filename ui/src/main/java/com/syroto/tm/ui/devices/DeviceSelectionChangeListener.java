package com.syroto.tm.ui.devices;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Subclasses receive Device view selections as DeviceViewSelection.
 */
public abstract class DeviceSelectionChangeListener implements ISelectionListener {

	/**
	 * The selection service listened to, so that stopping removes the listener from it
	 */
	private ISelectionService selectionService;

	/**
	 * Starts listening for changes in the selection of devices of 'Device' view.
	 */
	public void startListening() {
		selectionService = DeviceSelectionUtil.getSelectionService();

		if (selectionService != null) {
			// Listens only to the Device view part and only in the window that is active when this
			// is called.
			selectionService.addSelectionListener("com.syroto.tm.ui.devices", this); //$NON-NLS-1$
		}
	}

	/**
	 * Stops listening for changes of devices selection of 'Device' view.
	 */
	public void stopListening() {
		if (selectionService != null) {
			selectionService.removeSelectionListener("com.syroto.tm.ui.devices", this); //$NON-NLS-1$
		}
	}

	/**
	 * Called when the selection of the Device view changes
	 */
	public abstract void selectionChanged(DeviceViewSelection newDeviceSelection);

	/**
	 * Final so that subclasses cannot skip the cast. Assumes the Device view always publishes a
	 * DeviceViewSelection, otherwise ClassCastException.
	 */
	public final void selectionChanged(IWorkbenchPart part, ISelection newSelection) {
		selectionChanged((DeviceViewSelection)newSelection);
	}
}
