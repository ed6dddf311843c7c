/*
 * Action that asks the user for a dwl file and, once one is chosen, schedules a background
 * DownloadJob that sends it to the port supplied by the base class's getPort().
 */
package com.syroto.tm.ui.download;

import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.listeners.TMModelMetadata;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.actions.AbstractSelectedPortStatusAction;
import com.syroto.tm.ui.commons.dialog.ChooseFileDialog;

import java.io.File;

public class DownloadAction extends AbstractSelectedPortStatusAction {

	public DownloadAction() {
		super();
		setId("com.syroto.tm.ui.action.download");
		setText("Download");
		setToolTipText("Download a dwl file");
		setImageDescriptor(Activator.getImageDescriptor("icons/download.gif"));
	}
	public void run() {
		File dwlFile = ChooseFileDialog.openDialog("dwl");
		if (dwlFile != null)
		{
			// The job is scheduled rather than run, so the transfer does not block the calling UI
			// thread.
			DownloadJob dwlJob = new DownloadJob(dwlFile, getPort());
			dwlJob.schedule();
		}
	}

	public MonitoredFeatures getMonitoredFeatures() {
		return TMModelMetadata.PORT__STATE_ERROR__TARGET_WARNING;
	}
}
