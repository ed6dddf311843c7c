/*
 * Offers a Scroll Lock toggle for the memory page the action was built with. Made as a check-box
 * action, its checked state flips with each press.
 */
package com.syroto.tm.ui.memory.actions;

import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.memory.AbstractMemoryPage;

/**
 * Class ScrollMemvaluesViewAction : Scroll lock toggle for the memory view   
 */
public class ScrollMemvaluesViewAction extends AbstractMemoryViewAction {

	public ScrollMemvaluesViewAction(AbstractMemoryPage memoryViewPage) {
		super(memoryViewPage, "Scroll Lock", AbstractMemoryViewAction.AS_CHECK_BOX);
		setToolTipText("Scroll Lock");
        setImageDescriptor(Activator.getImageDescriptor("icons/scrollLock.gif"));
	}

	public void run() {
	}

}
