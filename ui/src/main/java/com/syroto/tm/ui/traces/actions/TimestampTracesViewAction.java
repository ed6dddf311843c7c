/*
 * Check-box action that toggles timestamp display on a traces page; its checked state starts from
 * the page's isTimestamp and each run calls switchTimestamp on the page.
 */
package com.syroto.tm.ui.traces.actions;

import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.traces.TracesPage;

public class TimestampTracesViewAction extends AbstractTracesViewAction {

	public TimestampTracesViewAction(TracesPage tracesViewPage) {
		super(tracesViewPage, "Timestamping", AS_CHECK_BOX);
		// Runs after super, so this text replaces Timestamping.
		setText("Show traces' timestamp");
		setToolTipText("Show traces' timestamp");
		setImageDescriptor(Activator.getImageDescriptor("icons/time.png"));
		setChecked(tracesViewPage.isTimestamp());
	}

	@Override
	public void run() {
		getTracesViewPage().switchTimestamp();
	}
}
