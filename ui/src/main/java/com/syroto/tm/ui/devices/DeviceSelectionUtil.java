package com.syroto.tm.ui.devices;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.commons.ViewToPortLinkManager;

import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Static helpers for reading the Device view selection, with a fallback to the ports saved by
 * ViewToPortLinkManager.
 */
public class DeviceSelectionUtil {
	
	private DeviceSelectionUtil() {
		// Prevents instantiation
	}

	/**
	 * @return Current device view selection or default one if it is not available
	 */
	public static DeviceViewSelection getCurrentSelection() {

		// Never returns null: with no workbench window or no selection, it builds a default from
		// the saved ports.
		ISelectionService selectionService = getSelectionService();
		if (selectionService != null) {
			DeviceViewSelection deviceViewSelection =  (DeviceViewSelection)selectionService.getSelection("com.syroto.tm.ui.devices"); //$NON-NLS-1$
			if (deviceViewSelection != null) {
				return deviceViewSelection;
			}
		}

		return getDefaultSelection();
	}

	/**
	 * Create a default DeviceViewSelection from last checked/selected ports
	 */
	private static DeviceViewSelection getDefaultSelection() {

		// Create a default DeviceViewSelection from last checked/selected
		// ports
		ComputerPort checkedPort = ViewToPortLinkManager.getSavedCheckedPort();
		ComputerPort port = ViewToPortLinkManager.getSavedSelectedPort();
		return new DeviceViewSelection(checkedPort, port);
	}

	/**
	 * @return Current checked port
	 */
	public static ComputerPort getCheckedPort() {
		// getCurrentSelection never returns null, so the fallback below is not reached.
		DeviceViewSelection deviceViewSelection = getCurrentSelection();
		if (deviceViewSelection != null) {
			return deviceViewSelection.getCheckedPort();
		}
		return ViewToPortLinkManager.getSavedCheckedPort();
	}

	/**
	 * @return Current selected port
	 */
	public static ComputerPort getSelectedPort() {
		DeviceViewSelection deviceViewSelection = getCurrentSelection();
		if (deviceViewSelection != null) {
			return deviceViewSelection.getSelectedPort();
		}
		return ViewToPortLinkManager.getSavedSelectedPort();
	}

	/**
	 * @return Selection service, or null if it is not available
	 */
	public static ISelectionService getSelectionService() {
		ISelectionService selectionService = null;
		// Returns null when there is no active window, for example when called from a non-UI
		// thread.
		IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench != null) {
			IWorkbenchWindow workbenchWindow = workbench.getActiveWorkbenchWindow();
			if (workbenchWindow != null) {
				selectionService = workbenchWindow.getSelectionService();
			}
		}
		return selectionService;
	}
}
