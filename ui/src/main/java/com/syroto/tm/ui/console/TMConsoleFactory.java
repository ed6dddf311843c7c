/*
 * Opens the TM console view, with a secondary id, when a new console is requested through this
 * factory.
 */
package com.syroto.tm.ui.console;

import com.syroto.tm.ui.commons.ViewUtils;

import org.eclipse.ui.console.IConsoleFactory;

public class TMConsoleFactory implements IConsoleFactory {

	/**
	 * 
	 * @see org.eclipse.ui.console.IConsoleFactory#openConsole()
	 */
	public void openConsole() {
		ViewUtils.createViewWithSecondaryId("com.syroto.tm.ui.views.console", true);
	}
}
