/*
 * Preference page for the trace view, with a font field plus an editable two-column table of
 * character replacements. The replacements live in a HashMap that the table shows as map entries;
 * Add, Remove and in-cell edits change the map directly and then refresh the table. The map is
 * read from the preference node as a string of double-quote-separated key and value fields,
 * falling back to the default node when nothing is stored. It is written back in the same form on
 * OK. Every cell edit goes through isStringValid, which keeps double quotes out so the stored
 * string can be split again.
 */
package com.syroto.tm.ui.preferences;

import com.syroto.tm.hlservices.preferences.HLServicesPreferenceInitializer;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.AbstractTMPreferencePage;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.FontFieldEditor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.osgi.service.prefs.BackingStoreException;

public class FormatTracesPreferencePage extends AbstractTMPreferencePage {

    String[][] AVAILABLE_FONTS = { { "", "" } };

    /**
     * Column property names passed to setColumnProperties; the cell modifier receives them to tell
     * the key column from the replacement column.
     */
    private static final String REMPLACEMENT_COL = "REMPLACEMENT_COL";
    private static final String CHAR_COL = "CHAR_COL";

    /**
     * The model the table edits in place: each key is the text to replace and each value is its
     * replacement. A new map is built on every load.
     */
    private Map<String, String> charRemplacementMap;
    private TableViewer charRemplacementViewer;

    public FormatTracesPreferencePage() {
        super("Traces format customization");
    }

    @Override
    protected void createFieldEditors() {
        // Font group
        Group fontGroup = createGroup("Trace view font");

        // Stored in the page's preference store under its own key, separately from the replacement
        // map.
        FontFieldEditor fontField = new FontFieldEditor("TRACE__FORMAT__FONT", "Font :",
                fontGroup);
        fontField.setPreferenceStore(getPreferenceStore());
        addField(fontField);

        // Char remplacement group
        Group replaceGroup = createGroup("Characters replacement");
        Composite tableComposite = new Composite(replaceGroup, SWT.NONE);
        GridLayoutFactory.swtDefaults().numColumns(2).applyTo(tableComposite);
        GridDataFactory.swtDefaults().span(3, 1).grab(true, true).align(SWT.FILL, SWT.FILL).applyTo(tableComposite);

        charRemplacementViewer = new TableViewer(tableComposite, SWT.BORDER | SWT.FULL_SELECTION);
        Table table = charRemplacementViewer.getTable();
        GridDataFactory.swtDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).applyTo(charRemplacementViewer.getTable());
        charRemplacementViewer.setContentProvider(new MapContentProvider());
        // One text editor per column, in the same order as the column properties below.
        charRemplacementViewer.setCellEditors(new CellEditor[] { new TextCellEditor(table), new TextCellEditor(table) });
        charRemplacementViewer.setCellModifier(new MapCellModifier());
        charRemplacementViewer.setLabelProvider(new MapCellLabelProvider());
        charRemplacementViewer.setColumnProperties(new String[] { CHAR_COL, REMPLACEMENT_COL });
        // No sorting, so rows follow the HashMap's iteration order, which can change as entries
        // are added or removed.
        charRemplacementViewer.setSorter(null);

        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // Char column
        TableColumn charCol = new TableColumn(table, SWT.NONE);
        charCol.setText("Char");
        charCol.setWidth(200);

        // Remplacement column
        TableColumn remplacementCol = new TableColumn(table, SWT.NONE);
        remplacementCol.setText("Remplacement");
        remplacementCol.setWidth(200);

        String preference = HLServicesPreferenceInitializer.getPreferenceNode().get(
                "TRACE__FORMAT__REMPLACEMENT_CHAR_MAP", "");
        // An empty stored value falls back to the default map, and so does the empty string saved
        // after every row was removed.
        if (preference.isEmpty()) {
            preference = HLServicesPreferenceInitializer.getDefaultPreferenceNode().get(
                    "TRACE__FORMAT__REMPLACEMENT_CHAR_MAP", "");
        }

        initializeInput(preference);

