package com.syroto.tm.ui.memory.object;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.commons.views.AbstractTMPage;
import com.syroto.tm.ui.commons.views.AbstractTMPageBookView;

/**
 * Open AT Objects view.
 * <p>
 * This view lets you to show flash objects.
 * 
 */
public class ObjectMemoryView extends AbstractTMPageBookView {

    /**
     * Identifier under which the view is registered.
     */
    public static final String ID = "com.syroto.tm.ui.object";

    @Override
    protected AbstractTMPage createTMPage(final ComputerPort port) {

        return new ObjectMemoryPage(port);
    }
}
