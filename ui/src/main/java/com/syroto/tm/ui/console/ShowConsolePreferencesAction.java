package com.syroto.tm.ui.console;

import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.preferences.TMConsolePreferencePage;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Console toolbar action opening the preferences dialog on the TM console page alone.
 */
public class ShowConsolePreferencesAction extends Action {

	/**
	 * Constructor of the action, shown as a button of the console toolbar
	 */
	public ShowConsolePreferencesAction() {
		// The icon path is relative to the plug-in.
		super("Preferences...", Activator.getImageDescriptor("icons/configure.png"));
		setToolTipText("Console preferences");
	}

	/**
	 * Opens the dialog and returns when it is closed.
	 */
	@Override
	public void run() {
		// The filter holds only the console page id, so the dialog lists no other page.
		PreferencesUtil.createPreferenceDialogOn(Display.getDefault().getActiveShell(), TMConsolePreferencePage.ID,
				new String[] { TMConsolePreferencePage.ID }, null).open();
	}
}
