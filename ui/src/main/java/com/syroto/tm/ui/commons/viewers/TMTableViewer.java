package com.syroto.tm.ui.commons.viewers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A table viewer of the TM pages, in a composite of its own that its parent's grid lays out. Columns
 * are known by their title. Each has a weight: the visible columns share the table width in
 * proportion to their weights whenever the composite is resized, before the resize listeners that a
 * page adds run, so a page may set other widths after it. A column given a comparator sorts the
 * rows on a click on its header, a second click reversing the order. Label providers may give
 * tooltips.
 * 
 * @param <T>
 *            the type of the rows
 */
public class TMTableViewer<T> extends Composite {

	/** Height hint of a table that fills its cell, so that a page does not grow with the rows. */
	private static final int HEIGHT_HINT = 150;

	/** Height hint of a compact table, which keeps this height. */
	private static final int COMPACT_HEIGHT_HINT = 90;

	private final TableViewer tableViewer;

	/**
	 * layoutColumns reads a weight for every resizable column, so each column of the table must be
	 * added through addColumn.
	 */
	private final Map<TableColumn, Integer> weights = new HashMap<TableColumn, Integer>();

	/**
	 * Only sortable columns have an entry; sort(String, boolean) checks for one before sorting.
	 */
	private final Map<TableColumn, Comparator<T>> comparators = new HashMap<TableColumn, Comparator<T>>();

	/**
	 * One instance serves every column: sort changes its comparator and direction in place.
	 */
	private final ColumnComparator columnComparator = new ColumnComparator();

	/**
	 * Creates the composite, its table and viewer, and gives the composite its grid layout data.
	 * 
	 * @param parent
	 *            a composite with a grid layout
	 * @param toolkit
	 *            the toolkit of the page
	 * @param compact
	 *            true for a small table of fixed height that does not take the free vertical space
	 *            of its parent, false for a table that fills it
	 */
	public TMTableViewer(Composite parent, FormToolkit toolkit, boolean compact) {
		// The composite, not the table, takes the parent's grid data; the table fills it through
		// the fill layout.
		super(parent, SWT.NONE);
		toolkit.adapt(this);
		setLayout(new FillLayout());
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, !compact);
		layoutData.heightHint = compact ? COMPACT_HEIGHT_HINT : HEIGHT_HINT;
		setLayoutData(layoutData);

