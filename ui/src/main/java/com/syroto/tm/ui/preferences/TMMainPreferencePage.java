package com.syroto.tm.ui.preferences;

import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.AbstractTMPreferencePage;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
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

public class TMMainPreferencePage extends AbstractTMPreferencePage {

	/**
	 * The ampersand marks the mnemonic letter of each radio button and is not shown as text.
	 */
	private final String DWL_ALWAYS_TEXT = "Alwa&ys download";
	private final String DWL_NEVER_TEXT = "Ne&ver download";
	private final String DWL_PROMPT_TEXT = "Promp&t";

	private RadioGroupFieldEditor downloadPolicyField;

	public TMMainPreferencePage() {
		super("These preference pages allow to modify target management parameters.");
	}

	/**
	 * Creates the field editors. Field editors are abstractions of the common GUI blocks needed to manipulate various
	 * types of preferences. Each field editor knows how to save and restore itself.
	 */
	@Override
	protected void createFieldEditors() {
		createDownloadPolicyGroup(getFieldEditorParent());

		// ================================= development mode persistence ===============================================
		Group persistenceGroup = createGroup("Make development mode persistent (resist to target reset):");
		addField(new BooleanFieldEditor(TMPreferenceInitializer.MAIN__SERIAL_PERSIST_DEV_MODE_ON_RESET,
				"On serial ports", persistenceGroup));
		addField(new BooleanFieldEditor(TMPreferenceInitializer.MAIN__USB_PERSIST_DEV_MODE_ON_RESET,
				"On USB ports (should be disabled for firmware version older than 7.45)", persistenceGroup));

		// ====================== switch to production on port close preferences =========================================
		addField(new BooleanFieldEditor(TMPreferenceInitializer.MAIN__SWITCH_TO_PROD_ON_CLOSE,
				"Switch to production mode when a port is closed or the workspace shutdown",
				getFieldEditorParent()));

		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.syroto.tm.help.genPrefs");
	}

	/**
	 * This radio group is not registered with addField, so the page does not load, store or reset
	 * it; the load here, together with performOk and performDefaults, does that by hand.
	 */
	private void createDownloadPolicyGroup(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		composite.setFont(parent.getFont());

		// Each pair is label then stored value; the stored values are the DWL constants of
		// TMPreferenceInitializer, whose default is the prompt choice.
		String[][] namesAndValues = new String[][] {
				new String[] { DWL_ALWAYS_TEXT, TMPreferenceInitializer.DWL_ALWAYS },
				new String[] { DWL_NEVER_TEXT, TMPreferenceInitializer.DWL_NEVER },
				new String[] { DWL_PROMPT_TEXT, TMPreferenceInitializer.DWL_PROMPT } };

		downloadPolicyField = new RadioGroupFieldEditor(TMPreferenceInitializer.TMDOWNLOAD__FORCE_DOWNLOAD,
				"Download (even if already on target)", namesAndValues.length, namesAndValues, composite, true);
		// Store and page are set explicitly because an editor outside addField is not wired to the
		// page's store or error reporting.
		downloadPolicyField.setPreferenceStore(Activator.getDefault().getPreferenceStore());
		downloadPolicyField.setPage(this);
		downloadPolicyField.load();

	}

	@Override
	public boolean performOk() {
		// Stored before the superclass so the radio choice is saved together with the registered
		// fields.
		downloadPolicyField.store();
		return super.performOk();
	}

	@Override
	protected void performDefaults() {
		// Resets only the displayed choice; nothing is saved until OK.
		downloadPolicyField.loadDefault();
		super.performDefaults();
	}
}
