/*
 * Builds four actions for serial ports (refresh the port list, open, close, edit settings) and
 * adds the same instances to the view menu, the toolbar and the context menu. Open, close and
 * settings act on whatever port DeviceSelectionUtil reports as selected when they run. Their
 * enablement is recomputed by refreshActionState, which runs once at the end of the constructor
 * and again whenever the selection changes or the selected port's state changes. The constructor
 * registers both listeners, and only dispose removes them, so dispose must be called when the
 * group is discarded.
 */
package com.syroto.tm.ui.devices.actions;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.targetmanagement.TargetManager;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.devices.DeviceSelectionChangeListener;
import com.syroto.tm.ui.devices.DeviceSelectionUtil;
import com.syroto.tm.ui.devices.DeviceViewSelection;
import com.syroto.tm.ui.devices.dialogs.SerialPortSettingsDialog;
import com.syroto.tm.ui.devices.dialogs.SerialPortSettingsManager;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionGroup;

public class OpenClosePortActionGroup extends ActionGroup
{

	/**
	 * The anonymous run refers to the field itself; this works because run can only execute after
	 * the initializer has assigned it.
	 */
	private Action refreshPortListAction = new Action()
	{
		@Override
		public void run()
		{
			// The action is greyed out only while requestRefresh runs on this thread and is
			// re-enabled as soon as the call returns.
			refreshPortListAction.setEnabled(false);
			TargetManager.eINSTANCE.requestRefresh();
			refreshPortListAction.setEnabled(true);
		}
	};

	private Action openPortAction, closePortAction, serialSettingsAction;

	public OpenClosePortActionGroup()
	{
		refreshPortListAction.setText("Refresh available ports");
		refreshPortListAction.setToolTipText("Refresh the available serial ports");
		refreshPortListAction.setImageDescriptor(Activator.getImageDescriptor("icons/refresh.gif"));

		serialSettingsAction = new Action()
		{
			@Override
			public void run()
			{
				// Enablement limits this to a CLOSED selected port, but the null check still
				// covers a selection that has been cleared since then.
				ComputerPort selectedPort = DeviceSelectionUtil.getSelectedPort();
				if  ( selectedPort != null )
				{
					SerialPortSettingsDialog dialog = new SerialPortSettingsDialog(Display.getDefault().getActiveShell(), selectedPort);
					dialog.open();
				}
			}
		};
		serialSettingsAction.setText("Serial port settings");
		serialSettingsAction.setToolTipText("Change serial port settings");
		serialSettingsAction.setImageDescriptor(Activator.getImageDescriptor("icons/configure.png"));

		openPortAction = new Action()
		{
			@Override
			public void run()
			{
				ComputerPort port = DeviceSelectionUtil.getSelectedPort();
				if  ( port != null )
				{
					try
					{
						// The settings held by SerialPortSettingsManager for this port are copied
						// onto the port before open(), so the port opens with those values.
						port.setBaudrate(SerialPortSettingsManager.getBaudrate(port));
						port.setDatabit(SerialPortSettingsManager.getDatabit(port));
						port.setFlowControl(SerialPortSettingsManager.getFlowcontrol(port));
						port.setParity(SerialPortSettingsManager.getParity(port));
						port.setStopbit(SerialPortSettingsManager.getStopbit(port));

						port.open();
					}
					catch ( Exception e )
					{
						// Any exception from the setters or from open() is logged and also shown
						// in an error dialog.
						String error = "Impossible to open port";
						IStatus status = new Status(IStatus.ERROR, "com.syroto.tm.ui", error, e);
						Activator.log(status);
						ErrorDialog.openError(Display.getDefault().getActiveShell(), error, e.getLocalizedMessage(), status);
					}
				}
			}
		};
		openPortAction.setText("Open port");
		openPortAction.setToolTipText("Open the selected port");
		openPortAction.setImageDescriptor(Activator.getImageDescriptor("icons/connect.png"));

		closePortAction = new Action()
		{
			@Override
			public void run()
			{
				ComputerPort port = DeviceSelectionUtil.getSelectedPort();
				if  ( port != null )
				{
					try
					{
						port.close();
					}
					catch ( Exception e )
					{
						String error = "Impossible to close port";
						IStatus status = new Status(IStatus.ERROR, "com.syroto.tm.ui", error, e);
						Activator.log(status);
						ErrorDialog.openError(Display.getDefault().getActiveShell(), error, e.getLocalizedMessage(), status);
					}
				}
			}
		};
		closePortAction.setText("Close port");
		closePortAction.setToolTipText("Close selected port");
		closePortAction.setImageDescriptor(Activator.getImageDescriptor("icons/disconnect.png"));

		selectedPortListener = new DeviceSelectionChangeListener()
		{
			@Override
			public void selectionChanged(DeviceViewSelection selection)
			{
				refreshActionState();
			}
		};
		// Paired with stopListening in dispose.
		selectedPortListener.startListening();

		// Refresh the actions when the state of the selected port changes
		modelListener = new EContentAdapter()
		{
			@Override
			public void notifyChanged(Notification msg)
			{
				// The EContentAdapter super call keeps the adapter attached to contained objects
				// as they are added or removed, so state changes on ports deep in the model still
				// reach this method.
				super.notifyChanged(msg);
				// Ignores touch notifications, where the value did not change, any feature other
				// than the port state, and ports other than the selected one; for example, a
				// second port opening does not trigger a refresh.
				if  ( !msg.isTouch() && TargetmanagementPackage.Literals.COMPUTER_PORT__STATE.equals(msg.getFeature())
					&& msg.getNotifier().equals(DeviceSelectionUtil.getSelectedPort()))
				{
					refreshActionState();
				}
			}
		};
		// The adapter is added to the shared TargetManager instance and is removed again in
		// dispose.
		TargetManager.eINSTANCE.eAdapters().add(modelListener);

		// Sets the initial enablement for the selection that exists at construction time.
		refreshActionState();
	}