        // Buttons
        Composite buttonComposite = new Composite(tableComposite, SWT.NONE);
        GridLayoutFactory.swtDefaults().applyTo(buttonComposite);
        GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING).applyTo(buttonComposite);

        Button addButton = new Button(buttonComposite, SWT.NONE);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(addButton);
        addButton.setText("Add");
        addButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Starts from the number of existing placeholder keys. Example: with new_value and
                // new_value1 present the count is 2, and new_value2 is free, so a row new_value2
                // mapped to new_remplacement2 is added. With none present the count is 0 and the
                // key is plain new_value.
                int newValueCount = 0;
                for (String key : charRemplacementMap.keySet()) {
                    if (key.startsWith("new_value")) {
                        newValueCount++;
                    }
                }

                // The count is raised past the keys still in use, so no row is overwritten.
                while (charRemplacementMap.containsKey("new_value" + (newValueCount > 0 ? newValueCount : ""))) {
                    newValueCount++;
                }
                charRemplacementMap.put("new_value" + (newValueCount > 0 ? newValueCount : ""), "new_remplacement"
                        + (newValueCount > 0 ? newValueCount : ""));
                charRemplacementViewer.refresh(true);
            }

        });

        final Button removeButton = new Button(buttonComposite, SWT.NONE);
        removeButton.setText("Remove");
        removeButton.addSelectionListener(new SelectionAdapter() {

            @SuppressWarnings("unchecked")
            @Override
            public void widgetSelected(SelectionEvent e) {
                IStructuredSelection selection = (IStructuredSelection) charRemplacementViewer.getSelection();
                if (!selection.isEmpty()) {
                    // Only the first selected row is removed; the table allows a single selection
                    // because SWT.MULTI is not set.
                    Entry<String, String> keySelected = (Entry<String, String>) selection.getFirstElement();
                    charRemplacementMap.remove(keySelected.getKey());

                    charRemplacementViewer.refresh(true);
                }
            }
        });
        // Disabled until a row is selected; the listener below keeps it in step with the
        // selection.
        removeButton.setEnabled(false);

        charRemplacementViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                removeButton.setEnabled(!charRemplacementViewer.getSelection().isEmpty());
            }
        });
    }

    private void initializeInput(String stringedMap) {
        // deserialize map
        charRemplacementMap = new HashMap<String, String>();
        if (!stringedMap.isEmpty()) {
            // The limit of -1 keeps empty trailing fields, so an empty last value survives. Fields
            // pair up by position: a"b"c"d gives a mapped to b and c mapped to d. The string must
            // hold an even number of fields.
            String[] splitedMap = stringedMap.split(String.valueOf('"'), -1);
            for (int i = 0; i < splitedMap.length; i = i + 2) {
                charRemplacementMap.put(splitedMap[i], splitedMap[i + 1]);
            }
        }
        // Setting the new map as input replaces every row, which is how performDefaults discards
        // unsaved edits.
        charRemplacementViewer.setInput(charRemplacementMap);
    }

    /**
     * Content provider for map to table conversion.
     */
    public class MapContentProvider implements IStructuredContentProvider {

        @Override
        public Object[] getElements(Object inputElement) {
            // Rows are the map's entries, so the label provider and getValue receive Map.Entry
            // objects directly; any other input gives an empty table.
            if (inputElement instanceof Map<?, ?>) {
                return ((Map<?, ?>) inputElement).entrySet().toArray();
            }
            return new Object[0];
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        @Override
        public void dispose() {
        }
    }

    /**
     * Cell modifier for map table values.
     */
    public class MapCellModifier implements ICellModifier {

        @Override
        public boolean canModify(Object element, String property) {
            // Both columns are always editable; validation happens in modify.
            return true;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object getValue(Object element, String property) {
            if (CHAR_COL.equals(property)) {
                return ((Entry<String, String>) element).getKey();
            } else {
                return ((Entry<String, String>) element).getValue();
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void modify(Object element, String property, Object value) {
            // The value comes from a TextCellEditor, so it is a String.
            String stringValue = (String) value;
            // An invalid value is refused after the warning.
            if (!isStringValid(stringValue)) {
                return;
            }

            // Unlike getValue, modify receives the TableItem, whose data is the row's map entry.
            Map.Entry<String, String> entry = (Entry<String, String>) ((TableItem) element).getData();
            if (CHAR_COL.equals(property)) {
                // Renaming a key removes the old entry and adds a new one; a name already used by
                // another row is refused, so that row's value is kept.
                if (!stringValue.equals(entry.getKey()) && charRemplacementMap.containsKey(stringValue)) {
                    return;
                }
                // The old key is removed before the new one is put, so renaming a key to itself
                // leaves a single entry with its value unchanged.
                charRemplacementMap.remove(entry.getKey());
                charRemplacementMap.put(stringValue, entry.getValue());
            } else {
                // setValue on a HashMap entry writes through to the map, so no put is needed.
                entry.setValue(stringValue);
            }

            charRemplacementViewer.refresh(true);
        }
    }

    public class MapCellLabelProvider extends LabelProvider implements ITableLabelProvider {

        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public String getColumnText(Object element, int columnIndex) {
            // Column 0 shows the key; any other index shows the replacement.
            if (columnIndex == 0) {
                return ((Entry<String, String>) element).getKey();
            } else {
                return ((Entry<String, String>) element).getValue();
            }
        }

    }

    @Override
    public boolean performOk() {
        // serialize map
        try {
            // Example: a map with a mapped to b and c mapped to d becomes a"b"c"d, which
            // initializeInput splits back into the same pairs. An empty map gives an empty string.
            StringBuffer mapStringBuffer = new StringBuffer();
            // Writes key"value pairs joined by a double quote, which isStringValid keeps out of
            // keys and values.
            for (String key : charRemplacementMap.keySet()) {
                if (mapStringBuffer.length() != 0) {
                    mapStringBuffer.append('"');
                }
                mapStringBuffer.append(key + '"' + charRemplacementMap.get(key));
            }
            HLServicesPreferenceInitializer.getPreferenceNode().put("TRACE__FORMAT__REMPLACEMENT_CHAR_MAP",
                    mapStringBuffer.toString());
            // flush writes the node to its backing store. On failure the error is logged and the
            // super.performOk result is still returned.
            HLServicesPreferenceInitializer.getPreferenceNode().flush();
        } catch (BackingStoreException e) {
            Activator.log(e, "Unable to save char remplacement in preference file");
        }
        return super.performOk();
    }

    @Override
    protected void performDefaults() {
        // Only the table is reset; nothing is stored until performOk runs.
        initializeInput(HLServicesPreferenceInitializer.getDefaultPreferenceNode().get(
                "TRACE__FORMAT__REMPLACEMENT_CHAR_MAP", ""));

        super.performDefaults();
    }

    /**
     * Verify if the string entered is correct
     * 
     * @param string
     *            Not {@code null} string that need to be verified
     * @return True if the string is correct, false otherwise
     */
    private boolean isStringValid(String string) {
        // check the double quote, which separates the stored keys and values
        if (string.indexOf('"') >= 0) {
            openWrongSyntaxDialog("\"");
            return false;
        }
        // check \r \n \x**
        Pattern pattern = Pattern.compile("\\\\[^xrn]");
        Matcher matcher = pattern.matcher(string);
        if (matcher.find()) {
            openWrongSyntaxDialog(matcher.group(0));
            return false;
        }
        // check \x00
        pattern = Pattern.compile("\\\\x00");
        matcher = pattern.matcher(string);
        if (matcher.find()) {
            openWrongSyntaxDialog(matcher.group(0));
            return false;
        }
        // check invalid remplacement
        pattern = Pattern.compile("\\\\x[\\dA-F]{1}$");
        matcher = pattern.matcher(string);
        if (matcher.find()) {
            openWrongSyntaxDialog(matcher.group(0));
            return false;
        }
        return true;
    }

    private void openWrongSyntaxDialog(String notAllowedString) {
        // Shows the offending text after a > marker, together with the supported escapes. The
        // dialog only warns; the caller refuses the value.
        MessageDialog
                .openWarning(
                        getShell(),
                        "Unsupported syntax",
                        "Following syntax is not supported:\n>"
                                + notAllowedString
                                + "\n\nOnly \\r,\\n and \\xYY (where YY is an ASCII code in hexa different of 00) are supported.");
    }

}
