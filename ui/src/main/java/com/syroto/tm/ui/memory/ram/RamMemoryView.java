/*
 * Page-book view for RAM memory that creates one RamMemoryPage for each computer port the base
 * view hands to it.
 */
package com.syroto.tm.ui.memory.ram;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.commons.views.AbstractTMPage;
import com.syroto.tm.ui.commons.views.AbstractTMPageBookView;

public class RamMemoryView extends AbstractTMPageBookView {

    public static final String ID = "com.syroto.tm.ui.ram";

    @Override
    protected AbstractTMPage createTMPage(ComputerPort port) {
        return new RamMemoryPage(port);
    }

}