	/**
	 * With a CLOSED port, open and settings are enabled; with an OPENED port, only close is
	 * enabled. Any other state, or no selected port, disables all three. The refresh action is
	 * never changed here.
	 */
	private void refreshActionState()
	{
		ComputerPort selectedPort = DeviceSelectionUtil.getSelectedPort();
		if  ( selectedPort != null )
		{
			openPortAction.setEnabled(PortState.CLOSED.equals(selectedPort.getState()));
			closePortAction.setEnabled(PortState.OPENED.equals(selectedPort.getState()));
			serialSettingsAction.setEnabled(PortState.CLOSED.equals(selectedPort.getState()));
		}
		else
		{
			openPortAction.setEnabled(false);
			closePortAction.setEnabled(false);
			serialSettingsAction.setEnabled(false);
		}
	}

	/**
	 * Both listeners are assigned in the constructor and are used again only in dispose.
	 */
	private DeviceSelectionChangeListener selectedPortListener;
	private EContentAdapter modelListener;

	@Override
	public void dispose()
	{
		selectedPortListener.stopListening();
		TargetManager.eINSTANCE.eAdapters().remove(modelListener);
	}

	@Override
	public void fillActionBars(IActionBars bars)
	{
		// The same action objects appear in the menu and the toolbar, so enabling or disabling one
		// updates both.
		fillMenu(bars.getMenuManager());
		fillMenu(bars.getToolBarManager());
	}

	@Override
	public void fillContextMenu(IMenuManager menu)
	{
		fillMenu(menu);
	}

	/**
	 * The order of the add calls sets the order of the entries in each contribution manager.
	 */
	private void fillMenu(IContributionManager manager)
	{
		manager.add(refreshPortListAction);
		manager.add(openPortAction);
		manager.add(closePortAction);
		manager.add(serialSettingsAction);
	}

}
