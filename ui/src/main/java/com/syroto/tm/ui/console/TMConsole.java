/*
 * Eclipse I/O console bound to one ComputerPort. AT (hapc) text and raw bytes from the port go to
 * separate bold streams, commands the user sends can be echoed locally, and port open and close
 * banners are written in italics. Colors, echo flags, width and buffer size come from the plugin
 * preference store and are reapplied when the matching preference changes. While a log file is
 * set, each non-empty message passed to injectMessageIntoConsole and each echoed command is also
 * appended to it as ASCII. dispose detaches the model, port and preference listeners and closes
 * the streams.
 */
package com.syroto.tm.ui.console;

import com.syroto.tm.core.services.at.IAtListener;
import com.syroto.tm.core.services.raw.IRawListener;
import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.listeners.StatusListener;
import com.syroto.tm.model.listeners.TMModelMetadata;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.targetmanagement.TargetState;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.preferences.TMPreferenceInitializer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.eclipse.ui.part.IPageBookViewPage;

/**
 * TargetManagement console.
 */
public class TMConsole extends IOConsole {

	/**
	 * Overwritten by refreshEcho in the constructor: hapc_echo comes from the dev echo preference
	 * and raw_echo from the prod one. sendCommand reads both to decide whether to echo.
	 */
	boolean raw_echo = false;
	boolean hapc_echo = true;

	private ComputerPort port;

	/**
	 * Kept so the same instances can be removed from the port; they are replaced each time the
	 * port opens.
	 */
	private IAtListener atListener;
	private IRawListener rawListener;

	private IOConsoleOutputStream hapcOutputStream;
	private IOConsoleOutputStream rawOutputStream;

	private IOConsoleOutputStream hapcEchoOuputStream;
	private IOConsoleOutputStream rawEchoOuputStream;

	/**
	 * Null while file logging is off. Every write to it is synchronized on the stream itself, both
	 * in listener callbacks and in sendCommand.
	 */
	private FileOutputStream fFileOutputStream;

	/**
	 * Command history
	 */
	private List<String> cmdHistory = new ArrayList<String>();

	private IPropertyChangeListener preferencesListener;

	private StatusListener modelListener;

	private boolean streamClosed = false;

	private IOConsoleOutputStream portStateOutputStream;

	/**
	 * Constructor
	 * 
	 * @param port
	 */
	public TMConsole(ComputerPort port) {
		// The name includes the port name, for example TMConsole[COM3]; the final true lets the
		// console manager call this console's lifecycle methods as it is added and removed.
		super("TMConsole" + '[' + port.getName() + ']', "com.syroto.tm.ui.console", Activator
				.getImageDescriptor("icons/shell.png"), (String) null, true);
		// The port must be set before the refresh and register calls below, since they read its
		// state.
		this.port = port;

		// Hapc command stream
		this.hapcOutputStream = newOutputStream();
		// Target output is bold while echoed commands use the default style, so the user can tell
		// them apart.
		this.hapcOutputStream.setFontStyle(SWT.BOLD);

		// Raw command stream
		this.rawOutputStream = newOutputStream();
		this.rawOutputStream.setFontStyle(SWT.BOLD);

		// Hapc command local echo
		this.hapcEchoOuputStream = newOutputStream();

		// Raw command local echo
		this.rawEchoOuputStream = newOutputStream();

		// Port state change
		this.portStateOutputStream = newOutputStream();
		this.portStateOutputStream.setFontStyle(SWT.ITALIC);

		// Colors Dev / Prod
		refreshStreamColors();

		// Local echo
		refreshEcho();

		// Limit the width
		refreshConsoleWidth();

		// Buffer limit
		refreshBufferSize();

		// Listen to target messages
		registerTargetListeners();

		// Listen to preferences changes
		registerPreferenceListener();

		// Listen to port state change
		registerModelListenerToRegisterTargetListener();

		// Refresh background
		refreshBackGroundColor();
	}

