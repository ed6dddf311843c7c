/*
 * Push-button action that switches logging to a new file chosen in an SWT save dialog. run picks a
 * start folder and proposes a name made of a prefix, the port name, the current time and the
 * subclass's extension, then passes the chosen path to startLogging and remembers its folder in
 * lastPath for the next run. Subclasses supply the port, prefix, extension and logging call. The
 * action starts disabled, so other code has to enable it.
 */
package com.syroto.tm.ui.traces.actions;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.Activator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

public abstract class AbstractNewFileLogAction extends Action {

    private static SimpleDateFormat timestampDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

    private static final String LOG_TITLE = "Switch logging into a new file";

    // initialize lastPath with the Eclipse workspace path
    private String lastPath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();

    public AbstractNewFileLogAction() {
        super(LOG_TITLE, AS_PUSH_BUTTON);
        setImageDescriptor(Activator.getImageDescriptor("icons/new_log_file.gif"));
        setEnabled(false);
    }

    public void run() {
        FileDialog fileDialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);

        // lastPath is replaced before the dialog opens, so when the port has an associated project
        // the dialog always starts inside that project's folder.
        lastPath = getDefaultFilePath();
        fileDialog.setFilterPath(lastPath);

        fileDialog.setFileName(getDefaultFileName());

        String filePath = fileDialog.open();
        // A null path means the dialog was cancelled: nothing is logged, and lastPath keeps the
        // folder that was shown.
        if (filePath != null && filePath.length() > 0) {
            startLogging(filePath);
            lastPath = new File(filePath).getParent();
        }
    }

    protected abstract void startLogging(String filePath);

    private String getDefaultFileName() {
        // Example: prefix TRACES, port COM3 gives TRACES-COM3-20240101-120000.csv; the path
        // separator of a port name such as /dev/ttyS0 becomes '_'.
        String fileName = getDefaultFilePrefix() + "-" + getPort().getName().replace(File.separatorChar, '_');
        fileName += "-" + timestampDateFormat.format(new Date());
        fileName += "." + getFileExtension();
        return fileName;
    }

    /**
     * With an associated project, a lastPath under the project folder is kept, otherwise the
     * project folder is used: lastPath /ws/proj/logs with project /ws/proj stays /ws/proj/logs,
     * while /ws/other gives /ws/proj. Without a project, lastPath is returned as is, starting from
     * the workspace root.
     */
    private String getDefaultFilePath() {
        if (getPort().getAssociatedProject() != null) {
            String projectPath = getPort().getAssociatedProject().getLocation().toOSString();
            if (lastPath.startsWith(projectPath)) {
                return lastPath;
            } else {
                return projectPath;
            }
        } else {
            return lastPath;
        }
    }

    protected abstract String getFileExtension();

    protected abstract String getDefaultFilePrefix();

    protected abstract ComputerPort getPort();

}
