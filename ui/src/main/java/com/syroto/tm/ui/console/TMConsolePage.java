/*
 * Console page that shows the port's output viewer on top and a command row below it, made of a
 * text field, a send-mode button and a Send Command button. Commands typed there are passed to
 * TMConsole.sendCommand, together with the key that ended them and the current dev-mode flag. The
 * enabled state and colors of the command row follow the port's state through a StatusListener,
 * and follow color preferences through a property listener; both are registered in createControl
 * and removed in dispose. The toolbar offers preferences, clearing, logging and scroll lock, and
 * context help for the command text comes from a provider backed by an HtmlDocFinder.
 */
package com.syroto.tm.ui.console;

import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.listeners.StatusListener;
import com.syroto.tm.model.listeners.TMModelMetadata;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.console.help.HtmlDocFinder;
import com.syroto.tm.ui.console.help.TMConsoleContextProvider;
import com.syroto.tm.ui.preferences.TMPreferenceInitializer;

import java.util.List;

import org.eclipse.help.IContextProvider;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.actions.ClearOutputAction;
import org.eclipse.ui.internal.console.IOConsolePage;
import org.eclipse.ui.internal.console.ScrollLockAction;

@SuppressWarnings("restriction")
public class TMConsolePage extends IOConsolePage {

	/**
	 * Console shown by this page; it supplies the port, enabled state and command history, and
	 * receives every sent command.
	 */
	private final TMConsole tmConsole;
	private Composite rootComp;
	private Text commandText;
	private Button button;
	private StatusListener modelListenerToEnableWidget;
	private SendModeButton sendModeLabel;
	private IPropertyChangeListener preferencesListener;
	private HtmlDocFinder docFinder;
	private TMConsoleContextProvider contextProvider;
	/**
	 * Kept as a field so the overrides of the logging action can switch it on and off.
	 */
	private NewFileConsoleAction newFileAction;

	public TMConsolePage(TMConsole tmConsole, IConsoleView view) {
		super(tmConsole, view);
		this.tmConsole = tmConsole;
		// Makes the output area read-only, so the command text field is the only place where input
		// is entered.
		setReadOnly();
		docFinder = new HtmlDocFinder(tmConsole.getPort());
	}

