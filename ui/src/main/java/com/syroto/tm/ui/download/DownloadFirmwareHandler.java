/*
 * Command handler that downloads the firmware selected in a tree menu to a port the user picks,
 * opening the port first when needed. Port handling mirrors the application handler: an open port
 * is checked at once, otherwise a self-removing state listener waits for OPENED. The check looks
 * up the firmware's configuration for the target's CPU type. A single update binary is scheduled
 * directly as a DownloadJob, other counts are offered in a single-choice list dialog, and a
 * missing target or configuration ends in an error dialog.
 */
package com.syroto.tm.ui.download;

import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.listeners.StatusListener;
import com.syroto.tm.model.listeners.TMModelMetadata;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.dialog.ChoosePortDialog;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.WcpuUpdate;
import com.wavecom.spm.model.wpkg.WirelessCPUConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.handlers.HandlerUtil;

public class DownloadFirmwareHandler extends AbstractHandler implements IHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		TreeSelection selection = (TreeSelection) HandlerUtil.getActiveMenuSelection(event);
		final Firmware fw = (Firmware) selection.getFirstElement();

		final ComputerPort computerPort = ChoosePortDialog.openDialog();
		if (computerPort != null)
		{
			// An already-open port skips the listener and goes straight to the check on the
			// calling thread.
			if (PortState.OPENED.equals(computerPort.getState()))
			{
				checkAndDownload(computerPort, fw);
			}
			else
			{
				try 
				{
					StatusListener portStateListener = new StatusListener(computerPort) {
						@Override
						public void statusChanged(ComputerPort port) {
							// Removing the listener on OPENED or CLOSING keeps a later reopen of
							// the same port from starting another download.
							if (PortState.OPENED.equals(port.getState()))
							{
								checkAndDownload(port, fw);
								stopListening();
							}
							else if (PortState.CLOSING.equals(port.getState()))
							{
								stopListening();
							}
						}

						@Override
						public MonitoredFeatures getMonitoredFeatures() {
							return TMModelMetadata.PORT__STATE;
						}
					};
					// The listener is registered before open() so that a state change caused by
					// the open call itself is caught.
					portStateListener.startListening();
					computerPort.open();
				}
				catch (Exception e)
				{
					Activator.logWarning(e, "Error when opening the serial port" + computerPort.getName()); //$NON-NLS-1$
				}
			}
		}
		return null;
	}
	
	private void checkAndDownload(ComputerPort computerPort, Firmware fw) {
		Target target = computerPort.getTarget();
		// wcpu stays null when no target is detected, which routes the flow to the detection-error
		// branch at the end.
		WirelessCPUConfig wcpu = null;
		if (target != null)
		{
			wcpu = fw.getWCPUConfig(target.getWCPUType());
		}
		if (wcpu != null)
		{	
			EList<WcpuUpdate> updates = wcpu.getUpdates();
			// A null update list ends the method silently, with no dialog and no job.
			if (updates != null)
			{
				// Any update count other than one, zero included, goes through the chooser, where
				// each WcpuUpdate becomes a FirmwareUpdateInfo pairing its location with its
				// resolved dwl file.
				if (updates.size() != 1)
				{
					List<FirmwareUpdateInfo> firmwareUpdateInfoList = new ArrayList<FirmwareUpdateInfo>();
					for (WcpuUpdate wcpuUpdate : updates) {
						firmwareUpdateInfoList.add(new FirmwareUpdateInfo(fw, wcpuUpdate.getLocation(), wcpuUpdate.getBinary().getAbsolutePath().toFile()));
					}
					ElementListSelectionDialog dwlFilesDialog = new ElementListSelectionDialog(Display.getDefault().getActiveShell(), new FirmwareUpdateInfoLabelProvider());
					dwlFilesDialog.setElements(firmwareUpdateInfoList.toArray());
					// With single selection, getFirstResult returns the one chosen item when the
					// dialog ends with OK; cancel schedules nothing.
					dwlFilesDialog.setMultipleSelection(false);
					dwlFilesDialog.setMessage("Choose your firmware version"); //$NON-NLS-1$
					int result = dwlFilesDialog.open();
					if (result == Window.OK)
					{
						FirmwareUpdateInfo selectedFwInfo = (FirmwareUpdateInfo) dwlFilesDialog.getFirstResult();
						DownloadJob dwlJob = new DownloadJob(selectedFwInfo.dwlFile, computerPort);
						dwlJob.schedule();
					}
				}
				else
				{
					// With exactly one update, its binary is downloaded without asking the user.
					File applicationToDownload = updates.iterator().next().getBinary().getAbsolutePath().toFile();
					DownloadJob dwlJob = new DownloadJob(applicationToDownload, computerPort);
					dwlJob.schedule();
				}
			}
		}
		else if (target != null)
		{
			//firmware not compatible with current module
			String message = String.format("Selected Firmware (%s) is not compatible with embedded module connected on %s (%s).", fw.getIdentifier().getVersion().toString(), computerPort.getName(), target.getWCPUType()); //$NON-NLS-1$
			// The message shows the firmware version, the port name and the detected CPU type.
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Incompatible module", message); //$NON-NLS-1$
		}
		else
		{
			//firmware not downloadable: module type not detected
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Module detection error", "Impossible to detect connected module type.\rAutomatic Firmware file selection is not possible."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	private class FirmwareUpdateInfoLabelProvider extends LabelProvider{
		/**
		 * Each choice is rendered as the version followed by the bracketed update location, so
		 * version V with location L shows as "V[L]"; other elements fall back to the default
		 * label.
		 */
		public String getText(Object element) {
			String result = null;
			if (element instanceof FirmwareUpdateInfo)
			{
				FirmwareUpdateInfo fwInfo = (FirmwareUpdateInfo) element;
				StringBuffer sb = new StringBuffer(fwInfo.fw.getIdentifier().getVersion().toString());
				sb.append("["); //$NON-NLS-1$
				sb.append(fwInfo.updateLocation);
				sb.append("]"); //$NON-NLS-1$
				result = sb.toString();
			}
			else
			{
				result = super.getText(element);
			}
			return result;
		}
	}
	
	/**
	 * Element type of the chooser: the label provider reads fw and updateLocation, and the handler
	 * reads dwlFile after selection.
	 */
	private class FirmwareUpdateInfo {
		private Firmware fw;
		private String updateLocation;
		private File dwlFile;

		public FirmwareUpdateInfo(Firmware fw, String updateLocation, File dwlFile) {
			this.fw = fw;
			this.updateLocation = updateLocation;
			this.dwlFile = dwlFile;
		}
	}
}
