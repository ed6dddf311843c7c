/*
 * Check-box toolbar action for trace comments; each toggle calls switchComment on the traces page.
 */
package com.syroto.tm.ui.traces.actions;

import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.traces.TracesPage;

public class DisplayCommentViewAction extends AbstractTracesViewAction {

    public DisplayCommentViewAction(TracesPage tracesViewPage) {
        // "displaycomments" is only the initial text, and setText replaces it at once.
        super(tracesViewPage, "displaycomments", AS_CHECK_BOX);
        setText("Show traces' comments");
        setToolTipText("Show traces' comments");
        setImageDescriptor(Activator.getImageDescriptor("icons/comment.png"));
        // TracesPage.makeActions then sets the check state from the Comment column's visibility.
        setChecked(tracesViewPage.isTimestamp());
    }

    public void run() {
        getTracesViewPage().switchComment();
    }

}
