/*
 * Abstract SWT composite that puts a filter row above viewers built by a subclass and sends the
 * row's input back to that subclass. Typing in the text field calls applyFilter with the text.
 * Ticking Case sensitive stores the flag and reapplies the current text. Ticking the
 * application-flows box saves its state to the Activator's preference store and calls
 * flowFilterCheckBoxHasBeenSwitched. The filter row is built before addViewersComponent runs, so
 * subclasses can read flowFilterButton there.
 */
package com.syroto.tm.ui.traces.dialogs;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.Activator;
import com.wavecom.openat.ide.commons.ui.utils.RegexUtil;

import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractFilteredViewersComposite extends Composite {

    /**
     * Composite-level case flag; subclasses copy it into their filters in applyFilter, and the
     * filters never read it directly.
     */
    private boolean caseSensitive;
    private Text filterText;
    private Button caseSensitiveButton;
    protected Button flowFilterButton;

    private ComputerPort port;

    /**
     * port is set before createContents so that getPort works inside the subclass's
     * addViewersComponent, which runs during this super constructor and before any subclass field
     * initializers.
     */
    protected AbstractFilteredViewersComposite(Composite parent, int style, ComputerPort port) {
        super(parent, style);
        this.port = port;
        createContents();
    }

    private void createContents() {

        setLayout(new GridLayout());

        addFilterComponent(this);
        addViewersComponent(this);

    }

    protected void addFilterComponent(AbstractFilteredViewersComposite parent) {

        Composite filterComposite = new Composite(parent, SWT.NONE);
        filterComposite.setLayout(new GridLayout(3, false));
        filterComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        final Label filterLabel = new Label(filterComposite, SWT.NONE);
        filterLabel.setText("Filter (* = any string, ? = any character): ");
        // Spanning all 3 grid columns puts the label on a row of its own, leaving the text field
        // and the two check boxes to share the next row.
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        filterLabel.setLayoutData(gd);

        filterText = new Text(filterComposite, SWT.BORDER);
        // This is set before the modify listener is added, so it does not trigger applyFilter
        // while the subclass viewers are still unbuilt.
        filterText.setText("");

        filterText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        filterText.addModifyListener(new FilterTextChanged());

        caseSensitiveButton = new Button(filterComposite, SWT.CHECK);
        caseSensitiveButton.setText("Case sensitive");
        caseSensitiveButton.addSelectionListener(new ButtonSelectionListener());

        flowFilterButton = new Button(filterComposite, SWT.CHECK);
        flowFilterButton.setText("Display only application flows");
        // The initial state comes from the preference that the listener below writes, so the
        // choice persists between uses.
        flowFilterButton.setSelection(Activator.getDefault().getPreferenceStore()
                .getBoolean("TRACE__DISPLAY_ONLY_APP_FLOWS"));
        flowFilterButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Button button = (Button) e.getSource();
                Activator.getDefault().getPreferenceStore()
                        .setValue("TRACE__DISPLAY_ONLY_APP_FLOWS", button.getSelection());
                flowFilterCheckBoxHasBeenSwitched();
            }
        });
    }

    protected abstract void addViewersComponent(AbstractFilteredViewersComposite parent);

    protected abstract void applyFilter(String filter);

    protected abstract void flowFilterCheckBoxHasBeenSwitched();

    protected abstract List<StructuredViewer> getStructuredViewers();

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    class FilterTextChanged implements ModifyListener {
        public void modifyText(ModifyEvent e) {
            Text source = (Text) e.getSource();
            applyFilter(source.getText());
        }
    }

    class ButtonSelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            Button button = (Button) e.getSource();
            // Only the case button is registered with this listener; the current text is reapplied
            // so the new case rule takes effect at once.
            if (button.equals(caseSensitiveButton)) {
                setCaseSensitive(button.getSelection());
                applyFilter(filterText.getText());
            } else if (button.equals(flowFilterButton)) {
                // Handled by the flow filter button's own listener
            }
        }
    }

    /**
     * Non-static inner class, so instances need an enclosing composite; its caseSensitive flag is
     * separate from the composite's and must be set explicitly.
     */
    public abstract class AbstractStringViewerFilter extends ViewerFilter {

        private String currentFilter = "";
        private boolean caseSensitive;

        public void setCurrentFilter(String currentFilter) {
            // Stores the result of RegexUtil.escapeRegexForSearch rather than the raw text, so
            // getCurrentFilter returns the converted pattern.
            this.currentFilter = RegexUtil.escapeRegexForSearch(currentFilter);
        }

        public void setCaseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }

        public String getCurrentFilter() {
            return currentFilter;
        }
    }

    protected ComputerPort getPort() {
        return port;
    }
}
