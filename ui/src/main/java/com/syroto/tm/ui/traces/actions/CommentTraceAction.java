/*
 * Action on the selected trace that asks the page to comment it and then shows the Comment column;
 * its base class enables it only while traces are selected.
 */
package com.syroto.tm.ui.traces.actions;

import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.traces.TracesPage;

public class CommentTraceAction extends AbstractOnSelectedTraceAction {

    public CommentTraceAction(TracesPage tracesViewPage) {
        super(tracesViewPage);
        setText("Add a comment");
        setToolTipText("Add a comment");
        setImageDescriptor(Activator.getImageDescriptor("icons/addComment.png"));
    }

    public void run() {
        // Comment selected trace
        getTracesViewPage().commentTrace();
        // Display Comment column
        getTracesViewPage().setCommentColumnVisible(true);
    }

}
