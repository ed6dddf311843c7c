/*
 * Connects the generic start/stop log action to a TMConsole. Enabling first copies the console's
 * current content into the chosen file and then keeps appending to it; disabling closes the file.
 * Default file names are built from the port name.
 */
package com.syroto.tm.ui.console;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.commons.actions.AbstractLogAction;

/**
 * Action used to start or stop file logging into TM console
 */
public class LogConsoleAction extends AbstractLogAction {

	private static final String START_LOG_TITLE = "Save console content and activate continuous file logging";
	private static final String STOP_LOG_TITLE = "Stop continuous file logging";

	private TMConsole tmConsole = null;

	public LogConsoleAction(TMConsole tmConsole) {
		super(START_LOG_TITLE, STOP_LOG_TITLE);
		this.tmConsole = tmConsole;
	}

	@Override
	protected boolean disableLogging() {
		// setFileLogging with a null path closes any open log file and returns false, so this
		// returns true.
		return !this.tmConsole.setFileLogging(null, false);
	}

	@Override
	protected boolean enableLogging(String filePath) {
		return this.tmConsole.setFileLogging(filePath, true);
	}

	@Override
	protected String getDefaultPrefix() {
		// For a port named COM3 this gives the prefix CONSOLE-COM3.
		return new StringBuilder("CONSOLE-").append(this.tmConsole.getPort().getName()).toString();
	}

	@Override
	protected String getDefaultExtension() {
		return "txt";
	}

	@Override
	protected ComputerPort getPort() {
		return this.tmConsole.getPort();
	}
}