		Table table = toolkit.createTable(this, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL
				| SWT.H_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		tableViewer = new TableViewer(table);
		// Without this call the tooltips that label providers give are never shown.
		ColumnViewerToolTipSupport.enableFor(tableViewer);

		// Added before any listener of the page, so it runs first on each resize.
		addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				layoutColumns();
			}
		});
	}

	/**
	 * Adds a column at the right of the table.
	 * 
	 * @param title
	 *            the header text, which names the column
	 * @param labelProvider
	 *            the label provider of the column cells
	 * @param weight
	 *            the share of the table width given to the column
	 * @param comparator
	 *            the ascending order of the rows on this column, or null if the column does not
	 *            sort
	 */
	public void addColumn(String title, CellLabelProvider labelProvider, int weight, Comparator<T> comparator) {
		TableViewerColumn viewerColumn = new TableViewerColumn(tableViewer, SWT.LEFT);
		viewerColumn.setLabelProvider(labelProvider);
		final TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		// The weight stands as the width until layoutColumns gives a share; layoutColumns leaves
		// it while the composite has no width.
		column.setWidth(weight);
		weights.put(column, Integer.valueOf(weight));
		if (comparator != null) {
			comparators.put(column, comparator);
			column.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// A click on the column already sorted flips its direction; a click on any
					// other column starts ascending.
					boolean reverse = getTable().getSortColumn() == column && !columnComparator.reverse;
					sort(column, reverse);
				}
			});
		}
		// The new column takes its share at once, and the other columns shrink to make room.
		layoutColumns();
	}

	/**
	 * Sorts the rows on a column.
	 * 
	 * @param columnTitle
	 *            the title of a column given a comparator; other titles are ignored
	 * @param reverse
	 *            true for the reverse of the column's comparator order
	 */
	public void sort(String columnTitle, boolean reverse) {
		TableColumn column = getColumn(columnTitle);
		if (column != null && comparators.containsKey(column)) {
			sort(column, reverse);
		}
	}

	private void sort(TableColumn column, boolean reverse) {
		columnComparator.comparator = comparators.get(column);
		columnComparator.reverse = reverse;
		getTable().setSortColumn(column);
		getTable().setSortDirection(reverse ? SWT.DOWN : SWT.UP);
		// Setting the comparator the viewer already holds does not sort again, so the changed
		// shared instance needs an explicit refresh.
		if (tableViewer.getComparator() == columnComparator) {
			tableViewer.refresh();
		} else {
			tableViewer.setComparator(columnComparator);
		}
	}

	/**
	 * Shows or hides a column. A hidden column has no width and cannot be resized; a column shown
	 * again gets its share of the width back.
	 * 
	 * @param columnTitle
	 *            the title of the column
	 * @param visible
	 *            true to show the column
	 */
	public void setColumnVisible(String columnTitle, boolean visible) {
		TableColumn column = getColumn(columnTitle);
		if (column != null) {
			// The resizable flag doubles as visibility: layoutColumns counts and sizes only
			// resizable columns, so a hidden column keeps out of the weight total.
			column.setResizable(visible);
			if (visible) {
				layoutColumns();
			} else {
				column.setWidth(0);
			}
		}
	}

	/**
	 * Gives each visible column its share of the table width. The width is taken from this
	 * composite, which the table fills: on a resize of the composite the table has not been laid
	 * out yet.
	 */
	private void layoutColumns() {
		// The table's trim, its border and scroll bar, is taken off so the columns fit without a
		// horizontal scroll bar.
		int width = getClientArea().width - getTable().computeTrim(0, 0, 0, 0).width;
		int total = 0;
		for (TableColumn column : getTable().getColumns()) {
			if (column.getResizable()) {
				total += weights.get(column).intValue();
			}
		}
		// With no width yet, or no visible column, widths are left as they are; this also avoids a
		// division by zero.
		if (width > 0 && total > 0) {
			for (TableColumn column : getTable().getColumns()) {
				if (column.getResizable()) {
					// Integer division rounds down: weights 1, 1 and 1 over 100 pixels give 33
					// each and leave 1 pixel unused.
					column.setWidth(weights.get(column).intValue() * width / total);
				}
			}
		}
	}

	private TableColumn getColumn(String columnTitle) {
		for (TableColumn column : getTable().getColumns()) {
			// With duplicate titles only the first matching column is found.
			if (column.getText().equals(columnTitle)) {
				return column;
			}
		}
		return null;
	}

	/**
	 * Refreshes every row from the input.
	 */
	public void refresh() {
		tableViewer.refresh();
	}

	/**
	 * Refreshes every row from the input, then shows the last added row unless scrolling is locked.
	 * 
	 * @param scrollLocked
	 *            true to keep the rows where they are
	 * @param lastAdded
	 *            the row to show, or null
	 */
	public void refresh(boolean scrollLocked, T lastAdded) {
		tableViewer.refresh();
		if (!scrollLocked && lastAdded != null) {
			// The row is revealed after the refresh, once the table holds it.
			tableViewer.reveal(lastAdded);
		}
	}

	/**
	 * @return the selected rows, in table order; empty when none is selected
	 */
	@SuppressWarnings("unchecked")
	public List<T> getSelection() {
		// The selection is copied, so the caller may change the list.
		return new ArrayList<T>(((IStructuredSelection) tableViewer.getSelection()).toList());
	}

	/**
	 * Selects one row.
	 * 
	 * @param element
	 *            the row to select
	 * @param reveal
	 *            true to scroll the row into view
	 */
	public void setSelection(T element, boolean reveal) {
		tableViewer.setSelection(new StructuredSelection(element), reveal);
	}

	/**
	 * @return the input given to {@link #setInput(Object)}, or an empty collection when it is null
	 *         or not a collection
	 */
	@SuppressWarnings("unchecked")
	public Collection<T> getInput() {
		Object input = tableViewer.getInput();
		if (input instanceof Collection) {
			return (Collection<T>) input;
		}
		return Collections.emptyList();
	}

	/**
	 * Sets the input of the viewer.
	 * 
	 * @param input
	 *            the input, null for an empty table
	 */
	public void setInput(Object input) {
		tableViewer.setInput(input);
	}

	/**
	 * Sets the content provider of the viewer.
	 * 
	 * @param contentProvider
	 *            the content provider, which gives the rows of the input
	 */
	public void setContentProvider(IContentProvider contentProvider) {
		tableViewer.setContentProvider(contentProvider);
	}

	/**
	 * Adds a listener told when the selected rows change.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		tableViewer.addSelectionChangedListener(listener);
	}

	/**
	 * @return the table widget
	 */
	public Table getTable() {
		return tableViewer.getTable();
	}

	/**
	 * @return the wrapped viewer, for filters, drag and copy
	 */
	public TableViewer getTableViewer() {
		return tableViewer;
	}

	/**
	 * Orders the rows with the comparator of the sort column.
	 */
	private class ColumnComparator extends ViewerComparator {

		private Comparator<T> comparator;

		private boolean reverse;

		@Override
		@SuppressWarnings("unchecked")
		public int compare(Viewer viewer, Object e1, Object e2) {
			// Never null here, since sort only installs this comparator for columns that have one;
			// the rows must be of type T.
			int order = comparator.compare((T) e1, (T) e2);
			return reverse ? -order : order;
		}
	}
}
