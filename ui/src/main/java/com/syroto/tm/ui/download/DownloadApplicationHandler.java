/*
 * Command handler that downloads the application selected in a tree menu to a port the user picks.
 * If the port is already open, the compatibility check and download run at once. Otherwise a
 * port-state listener is registered, the port is opened, and the check runs when the state reaches
 * OPENED. The check asks SPMHelper for the application binary that matches the target's CPU type,
 * firmware and RAM size, then either schedules a DownloadJob with its dwl file or shows an error
 * dialog.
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
import com.wavecom.spm.model.wpkg.Application;
import com.wavecom.spm.model.wpkg.ApplicationBinary;
import com.wavecom.spm.model.wpkg.util.SPMHelper;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.handlers.HandlerUtil;

public class DownloadApplicationHandler extends AbstractHandler implements IHandler {
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The casts assume the menu was raised on a tree whose first selected element is an
		// Application; any other selection type throws a ClassCastException here.
		TreeSelection selection = (TreeSelection) HandlerUtil.getActiveMenuSelection(event);
		final Application app = (Application) selection.getFirstElement();

		final ComputerPort computerPort = ChoosePortDialog.openDialog();
		if (computerPort != null)
		{
			if (PortState.OPENED.equals(computerPort.getState()))
			{
				checkAndDownload(computerPort, app);
			}
			else
			{
				try 
				{
					StatusListener portStateListener = new StatusListener(computerPort) {
						@Override
						public void statusChanged(ComputerPort port) {
							// The listener removes itself after the first OPENED or CLOSING
							// notification, so at most one download starts through it, and a later
							// reopen of the port triggers nothing.
							if (PortState.OPENED.equals(port.getState()))
							{
								checkAndDownload(port, app);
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
					// Listening starts before open() so that a state change raised by the open
					// call itself is not missed.
					portStateListener.startListening();
					computerPort.open();
				}
				catch (Exception e)
				{
					// Only the failure to open is logged; a failed open passes through CLOSING, which
					// has stopped the listener.
					Activator.logWarning(e, "Error when opening the serial port" + computerPort.getName()); //$NON-NLS-1$
				}
			}				
		}
		return null;
	}
	
	private void checkAndDownload(ComputerPort computerPort, Application app)
	{
		// Without a target its module type is unknown, as in the firmware handler.
		Target target = computerPort.getTarget();
		if (target == null)
		{
			MessageDialog.openError(Display.getDefault().getActiveShell(), "Module detection error", "Impossible to detect connected module type."); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		// A null result means no binary of this application fits the combination of CPU type,
		// firmware and RAM size.
		ApplicationBinary binary = SPMHelper.getTargetAndFWCompliantAppBinary(app, target.getWCPUType(), target.getUsedFirmware(), target.getTotalRamSize());
		if (binary != null)
		{
			IPath path = binary.getDwlFile().getAbsolutePath();
			File applicationToDownload = path.toFile();
			DownloadJob dwlJob = new DownloadJob(applicationToDownload, computerPort);
			dwlJob.schedule();
		}
		else
		{
			MessageDialog.openError(Display.getDefault().getActiveShell(), "Incompatible target", "This application cannot be downloaded on the selected target."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
