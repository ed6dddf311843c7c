package com.syroto.tm.ui.traces.dialogs;

import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.traces.TracesPage;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog which allow user to choose the ID of the marker to select in the
 * table
 * 
 */
public class GoToMarkerDialog extends Dialog {
	// The combo viewer which contains the marker ID
	private ComboViewer markerIdsCombo;
	// The page used to highlight the marker in the table
	private TracesPage tracesViewPage;
	// Listener to get notification when the marker list changed
	private TracesPage.MarkerListener markerListener;

	/**
	 * Constructor
	 * 
	 * @param parentShell
	 *            : parent shell
	 * @param tracesViewPage
	 *            : the page used to select the marker in the table
	 */
	public GoToMarkerDialog(Shell parentShell, TracesPage tracesViewPage) {
		super(parentShell);
		this.tracesViewPage = tracesViewPage;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);

		shell.setText("Quick acces to a specific marker");
		shell.setImage(Activator.getImage("icons/addMarker.png"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Main composite
		Composite composite = new Composite(parent, SWT.NONE);

		// Group composite (contains the marker selection widgets)
		Group group = new Group(composite, SWT.SHADOW_IN);
		group.setText("Go to marker");
		// These bounds are later overridden by pack, which sizes the group to its contents.
		group.setBounds(10, 10, 300, 200);
		GridLayout grid = new GridLayout();
		grid.numColumns = 2;
		group.setLayout(grid);

		// Label
		Label label = new Label(group, SWT.NONE);
		label.setText("Choose the ID of the marker that you want to display :");

		// Combo viewer with all the marker IDs
		markerIdsCombo = new ComboViewer(group);
		markerIdsCombo.setContentProvider(new ArrayContentProvider());
		markerIdsCombo.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((Integer) element).toString();
			}
		});
		// Markers are listed in ascending numeric order, whatever order the page returns them in.
		markerIdsCombo.setComparator(new ViewerComparator() {
			public int compare(Viewer viewer, Object e1, Object e2) {
				Integer first = (Integer) e1;
				Integer second = (Integer) e2;
				return first.compareTo(second);
			}
		});
		// Add the input data
		List<Integer> markerIndexes = tracesViewPage.getMarkerIndexes();
		markerIdsCombo.setInput(markerIndexes);
		// The first marker becomes the initial choice; an empty marker list throws here, so the
		// caller must open this dialog only when markers exist.
		markerIdsCombo.setSelection(new StructuredSelection(markerIndexes
				.get(0)));

		group.pack();

		// Register a listener to detect when the list of marker changed
		markerListener = new TracesPage.MarkerListener() {
			@Override
			public void markerListChanged(List<Integer> newMarkers) {
				// Replacing the input may drop the current selection if its marker no longer
				// exists.
				markerIdsCombo.setInput(newMarkers);
			}
		};
		tracesViewPage.addMarkerListener(markerListener);

		return composite;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void okPressed() {
		// Unregister the marker listener
		tracesViewPage.removeMarkerListener(markerListener);

		// Get the selected index
		StructuredSelection selection = (StructuredSelection) markerIdsCombo
				.getSelection();
		// Select the marker in the trace table
		tracesViewPage.highlightTableLineThatMatchToASpecificMarker((Integer) selection.getFirstElement());

		// The listener is removed before reading the selection so no list change can arrive
		// mid-way.
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		// Unregister the marker listener
		tracesViewPage.removeMarkerListener(markerListener);

		super.cancelPressed();
	}

	@Override
	protected void handleShellCloseEvent() {
		// Unregister the marker listener
		tracesViewPage.removeMarkerListener(markerListener);

		super.handleShellCloseEvent();
	}

}
