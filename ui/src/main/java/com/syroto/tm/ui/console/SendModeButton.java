package com.syroto.tm.ui.console;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.TargetState;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.preferences.TMPreferenceInitializer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Label that can be used to determine if a command need to be send with the at or raw API according to target mode
 */
public class SendModeButton {

	/** Auto mode */
	private static final String AUTO = "Auto";
	/** DEV Mode */
	private static final String DEV = "Dev";
	/** Prod Mode */
	private static final String PROD = "Prod";

	private Label label = null;

	private ComputerPort port;

	/** Listen to model to refresh the label */
	private AdapterImpl modelListener;

	/** Listen to preferences to refresh the label (color) */
	private IPropertyChangeListener preferencesListener;

	/** Listeners for mode change */
	private List<ChangeModeListener> changeModeListeners = new ArrayList<ChangeModeListener>();

	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param port
	 */
	public SendModeButton(Composite parent, final ComputerPort port) {
		this.port = port;
		this.label = new Label(parent, SWT.CENTER | SWT.BORDER);
		this.label.setText(AUTO);
		this.label
				.setToolTipText("Determine how the command will be send to the target, you can click on this label to change the mode");
		// Fixed width hint of 30 pixels keeps the label from resizing as its text changes between
		// the mode names.
		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).grab(false, true).hint(30, SWT.DEFAULT)
				.applyTo(this.label);
		addModelListener(port);
		addPreferencesListener();
		addDisposeListener(port);
		addSelectionListener();
	}

	/**
	 * Toggle the modes when label is clicked
	 */
	private void addSelectionListener() {
		this.label.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				String text = SendModeButton.this.label.getText();
				if (AUTO.equals(text)) {
					SendModeButton.this.label.setText(DEV);
				} else if (DEV.equals(text)) {
					SendModeButton.this.label.setText(PROD);
				} else if (PROD.equals(text)) {
					SendModeButton.this.label.setText(AUTO);
				}
				// Colors and listeners are updated on every click, even when the text matches none
				// of the three modes and is left unchanged.
				refreshColors();
				pingChangeModeListener();
			}
		});
	}

	/**
	 * Make sure that this object is unlisten to all listeners at dispose
	 * 
	 * @param port
	 */
	private void addDisposeListener(final ComputerPort port) {
		this.label.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Removing the model and preference listeners here keeps the port and the
				// preference store from calling back into a disposed label.
				port.eAdapters().remove(modelListener);
				Activator.getDefault().getPreferenceStore().removePropertyChangeListener(preferencesListener);
				SendModeButton.this.label.removeDisposeListener(this);
				SendModeButton.this.changeModeListeners.clear();
			}
		});
	}

	/**
	 * Add the listener that refresh the label when preferences change
	 */
	private void addPreferencesListener() {
		this.preferencesListener = new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// Refresh label color (Dev, Prod)
				if (event.getProperty().equals("TMCONSOLE__DEV_COLOR")
						|| event.getProperty().equals("TMCONSOLE__PROD_COLOR")) {
					refreshColors();
				}
			}
		};
		Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this.preferencesListener);
	}

	/**
	 * Add the listener that manage dev / prod mode detection
	 * 
	 * @param port
	 */
	private void addModelListener(ComputerPort port) {
		this.modelListener = new AdapterImpl() {

			@Override
			public void notifyChanged(Notification msg) {
				// Touch notifications carry no change in value and are ignored.
				if (msg.isTouch()) {
					return;
				}
				// Refresh colors when target state changes
				if (msg.getFeature().equals(TargetmanagementPackage.Literals.COMPUTER_PORT__LAST_DETECTED_TARGET_STATE)) {
					// A new detected target state only matters in Auto mode, but colors and
					// listeners are refreshed in any mode.
					refreshColors();
					pingChangeModeListener();
				}
			}
		};
		port.eAdapters().add(this.modelListener);
	}

	/**
	 * Refresh label colors
	 */
	private void refreshColors() {
		Color backgroundColor = null;
		if (this.label.isEnabled()) {
			final String newBackGroundPrefKey;

			// Mirrors isDevMode: Dev, or Auto with a development target, uses the Dev color; every
			// other case uses the Prod color.
			boolean isDevMode = TargetState.DEVELOPMENT.equals(this.port.getLastDetectedTargetState());
			if ((this.label.getText().equals(AUTO) && isDevMode) || this.label.getText().equals(DEV)) {
				newBackGroundPrefKey = "TMCONSOLE__DEV_COLOR";
			} else {
				newBackGroundPrefKey = "TMCONSOLE__PROD_COLOR";
			}
			backgroundColor = TMPreferenceInitializer.getColor(newBackGroundPrefKey);
		} else {
			// A disabled label uses the system widget background rather than a mode color.
			backgroundColor = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		}
		this.label.setBackground(backgroundColor);

		// Dark text on bright backgrounds, white text otherwise
		RGB rgb = backgroundColor.getRGB();
		int foregroundColorKey = SWT.COLOR_WHITE;
		// Channel sum above 300 of 765 counts as bright; for example 200, 200, 0 sums to 400 and
		// gets black text.
		if (rgb.blue + rgb.green + rgb.red > 300) {
			foregroundColorKey = SWT.COLOR_BLACK;
		}
		this.label.setForeground(Display.getDefault().getSystemColor(foregroundColorKey));
	}

	public void setEnabled(boolean enabled) {
		this.label.setEnabled(enabled);
		refreshColors();
	}

	public boolean isDevMode() {
		String text = this.label.getText();
		// Unlike refreshColors, this calls equals on the detected state, so it requires that state
		// to be non-null.
		if ((AUTO.equals(text) && this.port.getLastDetectedTargetState().equals(TargetState.DEVELOPMENT))
				|| (DEV.equals(text))) {
			return true;
		}
		return false;
	}

	/**
	 * When user change to send the command in Prod <-> Dev
	 */
	public interface ChangeModeListener {

		void modeChanged(boolean devMode);
	}

	public boolean addChangeModeListener(ChangeModeListener cml) {
		return this.changeModeListeners.add(cml);
	}

	public boolean removeChangeModeListener(ChangeModeListener cml) {
		return this.changeModeListeners.remove(cml);
	}

	private void pingChangeModeListener() {
		for (ChangeModeListener listener : this.changeModeListeners) {
			// Each listener receives the mode computed at notification time, after the label text
			// has changed.
			listener.modeChanged(isDevMode());
		}
	}
}
