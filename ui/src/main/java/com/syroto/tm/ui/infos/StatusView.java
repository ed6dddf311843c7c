/*
 * Page-book view that gives each computer port its own StatusPage, created by createTMPage for
 * that port.
 */
package com.syroto.tm.ui.infos;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.commons.views.AbstractTMPage;
import com.syroto.tm.ui.commons.views.AbstractTMPageBookView;

public class StatusView extends AbstractTMPageBookView {
    public static final String ID = "com.syroto.tm.ui.status";

	@Override
	protected AbstractTMPage createTMPage(ComputerPort port) {
		
		return new StatusPage(port);
	}
}