	/**
	 * Target listeners are added only while the port is open, so each reopening must register them
	 * again. This listener also keeps the background and the open/close banners in step with the
	 * port state.
	 */
	private void registerModelListenerToRegisterTargetListener() {
		this.modelListener = new StatusListener(this.port) {

			@Override
			public MonitoredFeatures getMonitoredFeatures() {
				return TMModelMetadata.PORT__STATE;
			}

			@Override
			public void statusChanged(ComputerPort port) {
				// Refresh console color
				refreshBackGroundColor();

				if (PortState.OPENED.equals(port.getState())) {
					// Port opened
					registerTargetListeners();
					injectMessageIntoConsole(portStateOutputStream,
							"\n----------------- Port opened -----------------\n");
				} else if (PortState.CLOSED.equals(port.getState())) {
					injectMessageIntoConsole(portStateOutputStream,
							"\n----------------- Port closed  -----------------\n");
				}

			}
		};
		this.modelListener.startListening();
	}

	/**
	 * Add preference listener
	 */
	private void registerPreferenceListener() {
		// Each preference key triggers only the refresh that reads it, so unrelated preference
		// changes do nothing here.
		this.preferencesListener = new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// Refresh console color (Dev, Prod)
				if (event.getProperty().equals("TMCONSOLE__DEV_COLOR")
						|| event.getProperty().equals("TMCONSOLE__PROD_COLOR")) {
					refreshStreamColors();
				}

				// Refresh echo mode
				if (event.getProperty().equals("TMCONSOLE__DEV_LOCAL_ECHO")
						|| event.getProperty().equals("TMCONSOLE__PROD_LOCAL_ECHO")) {
					refreshEcho();
				}

				// Refresh background
				if (event.getProperty().equals("TMCONSOLE__BACKGROUND_COLOR")) {
					refreshBackGroundColor();
				}

				// Refresh width limit
				if (event.getProperty().equals("TMCONSOLE__LIMIT_WIDTH")
						|| event.getProperty().equals("TMCONSOLE__WIDTH")) {
					refreshConsoleWidth();
				}

				// Refresh buffer size
				if (event.getProperty().equals("TMCONSOLE__LIMIT_BUFFER_SIZE")
						|| event.getProperty().equals("TMCONSOLE__MAX_BUFFER_SIZE")) {
					refreshBufferSize();
				}

			}
		};
		Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this.preferencesListener);
	}

	private void refreshBufferSize() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// A value of -1 for both water marks means no limit. When a limit is set, the console is
		// trimmed back to 80% of the maximum once it grows past it; for example, a maximum of
		// 100000 characters gives a low mark of 80000.
		int high = -1;
		int low = -1;
		if (store.getBoolean("TMCONSOLE__LIMIT_BUFFER_SIZE")) {
			high = store.getInt("TMCONSOLE__MAX_BUFFER_SIZE");
			low = (int) (0.8 * high);
		}

		if (((low < high) || (low == -1)) && (low != getLowWaterMark()) || (high != getHighWaterMark())) {
			setWaterMarks(low, high);
		}
	}

	private void refreshConsoleWidth() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// A width of -1 leaves the line width unlimited.
		int width = -1;
		if (store.getBoolean("TMCONSOLE__LIMIT_WIDTH")) {
			width = store.getInt("TMCONSOLE__WIDTH");
		}
		setConsoleWidth(width);
	}

	private void refreshBackGroundColor() {
		// While the port is not open, the console uses the system widget background instead of the
		// configured color.
		if (isEnabled()) {
			setBackground(TMPreferenceInitializer.getColor("TMCONSOLE__BACKGROUND_COLOR"));
		} else {
			setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		}
	}

	private void refreshEcho() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// sendCommand applies these flags according to the target's last detected state, not
		// according to the send mode.
		this.hapc_echo = store.getBoolean("TMCONSOLE__DEV_LOCAL_ECHO");
		this.raw_echo = store.getBoolean("TMCONSOLE__PROD_LOCAL_ECHO");
	}

	private void refreshStreamColors() {
		// Incoming traffic and its echo share one color per mode: the DEV color for AT traffic and
		// the PROD color for raw traffic.
		Color hapcColor = TMPreferenceInitializer.getColor("TMCONSOLE__DEV_COLOR");
		this.hapcOutputStream.setColor(hapcColor);
		this.hapcEchoOuputStream.setColor(hapcColor);

		Color rawColor = TMPreferenceInitializer.getColor("TMCONSOLE__PROD_COLOR");
		this.rawOutputStream.setColor(rawColor);
		this.rawEchoOuputStream.setColor(rawColor);
	}

	@Override
	public IPageBookViewPage createPage(IConsoleView view) {
		// Each console view that shows this console gets its own TMConsolePage.
		return new TMConsolePage(this, view);
	}

	private void registerTargetListeners() {
		// On a closed port nothing is registered; the port-open event from the model listener
		// registers the listeners later.
		if(PortState.OPENED.equals(this.port.getState())){
			this.atListener = new IAtListener() {

				public void onATMessage(String message) {
					injectMessageIntoConsole(TMConsole.this.hapcOutputStream, message);
				}

				public void onError() {
					injectMessageIntoConsole(TMConsole.this.hapcOutputStream, "\n----- TM COMMUNICATION ERROR -----\n");
				}
			};
			this.port.addAtListener(this.atListener);
	
			this.rawListener = new IRawListener() {
				// Raw messages keep their bytes unchanged on their way to the raw stream and the
				// log file.
				public void onRawMessage(byte[] message) {
					injectMessageIntoConsole(TMConsole.this.rawOutputStream, message);
				}
			};
			this.port.addRawListener(this.rawListener);
		}
	}

	private void unregisterTargetListeners() {
		if(PortState.OPENED.equals(this.port.getState())){
			this.port.removeAtListener(this.atListener);
			this.port.removeRawListener(this.rawListener);
		}
	}

	/**
	 * Writes a String or byte[] message to the given stream and, while file logging is on, appends
	 * the same content to the log file, with Strings stored as ASCII bytes. Any other message type
	 * throws IllegalArgumentException. IOExceptions are logged, not thrown.
	 */
	protected void injectMessageIntoConsole(IOConsoleOutputStream stream, Object message) {
		// The plugin may already be stopped when this method is called
		if (Activator.getDefault() != null) {
			try {
				boolean isNotEmpty;
				if (message instanceof String) {
					isNotEmpty = ((String) message).length() > 0;
				} else if (message instanceof byte[]) {
					isNotEmpty = ((byte[]) message).length > 0;
				} else {
					throw new IllegalArgumentException("message must be a String or a bytes array");
				}
				// Empty messages are skipped, so neither the console nor the log file receives
				// them. The log file is read once, as the UI thread may close or replace it.
				FileOutputStream fileOutputStream = this.fFileOutputStream;
				if (isNotEmpty) {
					if (message instanceof String) {
						stream.write((String) message);
						if (fileOutputStream != null) {
							synchronized (fileOutputStream) {
								fileOutputStream.write(convert((String) message));
							}
						}
					} else if (message instanceof byte[]) {
						stream.write((byte[]) message);
						if (fileOutputStream != null) {
							synchronized (fileOutputStream) {
								fileOutputStream.write((byte[]) message);
							}
						}
					} else {
						throw new IllegalArgumentException("message must be a String or a bytes array");
					}
				}
			} catch (IOException e) {
				Activator.log(e);
			}
		}
	}

	/*
	 * @see org.eclipse.ui.console.IOConsole#dispose()
	 */
	@Override
	protected void dispose() {

		// Stops port state notifications first, so a late open event cannot register target
		// listeners again on a console being disposed.
		this.modelListener.stopListening();

		unregisterTargetListeners();

		// Remove preferences listener
		unregisterPreferencesListener();

		// close streams
		closeStreams();

		super.dispose();
	}

	/**
	 * Closes the hapc, raw and both echo streams while ignoring close errors, then closes the log
	 * file.
	 */
	private void closeStreams() {
		if (!this.streamClosed) {
			for (IOConsoleOutputStream stream : new IOConsoleOutputStream[] { this.hapcOutputStream,
					this.rawOutputStream, this.hapcEchoOuputStream, this.rawEchoOuputStream }) {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						// nothing to do
					}
				}
			}
			closeFileOutputStream();
		}
	}

	private void closeFileOutputStream() {
		if (this.fFileOutputStream != null) {
			// Closing under the file's own lock lets a write already in progress finish first; the
			// field is cleared afterwards so later writers see no log file.
			synchronized (this.fFileOutputStream) {
				try {
					this.fFileOutputStream.close();
				} catch (IOException e) {
					// Nothing to do
				}
			}
			this.fFileOutputStream = null;
		}
	}

	private void unregisterPreferencesListener() {
		Activator plugin = Activator.getDefault();
		if (plugin != null) {
			plugin.getPreferenceStore().removePropertyChangeListener(this.preferencesListener);
		}
	}

	/**
	 * Start logging the console content in the "filePath" file. If the filePath is null, stop
	 * logging. False is returned if the file is not correct
	 * 
	 * 
	 * @param filePath
	 * @param writeAllConsole
	 *            write the all console in the file.
	 * @return true if logging has been started, false otherwise
	 */
	public boolean setFileLogging(String filePath, boolean writeAllConsole) {
		// Any previous log file is closed first, so a null path just turns logging off and returns
		// false.
		closeFileOutputStream();
		if (filePath != null) {
			try {
				// true opens the file in append mode, so existing content stays and new output
				// follows it.
				this.fFileOutputStream = new FileOutputStream(new File(filePath), true);
				if (writeAllConsole) {
					synchronized (this.fFileOutputStream) {
						// Copies the whole current console document as ASCII before any live
						// messages are appended.
						this.fFileOutputStream.write(convert(getDocument().get()));
					}
				}
			} catch (FileNotFoundException e1) {
				Activator.log(e1);
				return false;
			} catch (IOException e) {
				Activator.log(e);
				// The file that could not take the console content is not kept for logging
				closeFileOutputStream();
				// This also covers an ASCII conversion failure, which is an IOException subtype.
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The console counts as enabled exactly while its port is OPENED; this drives the background
	 * color.
	 */
	public boolean isEnabled() {
		return (this.port.getState() == PortState.OPENED);
	}

	/**
	 * @return ComputerPort
	 */
	public ComputerPort getPort() {
		return this.port;
	}

	/**
	 * @return command history
	 */
	protected List<String> getCmdHistory() {
		return this.cmdHistory;
	}

	/**
	 * Send command to the linked port
	 * 
	 * @param cmd
	 * @param lastChar
	 * @param isHapcSendMode
	 */
	public void sendCommand(String cmd, char lastChar, boolean isHapcSendMode) {

		// The command is stored before the end character is added, so the history holds it as
		// typed.
		this.cmdHistory.add(cmd);

		// Don't append the last char to "+++" cmd
		if (!"+++".equals(cmd)) {
			// For example, AT with lastChar '\r' becomes AT\r, while +++ is sent alone.
			cmd += lastChar;
		}
		try {
			// Converted after the end character is added, so the raw send and the log file both
			// include it.
			byte[] bytesCmd = convert(cmd);
			boolean isHapcReceiveMode;
			if (isHapcSendMode) {
				this.port.sendAtCommand(cmd, null);
			} else {
				this.port.sendRawCommand(bytesCmd);
			}
			// Whether to echo depends on the target's last detected state, while the echo stream
			// depends on the send mode. For example, a DEVELOPMENT target with hapc_echo on echoes
			// even a raw send, and that echo appears in the raw echo stream's color.
			isHapcReceiveMode = this.port.getLastDetectedTargetState().equals(TargetState.DEVELOPMENT);
			boolean isEcho = (isHapcReceiveMode && this.hapc_echo) || (!isHapcReceiveMode && this.raw_echo);
			if (isEcho) {
				// ECHO
				IOConsoleOutputStream outputStream = isHapcSendMode ? this.hapcEchoOuputStream
						: this.rawEchoOuputStream;
				outputStream.write(cmd);
				// write content in the log file
				if (this.fFileOutputStream != null) {
					synchronized (this.fFileOutputStream) {
						this.fFileOutputStream.write(bytesCmd);
					}
				}
			}
		} catch (IOException e) {
			Activator.log(e);
		}
	}

	/**
	 * Characters that ASCII cannot represent are replaced by the charset's replacement byte, not
	 * rejected.
	 */
	private byte[] convert(String string) throws UnsupportedEncodingException {
		return string.getBytes("ASCII"); //$NON-NLS-1$
	}
}
