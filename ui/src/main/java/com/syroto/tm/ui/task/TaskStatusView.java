/*
 * Page-book view that creates one TaskStatusPage for each ComputerPort; the base view decides when
 * createTMPage is called and shows the page.
 */
package com.syroto.tm.ui.task;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.commons.views.AbstractTMPage;
import com.syroto.tm.ui.commons.views.AbstractTMPageBookView;

public class TaskStatusView extends AbstractTMPageBookView {

    public static final String ID = "com.syroto.tm.ui.task";

    @Override
    protected AbstractTMPage createTMPage(ComputerPort port) {
        return new TaskStatusPage(port);
    }

}
