/*
 * Console view that displays only TMConsole instances and links itself to a port. When created
 * with a secondary id, it reads its saved port and pin state and displays that port's console
 * asynchronously. On dispose it saves the link if the workbench is closing and deletes it
 * otherwise. getCurrentPort reports the port of the console being shown.
 */
package com.syroto.tm.ui.console;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.commons.ViewToPortLinkManager;
import com.syroto.tm.ui.commons.ViewUtils;
import com.syroto.tm.ui.commons.views.ITMView;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.internal.console.ConsoleView;

public class TMConsoleView extends ConsoleView implements ITMView {
	public static final String ID = "com.syroto.tm.ui.views.console";

	@Override
	protected void createActions() {
		super.createActions();
	}

	@Override
	public void dispose() {
		// When the workbench is closing, we save port and pin state
		if (PlatformUI.getWorkbench().isClosing()) {
			ViewToPortLinkManager.savePortAndPin(this);
		} else {
			ViewToPortLinkManager.deletePortAndPin(this);
		}
		super.dispose();
	}

	@Override
	public ComputerPort getCurrentPort() {
		IConsole console = getConsole();
		// Gives null when no console is shown or when the shown console is not a TMConsole.
		if (console != null && console instanceof TMConsole) {
			return ((TMConsole)console).getPort();
		}
		return null;
	}

	@Override
	public void createPartControl(Composite parent) {
		// Avoid opening the view without a secondary id
		if (ViewUtils.avoidOpenViewWithoutSecondaryId(this)) {		
			// initialize the view
			super.createPartControl(parent);
			
			final ComputerPort initPort = ViewToPortLinkManager.getSavedPort(this);
			final boolean savedPin = ViewToPortLinkManager.getSavedPin(this);
			// The console is looked up before initPort is checked; if no port was saved, nothing
			// is displayed.
			final TMConsole console = TMConsoleManager.getInstance().getConsole(initPort);
			if (initPort != null) {
				Runnable run = new Runnable() {
					@Override
					public void run() {
						display(console);
						// Restore saved pin state
						setPinned(savedPin);																			
					}
				};
				// Deferred with asyncExec, so the console and pin state are applied after part
				// creation has finished.
				asyncExec(run);
			}
		}
	}	
	
	
	@Override
	public void display(IConsole console) {		
		// Other console types are ignored, so the view keeps whatever console it was already
		// showing.
		if (console instanceof TMConsole) {
			super.display(console);
		}
	}
}
