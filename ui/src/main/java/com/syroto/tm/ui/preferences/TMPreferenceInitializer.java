package com.syroto.tm.ui.preferences;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.Activator;
import com.wavecom.spm.model.wpkg.RemoteTracesDatabase;
import com.wavecom.spm.model.wpkg.WpkgFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;

/**
 * Class used to initialize default preference values.
 */
public class TMPreferenceInitializer extends AbstractPreferenceInitializer {

	/**
	 * This preference is used to know if the target will be switched back to production mode when its port is closed
	 * or when the workspace shuts down.
	 */
	public static final String MAIN__SWITCH_TO_PROD_ON_CLOSE = "MAIN__SWITCH_TO_PROD_ON_CLOSE";
	/**
	 * This preference is used to know if the development mode will be persistent after a target reset (for consoles with
	 * serial ports and/or USB ports).
	 */
	public static final String MAIN__SERIAL_PERSIST_DEV_MODE_ON_RESET = "MAIN__SERIAL_PERSIST_DEV_MODE_ON_RESET";
	public static final String MAIN__USB_PERSIST_DEV_MODE_ON_RESET = "MAIN__USB_PERSIST_DEV_MODE_ON_RESET";

	public static final String TRACE__BUFFER_SIZE = "TRACE__BUFFER_SIZE";
	public static final String TRACE__EXPORT_QUOTE = "TRACE__EXPORT_QUOTE";
	public static final String TRACE__EXPORT_SEPARATOR = "TRACE__EXPORT_SEPARATOR";
	public static final String TRACE__DATE_TIMESTAMP_PATTERN = "TRACE__TIMESTAMP_DATE_PATTERN";
	public static final String TRACE__HOUR_TIMESTAMP_PATTERN = "TRACE__TIMESTAMP_HOUR_PATTERN";
	public static final String TRACE__DISPLAY_ONLY_APP_FLOWS = "TRACE__DISPLAY_ONLY_APP_FLOWS";
	public static final String TRACE__DISPLAY_UNKNOWN_REMOTE = "TRACE__DISPLAY_UNKNOWN_REMOTE";
	/**
	 * Key prefix; the port name is appended to it to build the preference key of the remote trace file location.
	 */
	public static final String TRACE__REMOTE_TRACE_FILE = "TRACE__REMOTE_TRACE_FILE_"; //$NON-NLS-1$
	/**
	 * Preference for trace viewer font.
	 */
	public static final String TRACE__FORMAT__FONT = "TRACE__FORMAT__FONT";

	/**
	 * Preference for console color in development mode.
	 */
	public static final String TMCONSOLE__DEV_COLOR = "TMCONSOLE__DEV_COLOR";
	public static final String TMCONSOLE__DEV_LOCAL_ECHO = "TMCONSOLE__DEV_LOCAL_ECHO";

	/**
	 * Preference for console color in production mode.
	 */
	public static final String TMCONSOLE__PROD_COLOR = "TMCONSOLE__PROD_COLOR";
	public static final String TMCONSOLE__PROD_LOCAL_ECHO = "TMCONSOLE__PROD_LOCAL_ECHO";
	/**
	 * Console width preferences. The default value is 80 when the console width is limited.
	 */
	public static final String TMCONSOLE__WIDTH = "TMCONSOLE__WIDTH";
	public static final String TMCONSOLE__LIMIT_WIDTH = "TMCONSOLE__LIMIT_WIDTH";

	public static final String TMCONSOLE__BACKGROUND_COLOR = "TMCONSOLE__BACKGROUND_COLOR";
	public static final String TMCONSOLE__LIMIT_BUFFER_SIZE = "TMCONSOLE__LIMIT_BUFFER_SIZE";
	public static final String TMCONSOLE__MAX_BUFFER_SIZE = "TMCONSOLE__MAX_BUFFER_SIZE";

	/**
	 * What to do with modules already present on target (ask, download always, download never).
	 */
	public static final String TMDOWNLOAD__FORCE_DOWNLOAD = "TMDOWNLOAD__FORCE_DOWNLOAD";
	/**
	 * Values stored under TMDOWNLOAD__FORCE_DOWNLOAD; readers compare against these exact strings.
	 */
	public static final String DWL_PROMPT = "prompt";
	public static final String DWL_ALWAYS = "always";
	public static final String DWL_NEVER = "never";

