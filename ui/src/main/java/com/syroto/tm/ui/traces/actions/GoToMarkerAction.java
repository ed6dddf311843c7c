/*
 * Action that asks the traces page to jump to a marker; it starts disabled.
 */
package com.syroto.tm.ui.traces.actions;

import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.traces.TracesPage;

import java.util.List;

public class GoToMarkerAction extends AbstractTracesViewAction {

    public GoToMarkerAction(TracesPage tracesViewPage) {
        super(tracesViewPage);
        setText("Quick Acces to a specific marker");
        setToolTipText("Quick Acces to a specific marker");
        setImageDescriptor(Activator.getImageDescriptor("icons/searchMarker.png"));
        // The listener enables the action when a reported marker list has at least one entry and
        // disables it when the list is empty.
        TracesPage.MarkerListener markerListener = new TracesPage.MarkerListener() {

            public void markerListChanged(List<Integer> newMarkers) {
                setEnabled(newMarkers.size() > 0);
            }

        };
        tracesViewPage.addMarkerListener(markerListener);
        setEnabled(false);
    }

    public void run() {

        getTracesViewPage().goToMarker();

    }

}
