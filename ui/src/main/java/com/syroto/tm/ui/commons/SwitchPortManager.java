/*
 * Keeps a view's pull-down menu in step with the port list and switches the view between ports.
 * The constructor starts two listeners, one for checked-port changes from the device selection and
 * one for port list changes, and then builds the menu. The menu holds one SwitchPortAction per
 * port, sorted. switchPort finds the port's action by scanning the menu, marks it as current,
 * refreshes the checked icons and then tells the view. dispose has to be called to stop both
 * listeners.
 */
package com.syroto.tm.ui.commons;

import com.syroto.tm.model.listeners.PortListModificationListener;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.TargetManager;
import com.syroto.tm.model.util.ComputerPortComparator;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.actions.SwitchPortAction;
import com.syroto.tm.ui.commons.views.AbstractTMPageBookView;
import com.syroto.tm.ui.devices.DeviceSelectionChangeListener;
import com.syroto.tm.ui.devices.DeviceViewSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.resource.ImageDescriptor;

public class SwitchPortManager {
	private PortListModificationListener modelListener;
	private DeviceSelectionChangeListener masterDetailsListener;
	private AbstractTMPageBookView tmView;

	/**
	 * Null until the first switch. It is compared by equals to tell whether a switch really
	 * changes anything.
	 */
	private SwitchPortAction currentPortAction = null;

	/**
	 * @param tmView
	 */
	public SwitchPortManager(final AbstractTMPageBookView tmView) {
		this.tmView = tmView;

		// Manages checked port change comming from somewhere else following the
		// components MVC pattern
		masterDetailsListener = new DeviceSelectionChangeListener() {
			@Override
			public void selectionChanged(DeviceViewSelection selection) {
				SwitchPortManager.this.switchPort(selection.getCheckedPort(), true);

			}
		};
		masterDetailsListener.startListening();

		// Manages port list modification comming from the subscription
		modelListener = new PortListModificationListener() {

			public void portListModified() {
				SwitchPortManager.this.portListRefreshed();
			}

			public void portAdded(ComputerPort newPort) {
				SwitchPortManager.this.switchPort(newPort, true);
			}

			public void portsAdded(List<ComputerPort> newPorts) {
				// Of a batch of new ports, only the first is switched to.
				SwitchPortManager.this.switchPort(newPorts.get(0), true);
			}

		};
		modelListener.startListening();

		// Builds the menu right away, so actions exist before the first switchPort searches for
		// them.
		portListRefreshed();
	}

	/**
	 * Must be called when the port list in TM gets refreshed
	 */
	public void portListRefreshed() {

		// refresh the port list in the manu list
		IMenuManager manager = this.tmView.getViewSite().getActionBars().getMenuManager();
		// Removes every item in the view menu, not only port actions, before rebuilding it.
		manager.removeAll();
		List<ComputerPort> ports = new ArrayList<ComputerPort>(TargetManager.eINSTANCE.getComputerPorts().values());
		// Uses the same comparator as ComputerPortViewerComparator, so the menu order matches the
		// viewer order.
		Collections.sort(ports, new ComputerPortComparator());
		for (ComputerPort port : ports) {
			SwitchPortAction portAction = new SwitchPortAction(this, port);
			manager.add(portAction);
		}

	}

	/**
	 * Switches the view for the given port.
	 * 
	 * @param fromMasterSelection
	 *            says if this method is called from the master devices view.
	 */
	public void switchPort(ComputerPort port, boolean fromMasterSelection) {
		if (port != null) {
			SwitchPortAction newPortAction = getAction(port);
			// Choosing the port that is already current does nothing: no icon refresh and no view
			// switch.
			boolean actionChange = !newPortAction.equals(currentPortAction);
			if (actionChange) {
				this.currentPortAction = newPortAction;
				refreshPullDownMenuIcons();
				this.tmView.switchPort(port, fromMasterSelection);

			}

		}
	}

	public void dispose() {
		modelListener.stopListening();
		masterDetailsListener.stopListening();
	}

	/**
	 * Switch Port action handling
	 */

	/**
	 * Refresh the icon of the dropdown action
	 */
	public void refreshPullDownMenuIcons() {
		for (SwitchPortAction action : getActions()) {
			ImageDescriptor image = null;
			// Only the current action gets the checked icon; every other action is set to
			// unchecked.
			if (action.equals(currentPortAction)) {
				image = Activator.getImageDescriptor("icons/checked.gif");
			} else {
				image = Activator.getImageDescriptor("icons/unchecked.gif");
			}
			action.setImageDescriptor(image);
		}

		IMenuManager manager = this.tmView.getViewSite().getActionBars().getMenuManager();
		// Forces the menu to rebuild so the changed images appear.
		manager.updateAll(true);
	}

	private List<SwitchPortAction> getActions() {
		List<SwitchPortAction> result = new ArrayList<SwitchPortAction>();
		IMenuManager manager = this.tmView.getViewSite().getActionBars().getMenuManager();
		// Separators and other non-action items are skipped, as are actions of any other type.
		for (IContributionItem item : manager.getItems()) {
			if (item instanceof ActionContributionItem) {
				IAction action = ((ActionContributionItem) item).getAction();
				if (action instanceof SwitchPortAction) {
					result.add((SwitchPortAction) action);
				}
			}
		}
		return result;
	}

	private SwitchPortAction getAction(ComputerPort port) {
		for (SwitchPortAction action : getActions()) {
			// Returns the first action whose port is equal to the given one, or null if no menu
			// entry matches.
			if (action.getPort().equals(port)) {
				return action;
			}
		}
		return null;
	}

}