	@Override
	public void initializeDefaultPreferences() {
		// Runs when default values are first requested from the store, so the defaults below exist
		// before any page or reader uses these keys.
		Activator.log("TMPreferenceInitializer", IStatus.INFO); //$NON-NLS-1$

		// get preference store
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();

		// initialization
		store.setDefault(MAIN__SWITCH_TO_PROD_ON_CLOSE, true);
		store.setDefault(MAIN__SERIAL_PERSIST_DEV_MODE_ON_RESET, true);
		store.setDefault(MAIN__USB_PERSIST_DEV_MODE_ON_RESET, false);

		// Trace buffer default in trace items; the traces page rejects values below 1000.
		store.setDefault(TRACE__BUFFER_SIZE, 10000);
		store.setDefault(TRACE__EXPORT_QUOTE, false);
		store.setDefault(TRACE__EXPORT_SEPARATOR, ";");
		store.setDefault(TRACE__DATE_TIMESTAMP_PATTERN, "yyyy/MM/dd");
		// Hours, minutes, seconds and milliseconds, separated by colons, for example 14:05:09:042.
		store.setDefault(TRACE__HOUR_TIMESTAMP_PATTERN, "HH:mm:ss:SSS");
		store.setDefault(TRACE__DISPLAY_ONLY_APP_FLOWS, true);
		store.setDefault(TRACE__DISPLAY_UNKNOWN_REMOTE, false);
		// Stored as a converted string; read it back with PreferenceConverter.getFontData.
		PreferenceConverter.setDefault(store, TRACE__FORMAT__FONT, new FontData("Courier New", 9, SWT.NONE));

		PreferenceConverter.setDefault(store, TMCONSOLE__DEV_COLOR, new RGB(0, 0, 255));
		store.setDefault(TMCONSOLE__DEV_LOCAL_ECHO, true);
		PreferenceConverter.setDefault(store, TMCONSOLE__PROD_COLOR, new RGB(255, 180, 0));
		store.setDefault(TMCONSOLE__PROD_LOCAL_ECHO, false);
		// 80 only takes effect while TMCONSOLE__LIMIT_WIDTH is true, and that is false by default.
		store.setDefault(TMCONSOLE__WIDTH, 80);
		store.setDefault(TMCONSOLE__LIMIT_WIDTH, false);
		PreferenceConverter.setDefault(store, TMCONSOLE__BACKGROUND_COLOR, new RGB(255, 255, 255));
		store.setDefault(TMCONSOLE__LIMIT_BUFFER_SIZE, true);
		// Must stay at or above the console page minimum of 10000, or the default value will fail
		// validation.
		store.setDefault(TMCONSOLE__MAX_BUFFER_SIZE, 100000);

		store.setDefault(TMDOWNLOAD__FORCE_DOWNLOAD, DWL_PROMPT);
	}

	/**
	 * The stored color string itself is used as the registry key, so preferences with the same RGB
	 * share one registry Color. That Color belongs to the registry and must not be disposed by
	 * callers.
	 */
	public static Color getColor(String preference) {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();

		String colorKey = store.getString(preference);
		RGB preferredColor = PreferenceConverter.getColor(store, preference);

		ColorRegistry colorRegistry = JFaceResources.getColorRegistry();

		// retrieve the corresponding color
		Color color = colorRegistry.get(colorKey);
		// The registry has no entry for this RGB yet, so one is created once; later calls reuse
		// it.
		if (color == null) {
			colorRegistry.put(colorKey, preferredColor);
			color = colorRegistry.get(colorKey);
		}
		return color;
	}

	/**
	 * Returns null when nothing is stored for this port, because getString yields an empty string
	 * for an unknown key. The key is the prefix plus the port name, so ports with equal names
	 * share one entry.
	 */
	public static RemoteTracesDatabase getRemoteTraceFileLocation(ComputerPort port) {
		RemoteTracesDatabase file = null;
		String location = Activator.getDefault().getPreferenceStore()
				.getString(TRACE__REMOTE_TRACE_FILE + port.getName());
		if (!location.isEmpty()) {
			file = WpkgFactory.eINSTANCE.createRemoteTracesDatabase();
			file.setInternalPath(location);
		}
		return file;
	}

	/**
	 * A null file stores an empty string, which the getter above reads back as null.
	 */
	public static void setRemoteTraceFileLocation(ComputerPort port, RemoteTracesDatabase file) {
		Activator.getDefault().getPreferenceStore().setValue(TRACE__REMOTE_TRACE_FILE + port.getName(),
				file == null ? "" : file.getAbsolutePath().toString());
	}

	/**
	 * Sets the value of the given boolean preference.
	 */
	public static void setDefaultValue(String name, boolean value) {
		// Despite the method name, this sets the current value and not the default.
		Activator.getDefault().getPreferenceStore().setValue(name, value);
	}

}
