package com.syroto.tm.ui.preferences;

import com.syroto.tm.ui.commons.AbstractTMPreferencePage;

import org.eclipse.debug.internal.ui.preferences.BooleanFieldEditor2;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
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

public class TMConsolePreferencePage extends AbstractTMPreferencePage {
	/**
	 * Lower bound enforced by the buffer size editor; it is below the stored default of 100000, so
	 * the default always validates.
	 */
	private static final int MIN_BUFFER_SIZE = 10000;
	public static String ID = "com.syroto.tm.ui.console"; //$NON-NLS-1$

	private IntegerFieldEditor widthField;
	private Button limitWithButton;

	private IntegerFieldEditor bufferSizeField;
	private Button limitBufferButton;

	private Group widthGroup;
	private Group bufferGroup;

	public TMConsolePreferencePage() {
		super("The fields below allow to configure the console of the target management perspective.");
	}

	/**
	 * Creates the field editors. Field editors are abstractions of the common GUI blocks needed to manipulate various
	 * types of preferences. Each field editor knows how to save and restore itself.
	 */
	@Override
	protected void createFieldEditors() {
		// ================================= colors preferences =========================================================
		Group colorsGroup = createGroup("Colors");
		addField(new ColorFieldEditor(TMPreferenceInitializer.TMCONSOLE__DEV_COLOR, "  Development mode:", colorsGroup));
		addField(new ColorFieldEditor(TMPreferenceInitializer.TMCONSOLE__PROD_COLOR, "  Production mode:", colorsGroup));
		addField(new ColorFieldEditor(TMPreferenceInitializer.TMCONSOLE__BACKGROUND_COLOR, "  Background:", colorsGroup));

		// ================================= echo preferences ===========================================================
		Group echoGroup = createGroup("Echo");
		addField(new BooleanFieldEditor(TMPreferenceInitializer.TMCONSOLE__DEV_LOCAL_ECHO, "  Development mode:",
				BooleanFieldEditor.SEPARATE_LABEL, echoGroup));
		addField(new BooleanFieldEditor(TMPreferenceInitializer.TMCONSOLE__PROD_LOCAL_ECHO, "  Production mode:",
				BooleanFieldEditor.SEPARATE_LABEL, echoGroup));

		// ================================= window size preferences ====================================================
		widthGroup = createGroup("Width");

		BooleanFieldEditor2 limitWidthField = new BooleanFieldEditor2(TMPreferenceInitializer.TMCONSOLE__LIMIT_WIDTH,
				"  Limit width:", BooleanFieldEditor.SEPARATE_LABEL, widthGroup);
		widthField = new IntegerFieldEditor(TMPreferenceInitializer.TMCONSOLE__WIDTH, "  Width:", widthGroup);
		// The checkbox widget is fetched from the field editor so that toggling it can enable or
		// disable the matching integer editor immediately, before the value is stored.
		limitWithButton = limitWidthField.getChangeControl(widthGroup);
		limitWithButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Runs on every click of the width checkbox, so the width editor follows the box
				// without waiting for Apply.
				refreshFieldsEnableState();
			}});
		addField(limitWidthField);
		addField(widthField);

		// ================================= buffer preferences =========================================================
		bufferGroup = createGroup("Buffer");

		BooleanFieldEditor2 limitBufferField = new BooleanFieldEditor2(TMPreferenceInitializer.TMCONSOLE__LIMIT_BUFFER_SIZE,
				"  Limit buffer size:", BooleanFieldEditor.SEPARATE_LABEL, bufferGroup);
		bufferSizeField = new IntegerFieldEditor(TMPreferenceInitializer.TMCONSOLE__MAX_BUFFER_SIZE,
				"  Buffer size (in characters):", bufferGroup);
		// Values below 10000 mark the page invalid and block OK; the upper bound only rules out
		// values that do not fit in an int.
		bufferSizeField.setValidRange(MIN_BUFFER_SIZE, Integer.MAX_VALUE);
		limitBufferButton = limitBufferField.getChangeControl(bufferGroup);
		limitBufferButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same as for width: the buffer size editor is greyed out while its checkbox is
				// cleared.
				refreshFieldsEnableState();

			}});

		addField(limitBufferField);
		addField(bufferSizeField);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.syroto.tm.help.consolePrefs");
	}

	/**
	 * Each integer editor is enabled only while its checkbox is ticked. The two button fields must
	 * already be set, so this must not run before createFieldEditors.
	 */
	private void refreshFieldsEnableState(){
		widthField.setEnabled(limitWithButton.getSelection(), widthGroup);
		bufferSizeField.setEnabled(limitBufferButton.getSelection(), bufferGroup);
	}

	@Override
	protected void performDefaults() {
		// The superclass reloads default values into the checkboxes without firing selection
		// events, so the enable state has to be recomputed afterwards.
		super.performDefaults();
		refreshFieldsEnableState();
	}

	@Override
	protected void initialize() {
		// Stored values are loaded into the checkboxes here, again without selection events;
		// without this call the integer editors would start enabled whatever the stored flags say.
		super.initialize();
		refreshFieldsEnableState();
	}

}
