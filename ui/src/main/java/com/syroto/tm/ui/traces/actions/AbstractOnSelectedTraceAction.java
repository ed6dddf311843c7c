/*
 * Base for actions on selected traces: each one starts disabled and, on every selection change of
 * the page's table viewer, is enabled only while TracesPage reports a non-empty selection.
 */
package com.syroto.tm.ui.traces.actions;

import com.syroto.tm.ui.traces.TracesPage;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public class AbstractOnSelectedTraceAction extends AbstractTracesViewAction {

    public AbstractOnSelectedTraceAction(TracesPage tracesViewPage) {
        this(tracesViewPage, "", AS_UNSPECIFIED);
    }

    public AbstractOnSelectedTraceAction(TracesPage tracesViewPage, String text, int style) {
        super(tracesViewPage, text, style);
        tracesViewPage.getTableViewer().addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {
                setEnabled(tracesViewPage != null && !tracesViewPage.getSelectedTraces().isEmpty());
            }

        });
        setEnabled(false);
    }

}
