/*
 * Check-box action on a traces page, labelled Scroll Lock with a scroll-lock icon; the page, text
 * and check-box style go to the AbstractTracesViewAction base.
 */
package com.syroto.tm.ui.traces.actions;

import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.traces.TracesPage;

public class ScrollTracesViewAction extends AbstractTracesViewAction {

	public ScrollTracesViewAction(TracesPage tracesViewPage) {
		super(tracesViewPage, "Scroll Lock", AS_CHECK_BOX);
		setToolTipText("Scroll Lock");
		setImageDescriptor(Activator.getImageDescriptor("icons/scrollLock.gif"));
	}

	@Override
	public void run() {
		// TODO Implement Scroll lock
	}
}
