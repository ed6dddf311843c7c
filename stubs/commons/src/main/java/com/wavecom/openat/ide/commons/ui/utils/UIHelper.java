/*
 * Stand-in for the UI helper of another product's IDE commons (outside code that no registry serves): only
 * the members TM calls.
 */
package com.wavecom.openat.ide.commons.ui.utils;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

/**
 * Workbench helpers.
 */
public final class UIHelper {

	private UIHelper() {
	}

	/**
	 * Shows a perspective in a workbench window; does nothing when the perspective does not exist
	 * 
	 * @param perspectiveId
	 *            the id of the perspective
	 * @param window
	 *            the window to show it in
	 */
	public static void switchToPerspective(String perspectiveId, IWorkbenchWindow window) {
		if (window == null || PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(perspectiveId) == null) {
			return;
		}
		try {
			PlatformUI.getWorkbench().showPerspective(perspectiveId, window);
		} catch (WorkbenchException e) {
			// the perspective could not open: the window stays as it is
		}
	}
}
