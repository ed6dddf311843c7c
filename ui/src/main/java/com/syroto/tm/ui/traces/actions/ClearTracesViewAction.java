/*
 * Toolbar action that empties the traces page's log viewer.
 */
package com.syroto.tm.ui.traces.actions;

import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.traces.TracesPage;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;

public class ClearTracesViewAction extends AbstractTracesViewAction {

    public ClearTracesViewAction(TracesPage tracesViewPage) {
        super(tracesViewPage);
        setText("Clear Log Viewer");
        setToolTipText("Clear Log Viewer");
        setImageDescriptor(Activator.getImageDescriptor("icons/clear.gif"));
    }

    @Override
    public void run() {
        // Clearing happens in a scheduled UIJob named "Clear traces" rather than inline, so
        // clearTraces runs on the display thread when the job manager starts the job, after run
        // has returned.
        UIJob clearJob = new UIJob(Display.getDefault(), "Clear traces") {

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                getTracesViewPage().clearTraces();
                return Status.OK_STATUS;
            }
        };
        clearJob.schedule();
    }

}
