package com.syroto.tm.ui.backtraces;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.commons.views.AbstractTMPage;
import com.syroto.tm.ui.commons.views.AbstractTMPageBookView;

/**
 * View displaying backtraces, with one page per port.
 */
public class BacktracesView extends AbstractTMPageBookView {

    /** The ID of the view as specified by the extension. */
    public final static String ID = "com.syroto.tm.ui.backtraces";

    @Override
    protected AbstractTMPage createTMPage(ComputerPort port) {
        // Called once per port; each port gets its own backtraces page.
        return new BacktracesPage(port);
    }


}
