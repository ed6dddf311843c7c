/*
 * Page-book view that creates a new HeapStatusPage for each computer port and uses that page's ID
 * as its own.
 */
package com.syroto.tm.ui.heap;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.commons.views.AbstractTMPage;
import com.syroto.tm.ui.commons.views.AbstractTMPageBookView;

public class HeapStatusView extends AbstractTMPageBookView {

	public static final String ID = HeapStatusPage.ID; 

	@Override
	protected AbstractTMPage createTMPage(ComputerPort port) {
		return new HeapStatusPage(port);
	}

}
