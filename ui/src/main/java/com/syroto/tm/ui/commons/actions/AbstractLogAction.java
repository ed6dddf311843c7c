package com.syroto.tm.ui.commons.actions;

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

/**
 * Action to enable logging to a file associated to current port.
 * 
 */
public abstract class AbstractLogAction extends Action {

	/**
	 * The pattern yields compact sortable stamps such as 20240131-093005 for the default file
	 * name; SimpleDateFormat is not thread-safe, so calls must stay on one thread.
	 */
	private SimpleDateFormat timestampDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");//$NON-NLS-1$

	/**
	 * Starts at the workspace root so the first save dialog has a folder even before any port
	 * project is known.
	 */
	private String lastPath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();

	private String startTitle = null;
	private String stopTitle = null;

	/**
	 * Constructor
	 * @param startTitle Text of action when button is pushed for start
	 * @param stopTitle Text of action when button is pushed for stop
	 */
	public AbstractLogAction(String startTitle, String stopTitle) {
		// Check-box style makes isChecked() the logging on/off state that run() and
		// refreshActionName() read.
		super("", AS_CHECK_BOX);	//$NON-NLS-1$
		setImageDescriptor(Activator.getImageDescriptor("icons/save_log.gif"));	//$NON-NLS-1$
		this.startTitle = startTitle;
		this.stopTitle = stopTitle;
		// Sets the start title at once, since a new action is unchecked.
		refreshActionName();
	}

	protected String getTimeStamp() {
		return timestampDateFormat.format(new Date());
	}

	@Override
	public void run() {
		if (isChecked()) {
			FileDialog fileDialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
			// Recomputed on each start so the dialog opens inside the current port's project when
			// the last folder lies outside it.
			lastPath = getDefaultFilePath();
			fileDialog.setFilterPath(lastPath);
			fileDialog.setFileName(getDefaultFileName());
			fileDialog.setText(startTitle);
			
			String filePath = fileDialog.open();
			boolean succeeded = false;
			// A cancelled dialog returns null, and an empty path is treated the same way: logging
			// is not started.
			if (filePath != null && filePath.length() > 0) {
				succeeded = enableLogging(filePath);
			}

			if (succeeded) {
				// Remembers the chosen folder only on success, so a failed attempt does not move
				// the next default.
				lastPath = new File(filePath).getParent();
			}
			else {
				// Uncheck the Action
				setChecked(false);
			}
		} else {
			// Stop logging
			boolean succeeded = disableLogging();
			// The toggle has already flipped to unchecked before run(); a failed stop puts it back
			// so the check still shows logging is active.
			if (!succeeded) {
				// if we did not succeed to stop logging, we will leave the button checked
				setChecked(true);
			}
		}
		// Runs after any rollback so the label matches the final checked state.
		refreshActionName();
	}

	private String getDefaultFileName() {
		// Example: prefix "trace", extension "log" gives "trace-20240131-093005.log". A port name
		// holding the path separator (/dev/ttyS0) would name a folder: the separator becomes '_'.
		return new StringBuilder(String.valueOf(getDefaultPrefix()).replace(File.separatorChar, '_')).append('-').append(getTimeStamp()).append('.').append(getDefaultExtension()).toString();
	}

	private void refreshActionName() {
		String title = isChecked() ? stopTitle : startTitle;

		setText(title);
		setToolTipText(title);
		setDescription(title);
	}

	protected abstract String getDefaultPrefix();

	protected abstract String getDefaultExtension();

	/**
	 * Enable the log to the file
	 * @param filePath path of the log file
	 * @return true is log is started correctly
	 */
	protected abstract boolean enableLogging(String filePath);

	/**
	 * Disable the log to the file
	 * @return true is log is stopped correctly
	 */
	protected abstract boolean disableLogging();

	/**
	 * @return the last used path if it lies inside the port's project, otherwise the project path;
	 *         the last used path when the port has no project
	 */
	private String getDefaultFilePath() {
		if (getPort().getAssociatedProject() != null) {
			String projectPath = getPort().getAssociatedProject().getLocation().toOSString();
			// Plain string prefix test, so a sibling folder whose name begins with the project
			// path also counts as inside.
			if (lastPath.startsWith(projectPath)) {
				return lastPath;
			}
			else {
				return projectPath;
			}
		} else {
			return lastPath;
		}
	}

	/**
	 * @return The current Port associated to this log
	 */
	protected abstract ComputerPort getPort();
}
