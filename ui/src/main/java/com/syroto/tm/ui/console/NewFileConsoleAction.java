/*
 * Points a TMConsole's logging at a new .txt file with the CONSOLE prefix, without copying the
 * content already in the console.
 */
package com.syroto.tm.ui.console;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.traces.actions.AbstractNewFileLogAction;

public class NewFileConsoleAction extends AbstractNewFileLogAction {

	private TMConsole consolePage;

	public NewFileConsoleAction(TMConsole consolePage) {
		this.consolePage = consolePage;
	}

	@Override
	protected void startLogging(String filePath) {
		// Passing false means only messages that arrive from now on are written.
		this.consolePage.setFileLogging(filePath, false);
	}

	@Override
	protected ComputerPort getPort() {
		return this.consolePage.getPort();
	}

	@Override
	protected String getFileExtension() {
		return "txt";
	}

	@Override
	protected String getDefaultFilePrefix() {
		return "CONSOLE";
	}
}
