/*
 * Action on the selected trace that calls markTrace on the page to add or remove its marker; it is
 * enabled only while traces are selected.
 */
package com.syroto.tm.ui.traces.actions;

import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.traces.TracesPage;

public class MarkTraceAction extends AbstractOnSelectedTraceAction {

    public MarkTraceAction(TracesPage tracesViewPage) {
        super(tracesViewPage);
        setText("Add / Remove a marker");
        setToolTipText("Add / Remove a marker");
        setImageDescriptor(Activator.getImageDescriptor("icons/addMarker.png"));
    }

    public void run() {
        getTracesViewPage().markTrace();
    }

}