	@Override
	public void createControl(Composite parent) {
		rootComp = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(rootComp);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
				.applyTo(rootComp);
		// The inherited viewer is created inside rootComp so it takes part in the grid layout; it
		// is then set to grab all spare space, which keeps the input row at the bottom.
		super.createControl(rootComp);

		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
				.applyTo(getViewer().getControl());

		Composite inputComp = new Composite(rootComp, SWT.BORDER);
		// Three columns: command text, send-mode button, Send Command button.
		GridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).applyTo(inputComp);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BOTTOM).grab(true, false)
				.applyTo(inputComp);
		commandText = new Text(inputComp, SWT.BORDER);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false)
				.applyTo(commandText);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(commandText, "");

		sendModeLabel = new SendModeButton(inputComp, tmConsole.getPort());

		button = new Button(inputComp, SWT.PUSH);
		button.setText("Send Command");
		GridDataFactory.fillDefaults().align(SWT.RIGHT, SWT.FILL).grab(false, false).applyTo(button);

		// Runs only after commandText, button and sendModeLabel exist, because refreshEnabled and
		// the listeners touch all three.
		refreshEnabled();
		registerModelListeners();
		registerWidgetListeners();

		registerPreferenceListener();
		getViewer().getTextWidget().setBackground(tmConsole.getBackground());

		// Activate default console
		TMConsoleManager.getInstance().openDefaultConsole();

		PlatformUI.getWorkbench().getHelpSystem().setHelp(rootComp, "com.syroto.tm.help.console");
	}

	@Override
	protected void configureToolBar(IToolBarManager toolBarManager) {
		ScrollLockAction scrollLockAction = new ScrollLockAction(getConsoleView());
		ClearOutputAction clearOutputAction = new ClearOutputAction(tmConsole);

		// Console preferences
		toolBarManager.add(new ShowConsolePreferencesAction());

		toolBarManager.add(new Separator("CLEAR_ACTIONS")); //$NON-NLS-1$
		toolBarManager.add(clearOutputAction);

		// Console logging
		toolBarManager.add(new Separator("LOGGING_ACTIONS")); //$NON-NLS-1$
		newFileAction = new NewFileConsoleAction(tmConsole);
		toolBarManager.add(newFileAction);
		// Starts disabled and is enabled only while logging is on.
		newFileAction.setEnabled(false);
		toolBarManager.add(new LogConsoleAction(tmConsole) {
			@Override
			protected boolean enableLogging(String filePath) {
				// The new-file action follows the result of the superclass call, so a failed
				// enable leaves it disabled.
				boolean enabled = super.enableLogging(filePath);
				newFileAction.setEnabled(enabled);
				return enabled;
			}

			@Override
			protected boolean disableLogging() {
				// Disabled before the superclass call, whatever that call returns.
				newFileAction.setEnabled(false);
				return super.disableLogging();
			}
		});

		toolBarManager.add(new Separator("SCROLLBAR_ACTIONS")); //$NON-NLS-1$
		toolBarManager.add(scrollLockAction);
	}

	private void registerPreferenceListener() {
		preferencesListener = new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// Only the three console color keys cause a recolor; other preference changes are
				// ignored.
				if (event.getProperty().equals("TMCONSOLE__DEV_COLOR")
						|| event.getProperty().equals("TMCONSOLE__PROD_COLOR")
						|| event.getProperty().equals(
								"TMCONSOLE__BACKGROUND_COLOR")) {
					refreshCommandTextColor();
				}
			}
		};
		Activator.getDefault().getPreferenceStore().addPropertyChangeListener(preferencesListener);

	}

	private void refreshCommandTextColor() {
		// When enabled, the foreground color comes from the dev or prod key, chosen by the send
		// mode, and the background comes from preferences; when disabled, only the background
		// changes to the system widget color, and the foreground keeps its last value.
		if (tmConsole.isEnabled()) {
			String foregroundColorPrefKey = null;
			if (sendModeLabel.isDevMode()) {
				foregroundColorPrefKey = "TMCONSOLE__DEV_COLOR";

			} else {
				foregroundColorPrefKey = "TMCONSOLE__PROD_COLOR";
			}
			commandText.setForeground(TMPreferenceInitializer.getColor(foregroundColorPrefKey));
			commandText
					.setBackground(TMPreferenceInitializer
							.getColor("TMCONSOLE__BACKGROUND_COLOR"));
		} else {
			commandText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		}
	}

	private void unregisterPreferencesListener() {
		Activator plugin = Activator.getDefault();
		// The null check covers the case where Activator.getDefault() returns no plugin; the
		// listener is then not removed.
		if (plugin != null) {
			plugin.getPreferenceStore().removePropertyChangeListener(preferencesListener);
		}

	}

	private void registerModelListeners() {
		// Enable widget
		this.modelListenerToEnableWidget = new StatusListener(tmConsole.getPort()) {
			@Override
			public void statusChanged(ComputerPort port) {
				refreshEnabled();
			}

			@Override
			public MonitoredFeatures getMonitoredFeatures() {
				return TMModelMetadata.PORT__STATE;
			}
		};
		modelListenerToEnableWidget.startListening();
	}

	private void registerWidgetListeners() {
		sendModeLabel.addChangeModeListener(new SendModeButton.ChangeModeListener() {

			@Override
			public void modeChanged(boolean isDevMode) {
				// Switching between dev and prod mode changes which foreground color key applies.
				refreshCommandTextColor();

			}
		});
		// Typing in the output area goes to the command text
		getViewer().getControl().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Ctrl shortcuts stay with the output area, so copying from it still works, and so
				// do keys that type no character (arrows, paging, Home/End, Shift); other keys go
				// to the command line.
				if (tmConsole.isEnabled() && (e.stateMask != SWT.CTRL) && (e.character != 0)) {
					commandText.setFocus();
					// Focus moves first so that the following keystrokes go straight into the
					// command text. The typed character replaces any selection there.
					replaceSelectionOrInsertInText(String.valueOf(e.character));
				}
			}
		});
		// Sending command with button
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// case when we send a command by mouse, a carriage return is
				// sent at the end of the command
				sendCommand(commandText.getText(), SWT.CR);
				// The field is cleared after each send, so the next command starts empty.
				commandText.setText("");
			}
		});
		commandText.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event event) {
				// Default handling of Ctrl+Z in the field is cancelled; the keyReleased handler
				// below treats that key as a send instead.
				if (event.keyCode == 'z' && event.stateMask == SWT.CTRL) {
					event.doit = false;
				}
			}
		});
		// Sending command with "enter" key
		commandText.addKeyListener(new KeyAdapter() {
			// Cursor into the console's command history, used only by this listener; it starts at
			// 0 and is reset to the history size after each send.
			private int index = 0;

			@Override
			public void keyReleased(KeyEvent e) {
				boolean ctrlPressed = e.stateMask == SWT.CTRL;
				if (ctrlPressed) {
					// These are the key codes of a, v, c and x; they are handled only when Ctrl is
					// the sole modifier.
					if (e.keyCode == 97) {
						commandText.selectAll();
					} else if (e.keyCode == 118) {
						commandText.paste();
					} else if (e.keyCode == 99) {
						commandText.copy();
					} else if (e.keyCode == 120) {
						commandText.cut();
					}
				}
				List<String> cmdHistory = tmConsole.getCmdHistory();
				// Enter, Esc and Ctrl+Z each send the current text, and the released key's
				// character is passed on as the terminator.
				if ((e.character == '\r') || (e.keyCode == SWT.ESC)
						|| ((e.keyCode == 'z') && ctrlPressed)) {
					sendCommand(commandText.getText(), e.character);
					commandText.setText("");
					// The size is read after sendCommand returns. Example: with 3 entries, index
					// becomes 3, Up shows entry 2, and Down from 3 tries 4, fails and returns to
					// 3.
					index = cmdHistory.size();
				}
				if (e.keyCode == SWT.ARROW_DOWN) {
					index++;
					try {
						commandText.setText(cmdHistory.get(index));
						// Puts the caret at the start of the recalled command.
						commandText.setSelection(0);
					} catch (IndexOutOfBoundsException e1) {
						// A failed lookup undoes the step, so repeated Down presses at the end
						// leave index where it was.
						index--;
					}
				}
				if (e.keyCode == SWT.ARROW_UP) {
					index--;
					try {
						commandText.setText(cmdHistory.get(index));
						commandText.setSelection(0);
					} catch (IndexOutOfBoundsException e1) {
						// Likewise, Up from 0 tries -1, fails and returns to 0.
						index++;
					}
				}
			}
		});
		// Refresh context help while typing
		commandText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Help is refreshed only while the standard help view is visible; the context
				// comes from this page's own getAdapter provider.
				IViewPart helpView = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
						.getActivePage().findView("org.eclipse.help.ui.HelpView");
				if (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.isPartVisible(helpView)) {
					IContextProvider contextProvider = (IContextProvider) getAdapter(IContextProvider.class);
					PlatformUI
							.getWorkbench()
							.getHelpSystem()
							.displayHelp(
									contextProvider.getContext(TMConsolePage.this.commandText));
					// Focus is returned to the command text so typing can continue.
					commandText.setFocus();
				}
			}
		});

	}

	private void replaceSelectionOrInsertInText(String textData) {
		String text = commandText.getText();
		Point selection = commandText.getSelection();

		// Replaces the selected range with the new text and puts the caret after it; for example,
		// "abc" with selection (1,2) and "x" becomes "axc" with the caret at 2.
		text = text.substring(0, selection.x) + textData + text.substring(selection.y);
		commandText.setText(text);
		commandText.setSelection(selection.x + textData.length());
	}

	@Override
	public Control getControl() {
		// Returns the composite holding both the viewer and the input row, so the view manages the
		// whole page and not just the viewer.
		return rootComp;
	}

	public void refreshEnabled() {
		boolean enabled = tmConsole.isEnabled();
		// The text field, the button and the mode toggle are enabled or disabled together, then
		// the text is recolored for the new state.
		commandText.setEnabled(enabled);
		button.setEnabled(enabled);
		sendModeLabel.setEnabled(enabled);
		refreshCommandTextColor();
	}

	@Override
	public void setFocus() {
		// setFocus may arrive before createControl has built the field, or after it has been
		// disposed; in those cases nothing happens.
		if (commandText == null || commandText.isDisposed()) {
			// command text not created yet
		} else {
			commandText.setFocus();
		}
	}

	@Override
	public void dispose() {
		// Listeners are detached and the doc finder is released before the superclass tears down
		// the viewer.
		this.modelListenerToEnableWidget.stopListening();

		// Unregister preferences listener
		unregisterPreferencesListener();

		// Release doc finder
		docFinder.dispose();

		super.dispose();
	}

	private void sendCommand(String cmd, char lastChar) {
		// Dev mode is read from the button at the moment of sending, not when the text was typed.
		tmConsole.sendCommand(cmd, lastChar, sendModeLabel.isDevMode());
	}
	
	
	@Override
	public Object getAdapter(Class required) {
		// The context provider is built lazily on the first request, around docFinder, and reused
		// afterwards; any other adapter type is answered by the superclass.
		if (IContextProvider.class.equals(required)) {
			if (contextProvider == null) {
				contextProvider = new TMConsoleContextProvider(docFinder);
			}
			return contextProvider;
		}
		return super.getAdapter(required);
	}

}
