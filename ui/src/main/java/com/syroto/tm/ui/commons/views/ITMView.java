package com.syroto.tm.ui.commons.views;

import com.syroto.tm.model.targetmanagement.ComputerPort;

import org.eclipse.ui.IViewPart;

/**
 * A view that shows one port at a time, and may be pinned to it.
 */
public interface ITMView extends IViewPart {

	/**
	 * @return the port the view shows, or null
	 */
	ComputerPort getCurrentPort();

	/**
	 * @return true when the view stays on its port whatever port is checked in the Devices view
	 */
	boolean isPinned();
}
