package com.syroto.tm.ui.preferences;

import com.syroto.tm.ui.commons.AbstractTMPreferencePage;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.PlatformUI;

/**
 * This class represents a preference page that is contributed to the Preferences dialog. By subclassing
 * <samp>FieldEditorPreferencePage</samp>, we can use the field support built into JFace that allows us to create a
 * page that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the preference store that belongs to the main
 * plug-in class. That way, preferences can be accessed directly via the preference store.
 */

public class TracesPreferencePage extends AbstractTMPreferencePage {

	public TracesPreferencePage() {
		super("The fields below allow to configure the traces management behavior.");
	}

	/**
	 * Creates the field editors. Field editors are abstractions of the common GUI blocks needed to manipulate various
	 * types of preferences. Each field editor knows how to save and restore itself.
	 */
	@Override
	protected void createFieldEditors() {

		// ================================= buffer size preferences =========================================================
		Group viewGroup = createGroup("Trace view");

		IntegerFieldEditor bufferField = new IntegerFieldEditor(TMPreferenceInitializer.TRACE__BUFFER_SIZE, "Buffer size (in trace items):", viewGroup);
		// Values below 1000 make the page invalid and block OK.
		bufferField.setValidRange(1000, Integer.MAX_VALUE);
		addField(bufferField);
		addField(new BooleanFieldEditor(TMPreferenceInitializer.TRACE__DISPLAY_UNKNOWN_REMOTE,
				"Display a warning message each time an unknown trace ID is received:", BooleanFieldEditor.SEPARATE_LABEL, viewGroup));

		// ======================================= timestamping preferences =================================================
		Group timeGroup = createGroup("Timestamping");

		// An empty pattern is allowed; the label says timestamps are then shown as UNIX time in
		// milliseconds.
		DateFormatPatternFieldEditor timestampHourField = new DateFormatPatternFieldEditor(
				TMPreferenceInitializer.TRACE__HOUR_TIMESTAMP_PATTERN, "Timestamp pattern (empty for UNIX time in milliseconds):", timeGroup);
		addField(timestampHourField);

		// ======================================= logging preferences ======================================================
		Group logGroup = createGroup("Trace logging");

		addField(new DateFormatPatternFieldEditor(TMPreferenceInitializer.TRACE__DATE_TIMESTAMP_PATTERN,
				"Date timestamp pattern (for file logging):", logGroup));

		addField(new BooleanFieldEditor(TMPreferenceInitializer.TRACE__EXPORT_QUOTE, "  Outline each field with quote:",
				BooleanFieldEditor.SEPARATE_LABEL, logGroup));
		// Free text with no validation; the label suggests a tab, comma or semicolon, and the
		// default is a semicolon.
		addField(new StringFieldEditor(TMPreferenceInitializer.TRACE__EXPORT_SEPARATOR,
				"  CSV Separator (ex: \\t , ;):", logGroup));

		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.syroto.tm.help.tracePrefs");
	}

}
