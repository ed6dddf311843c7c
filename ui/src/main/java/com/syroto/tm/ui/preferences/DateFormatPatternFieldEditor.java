/*
 * Preference field editor for a date pattern. The entry counts as valid only when SimpleDateFormat
 * accepts it as a pattern, and an error message is shown otherwise.
 */
package com.syroto.tm.ui.preferences;

import java.text.SimpleDateFormat;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class DateFormatPatternFieldEditor extends StringFieldEditor {

    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat();

    public DateFormatPatternFieldEditor(String name, String labelText, Composite parent) {
        super(name, labelText, parent);
        setErrorMessage("This is not a valid date format pattern");
        setEmptyStringAllowed(true);
    }

    protected boolean checkState() {
        Text text = getTextControl();
        if (text == null) {
            return false;
        }
        String datePattern = text.getText();
        try {
            // applyPattern throws IllegalArgumentException for a malformed pattern, such as one
            // with an unknown pattern letter; one formatter is reused for every check.
            simpleDateFormat.applyPattern(datePattern);
            clearErrorMessage();
            return true;
        } catch (IllegalArgumentException e) {
            showErrorMessage();
            return false;
        }
    }
}
