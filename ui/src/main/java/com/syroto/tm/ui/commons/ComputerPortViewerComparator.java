/*
 * Orders ComputerPort elements in a JFace viewer by handing every comparison to the model's
 * ComputerPortComparator, so the viewer argument and label text play no part in the order.
 */
package com.syroto.tm.ui.commons;

import com.syroto.tm.model.util.ComputerPortComparator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class ComputerPortViewerComparator extends ViewerComparator {
	public ComputerPortComparator comparator = new ComputerPortComparator();

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {

		return comparator.compare(e1, e2);
	}

}
