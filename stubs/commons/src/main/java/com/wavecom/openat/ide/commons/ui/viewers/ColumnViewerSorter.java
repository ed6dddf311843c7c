/*
 * Stand-in for the column sorter of another product's IDE commons (outside code that no registry serves):
 * only the members TM calls.
 */
package com.wavecom.openat.ide.commons.ui.viewers;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Sorts a table viewer on one column: a click on the column header sorts on it, a second click
 * reverses the order.
 */
public abstract class ColumnViewerSorter extends ViewerComparator {

	private final ColumnViewer viewer;

	private final TableColumn column;

	private int direction = SWT.UP;

	/**
	 * Hooks the sorter to the header of a column
	 * 
	 * @param viewer
	 *            the viewer to sort
	 * @param column
	 *            the column whose header sorts
	 */
	public ColumnViewerSorter(ColumnViewer viewer, TableColumn column) {
		this.viewer = viewer;
		this.column = column;
		column.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (ColumnViewerSorter.this.viewer.getComparator() == ColumnViewerSorter.this) {
					direction = direction == SWT.UP ? SWT.DOWN : SWT.UP;
				} else {
					direction = SWT.UP;
				}
				sort();
			}
		});
	}

	private void sort() {
		if (viewer instanceof TableViewer) {
			((TableViewer) viewer).getTable().setSortColumn(column);
			((TableViewer) viewer).getTable().setSortDirection(direction);
		}
		if (viewer.getComparator() == this) {
			viewer.refresh();
		} else {
			viewer.setComparator(this);
		}
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		int order = doCompare(viewer, e1, e2);
		return direction == SWT.UP ? order : -order;
	}

	/**
	 * Compares two elements in ascending order
	 * 
	 * @param viewer
	 *            the viewer
	 * @param e1
	 *            the first element
	 * @param e2
	 *            the second element
	 * @return a negative number, zero or a positive number as e1 comes before, with or after e2
	 */
	protected abstract int doCompare(Viewer viewer, Object e1, Object e2);
}
