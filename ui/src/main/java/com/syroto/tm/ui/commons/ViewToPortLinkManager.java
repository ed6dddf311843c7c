/*
 * Stores in the workbench preference store which port is selected and which is checked, plus the
 * port and pin state of each view instance. Ports are saved by name and later looked up by that
 * name in TargetManager's port map. Per-view keys are built from the view's secondary id. A view
 * without one is never saved, reads back a null port and an unpinned state, and has nothing
 * deleted.
 */
package com.syroto.tm.ui.commons;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.TargetManager;
import com.syroto.tm.ui.commons.views.ITMView;

import org.eclipse.ui.PlatformUI;

/**
 * Manages the links between the views and the ports (saves and restores the
 * link in the preference store).
 * 
 */
public class ViewToPortLinkManager {

	private static final String SELECTED_PORT_PREF_ID = "SELECTED_PORT_PREF_ID"; //$NON-NLS-1$

	private static final String CHECKED_PORT_PREF_ID = "CHECKED_PORT_PREF_ID"; //$NON-NLS-1$

	public static ComputerPort getSavedSelectedPort() {
		return getSavedPort(SELECTED_PORT_PREF_ID);
	}

	public static ComputerPort getSavedCheckedPort() {
		return getSavedPort(CHECKED_PORT_PREF_ID);
	}

	private static ComputerPort getSavedPort(String prefId) {
		// A missing or unknown name leads to the default port below.
		String portId = PlatformUI.getPreferenceStore().getString(prefId);

		if (portId != null) {
			ComputerPort computerPort = TargetManager.eINSTANCE.getComputerPorts().get(portId);
			if (computerPort != null) {
				return computerPort;
			}
		}
		// Fallback when nothing usable was saved, so callers of the two global getters get the
		// default port rather than null from this method.
		return TargetManager.eINSTANCE.getDefaultPort();

	}

	public static void saveSelectedAndCheckedPort(ComputerPort selectedPort, ComputerPort checkedPort) {
		// Saves names, which getSavedPort uses as keys into the port map; both ports must be
		// non-null.
		PlatformUI.getPreferenceStore().setValue(SELECTED_PORT_PREF_ID, selectedPort.getName());
		PlatformUI.getPreferenceStore().setValue(CHECKED_PORT_PREF_ID, checkedPort.getName());
	}

	public static void deleteCheckedAndSelectedPort() {
		// Resets both keys, so the next read falls back to the default port.
		PlatformUI.getPreferenceStore().setToDefault(SELECTED_PORT_PREF_ID);
		PlatformUI.getPreferenceStore().setToDefault(CHECKED_PORT_PREF_ID);
	}

	public static ComputerPort getSavedPort(ITMView view) {
		String preferenceId = getPortPreferenceId(view);
		if (preferenceId != null) {
			String portId = PlatformUI.getPreferenceStore().getString(preferenceId);
			// Unlike the global lookup, there is no default-port fallback: a name that is no
			// longer in the map gives null.
			return TargetManager.eINSTANCE.getComputerPorts().get(portId);
		}
		return null;
	}

	public static boolean getSavedPin(ITMView view) {
		String preferenceId = getPinPreferenceId(view);
		if (preferenceId != null) {
			// An unset key reads as false, so a view never saved starts unpinned.
			return PlatformUI.getPreferenceStore().getBoolean(preferenceId);
		}

		return false;
	}

	public static void savePortAndPin(ITMView view) {
		String preferenceId = getPortPreferenceId(view);
		if (preferenceId != null) {
			ComputerPort viewPort = view.getCurrentPort();
			// With no current port, nothing is saved, not even the pin state.
			if (viewPort != null) {
				PlatformUI.getPreferenceStore().setValue(preferenceId, viewPort.getName());
				PlatformUI.getPreferenceStore().setValue(getPinPreferenceId(view), view.isPinned());
			}
		}
	}

	public static void deletePortAndPin(ITMView view) {
		String preferenceId = getPortPreferenceId(view);
		if (preferenceId != null) {
			PlatformUI.getPreferenceStore().setToDefault(preferenceId);
			PlatformUI.getPreferenceStore().setToDefault(getPinPreferenceId(view));
		}
	}

	private static String getPortPreferenceId(ITMView view) {
		String secondaryId = view.getViewSite().getSecondaryId();
		if (secondaryId != null) {
			// A secondary id "abc" gives the keys "ViewToPortLink[abc]" and "ViewToPin[abc]", so
			// each view instance keeps its own entries.
			return "ViewToPortLink[" + secondaryId + ']'; //$NON-NLS-1$
		} else {
			return null;
		}
	}

	private static String getPinPreferenceId(ITMView view) {
		String secondaryId = view.getViewSite().getSecondaryId();
		if (secondaryId != null) {
			return "ViewToPin[" + secondaryId + ']'; //$NON-NLS-1$
		} else {
			return null;
		}
	}
}
