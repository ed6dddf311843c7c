/*
 * Clears the values on the memory page the action was built with. The work runs as a UIJob, so run
 * only schedules it and returns at once, and clearValues then runs later on the UI thread.
 */
package com.syroto.tm.ui.memory.actions;

import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.memory.AbstractMemoryPage;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;

/**
 * Class ClearMemoryViewAction : Clears the values shown in the memory view  
 */
public class ClearMemoryViewAction extends AbstractMemoryViewAction {

	/**
	 * Text, tooltip and icon are set here because the one-argument base constructor gives an empty
	 * text.
	 */
	public ClearMemoryViewAction(AbstractMemoryPage memoryViewPage) {
		super(memoryViewPage);
		setText("Clear");
		setToolTipText("Clear the history");
        setImageDescriptor(Activator.getImageDescriptor("icons/clear.gif"));
	}

	public void run() {
        UIJob clearJob = new UIJob(Display.getDefault(), "Clear memory values") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				getMemoryViewPage().clearValues();
				return Status.OK_STATUS;
			}
		};
		clearJob.schedule();
	}
	
}
