/*
 * Base action that holds the TracesPage it acts on and gives it to subclasses through
 * getTracesViewPage; the one-argument constructor uses empty text and the AS_UNSPECIFIED style.
 */
package com.syroto.tm.ui.traces.actions;

import com.syroto.tm.ui.traces.TracesPage;

import org.eclipse.jface.action.Action;

public class AbstractTracesViewAction extends Action {

    private TracesPage tracesViewPage;

    public AbstractTracesViewAction(TracesPage tracesViewPage) {
        this(tracesViewPage, "", AS_UNSPECIFIED);
    }

    public AbstractTracesViewAction(TracesPage tracesViewPage, String text, int style) {
        super(text, style);
        this.tracesViewPage = tracesViewPage;
    }

    public TracesPage getTracesViewPage() {
        return tracesViewPage;
    }

}
