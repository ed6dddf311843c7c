/*
 * Page-book view that builds a TracesPage for each ComputerPort through createTMPage; the base
 * AbstractTMPageBookView manages the pages.
 */
package com.syroto.tm.ui.traces;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.commons.views.AbstractTMPage;
import com.syroto.tm.ui.commons.views.AbstractTMPageBookView;

public class TracesView extends AbstractTMPageBookView {

    public static final String ID = "com.syroto.tm.ui.views.traces";

    @Override
    protected AbstractTMPage createTMPage(ComputerPort port) {
        return new TracesPage(port);
    }

}
