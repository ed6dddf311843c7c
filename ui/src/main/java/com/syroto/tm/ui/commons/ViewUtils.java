package com.syroto.tm.ui.commons;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.views.ITMView;
import com.syroto.tm.ui.devices.DeviceSelectionUtil;

import java.util.UUID;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Utility methods that need to be shared by the devices views.
 * 
 */
public class ViewUtils {

	public static void createViewWithSecondaryId(String viewId, boolean activate) {
		try {
			IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			ComputerPort selectedPort = DeviceSelectionUtil.getCheckedPort();

			if (selectedPort != null) {

				// Lookup for a view with the id 'viewId' and the given
				// selection
				for (IViewReference ref : activePage.getViewReferences()) {

					// Is the same view type ?
					if (ref.getId().equals(viewId)) {

						// getView(true) creates the part if it has not been built yet, so its
						// current port can be read.
						IViewPart view = ref.getView(true);
						ComputerPort viewPort = null;
						if (view instanceof ITMView) {
							ITMView tmView = (ITMView) view;
							viewPort = tmView.getCurrentPort();

							// Is the same selection ? So we do nothing and
							// activate the view if it is requested
							if (selectedPort.equals(viewPort)) {
								if (activate) {
									activePage.showView(viewId, ref.getSecondaryId(), IWorkbenchPage.VIEW_ACTIVATE);
								}

								return; // DONE
							}
						}

					}
				}
			}

			// First lookup failed, so we create the instance now.
			String secondaryId = UUID.randomUUID().toString();
			// The view is created first without focus; it is activated afterwards only on request.
			activePage.showView(viewId, secondaryId, IWorkbenchPage.VIEW_CREATE);
			if (activate) {
				activePage.showView(viewId, secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
			}

		} catch (PartInitException e) {

			Activator.log(e, "Impossible to open the view " + viewId); //$NON-NLS-1$
		}

	}

	/**
	 * Returns true if the view has a secondary id; otherwise hides it, reopens
	 * it with a new secondary id and returns false.
	 */
	public static boolean avoidOpenViewWithoutSecondaryId(ITMView tmView) {
		final IViewSite site = tmView.getViewSite();
		String secondaryId = site.getSecondaryId();
		if (secondaryId == null) {

			// Deferred because hiding a view while it is being created is not possible; the
			// replacement opens after the current call finishes.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					site.getPage().hideView(tmView);
					// The reopened view gets a new secondary id and is not activated.
					ViewUtils.createViewWithSecondaryId(site.getId(), false);

				}
			});
			return false;
		}
		return true;
	}

}
