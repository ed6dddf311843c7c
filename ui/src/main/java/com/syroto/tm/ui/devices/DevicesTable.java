package com.syroto.tm.ui.devices;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.TargetManager;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.ComputerPortLabelProvider;
import com.syroto.tm.ui.commons.ComputerPortViewerComparator;
import com.syroto.tm.ui.commons.ViewToPortLinkManager;
import com.syroto.tm.ui.devices.extension.ITableViewerCustomizer;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

/**
 * Override the {@link CheckboxTableViewer} to
 * <ul>
 * <li>keep track of {@link ICheckStateListener} in a map. So they can be properly removed when a {@link ISelectionChangedListener} is removed,
 * and so, avoid memory leaks.</li>
 * <li>Bind to the {@link IPreferenceStore#addPropertyChangeListener(IPropertyChangeListener listener)} and refresh the viewer on change</li>
 * </ul>
 */
public class DevicesTable extends CheckboxTableViewer {

	/**
	 * Create the table.
	 * 
	 * @param parent
	 */
	public DevicesTable(final Composite parent) {
		// SWT.SINGLE allows at most one selected row, which is why getSelectedPort treats any
		// other selection size as no port at all.
		super(new Table(parent, SWT.CHECK | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL));
		setContentProvider(new ArrayContentProvider());

		addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(final CheckStateChangedEvent event) {
				final ComputerPort checkedPort = (ComputerPort) event.getElement();
				// A check also makes the checked port the selected one, so both halves of the
				// DeviceViewSelection point at the same port after a click on a checkbox.
				setSelection(new DeviceViewSelection(checkedPort, checkedPort));
			}
		});
		// The viewer sorted.
		setComparator(new ComputerPortViewerComparator());

		// add default columns. Others can be added by implementing the
		// com.syroto.tm.ui.devicesTableCustomizer extension point.
		addColumn("Ports", "Computer ports", 80, null);
		addColumn("Type", "USB or Serial", 50, null);
		addColumn("Mode", "\"Development\" or \"Production\" mode", 80, null);
		setLabelProvider(new ComputerPortLabelProvider());
		// Extension customizers run after the three default columns and the label provider are in
		// place, so their columns come after "Mode" and they can rely on the viewer being
		// configured.
		readExtensionPointToAddColumns();

		// set headers visible
		getTable().setHeaderVisible(true);

		// Initial content
		setInput(TargetManager.eINSTANCE.getComputerPorts().values());

		// maybe at restart, there is something to do
		selectAndCheckDefault();

		// These hooks run after setInput and the default selection, so restoring the saved ports
		// does not trigger the model listener or the listeners registered here.
		hookPreferencesListener();
		hookModelListeners();
		hookDisposeListener();
		hookTooltip();
	}

	/**
	 *  Add a tooltip to the {@link Table}
	 */
	private void hookTooltip() {
		// An empty tooltip text suppresses the native table tooltip so it does not appear on top
		// of the custom tip shell built below.
		getTable().setToolTipText("");
		Listener labelListener = new Listener() {
			public void handleEvent(final Event event) {
				final Label label = (Label) event.widget;
				final Shell shell = label.getShell();
				switch (event.type) {
				case SWT.MouseDown:
					Event e = new Event();
					// The hovered TableItem is stored on the label under "_TABLEITEM" when the tip
					// is created, so a click on the tip can select that row.
					e.item = (TableItem) label.getData("_TABLEITEM");
					getTable().setSelection(new TableItem[] { (TableItem) e.item });
					// setSelection on the Table widget does not notify listeners, so the Selection
					// event is sent by hand so the viewer reacts as if the row itself had been
					// clicked.
					getTable().notifyListeners(SWT.Selection, e);
					// fall through
				case SWT.MouseExit:
					// Closing the shell disposes the label too; the table listener's tip field is
					// left pointing at the disposed shell, which is why the hover branch checks
					// isDisposed before disposing it again.
					shell.dispose();
					break;
				}
			}
		};

		Listener tableListener = new Listener() {
			Shell	tip		= null;
			Label	label	= null;

			public void handleEvent(final Event event) {
				switch (event.type) {
				case SWT.Dispose:
				case SWT.KeyDown:
				case SWT.MouseMove:
					// Dispose, key presses and mouse movement over the table all close any open
					// tip; with no tip open there is nothing to do.
					if (tip == null) {
						break;
					}
					tip.dispose();
					tip = null;
					label = null;
					break;
				case SWT.MouseHover:
					TableItem item = getTable().getItem(new Point(event.x, event.y));
					if (item != null) {
						// Only one tip exists at a time: a new hover replaces the previous shell.
						if (tip != null && !tip.isDisposed()) {
							tip.dispose();
						}
						tip = new Shell(getTable().getShell(), SWT.ON_TOP | SWT.TOOL);
						tip.setLayout(new FillLayout());
						label = new Label(tip, SWT.NONE);
						label.setForeground(getTable().getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
						label.setBackground(getTable().getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
						label.setData("_TABLEITEM", item);
						// The text depends on the check state, because the checked port is the one
						// that unpinned views follow.
						if (item.getChecked()) {
							label.setText(new StringBuilder(String.valueOf('['))
									.append(item.getText())
									.append("] dynamic (not pinned) views are focused on this port")
									.toString());
						} else {
							label.setText(new StringBuilder(String.valueOf('['))
									.append(item.getText())
									.append("] only pinned views are focused on this port")
									.toString());
						}
						label.addListener(SWT.MouseExit, labelListener);
						label.addListener(SWT.MouseDown, labelListener);
						Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
						Rectangle rect = item.getBounds(0);
						// The tip is placed over the first cell of the hovered row, converted to
						// display coordinates because the tip is a separate top-level shell.
						Point pt = getTable().toDisplay(rect.x, rect.y);
						tip.setBounds(pt.x, pt.y, size.x, size.y);
						tip.setVisible(true);
					}
				}
			}
		};
		getTable().addListener(SWT.Dispose, tableListener);
		getTable().addListener(SWT.KeyDown, tableListener);
		getTable().addListener(SWT.MouseMove, tableListener);
		getTable().addListener(SWT.MouseHover, tableListener);

	}

	// ********************************
	// **** Additional Table columns
	// ********************************

	/**
	 * Utility to read the com.syroto.tm.ui.devicesTableCustomizer extension
	 * point and create additional column
	 */
	private void readExtensionPointToAddColumns() {

		final IConfigurationElement[] configElements = Platform.getExtensionRegistry().getConfigurationElementsFor(
				CREATE_COLUMN_EXTPOINTID);
		// With no contributions the table keeps only the default columns.
		if ((configElements == null) || (configElements.length <= 0)) {
			return;
		}

		for (final IConfigurationElement configEl : configElements) {
			// Only elements named devicesTableCustomizer are used; other element kinds under the
			// extension point are ignored.
			if (configEl.getName().equals(COLUMN_CREATOR_ELT_ID)) {
				try {
					final Object columnCreatorObject = configEl.createExecutableExtension(ATT_NAME);
					// A contribution whose class does not implement ITableViewerCustomizer is
					// logged as a warning and skipped, and a CoreException from creating it is
					// logged, so one bad contribution never stops the remaining ones from loading.
					if (columnCreatorObject instanceof ITableViewerCustomizer) {
						final ITableViewerCustomizer columnCreator = (ITableViewerCustomizer) columnCreatorObject;
						columnCreator.customizeTableViewer(this);
					} else {
						Activator.log(
								"Implementation of " + CREATE_COLUMN_EXTPOINTID + " is not an instance of ITableViewerCustomizer", //$NON-NLS-1$ //$NON-NLS-2$
								IStatus.WARNING);
					}
				} catch (final CoreException e) {
					Activator.log(e);
				}
			}
		}
	}

	private void addColumn(final String name, final String tooltip, final int width, final CellLabelProvider labelProvider) {
		final TableColumn tableColumn = new TableColumn(getTable(), SWT.NONE);
		// With a null label provider the column takes its text from the viewer-wide label
		// provider; only a non-null provider gets a dedicated TableViewerColumn.
		if (labelProvider != null) {
			final TableViewerColumn tableViewerColumn = new TableViewerColumn(this, tableColumn);
			tableViewerColumn.setLabelProvider(labelProvider);
		}
		tableColumn.setText(name);
		tableColumn.setToolTipText(tooltip);
		tableColumn.setWidth(width);
	}

	// ********************************
	// **** DEFAULT SELECTION and CHECKING
	// ********************************

	private static final String					ATT_NAME				= "customizer";						//$NON-NLS-1$
	private static final String					COLUMN_CREATOR_ELT_ID	= "devicesTableCustomizer";			//$NON-NLS-1$
	private static final String					CREATE_COLUMN_EXTPOINTID= "com.syroto.tm.ui.devicesTableCustomizer";	//$NON-NLS-1$

	/**
	 * Check and/or select the port that should be checked or selected by default If no ports at stake, then
	 * use the saved values.
	 */
	private void selectAndCheckDefault() {
		// A saved port is restored only where the viewer has none of its own; a port already
		// selected or checked is never overwritten.
		final ComputerPort newSelectedPort = (getSelectedPort() == null ? ViewToPortLinkManager.getSavedSelectedPort()
				: null);
		final ComputerPort newCheckedPort = (getCheckedPort() == null ? ViewToPortLinkManager.getSavedCheckedPort() : null);

		if (newSelectedPort != null || newCheckedPort != null) {
			if (newSelectedPort != null) {
				super.setSelection(new StructuredSelection(newSelectedPort));
			}
			if (newCheckedPort != null) {
				setCheckedElements(new Object[] {newCheckedPort});
			}
			// One event is fired for both changes, carrying the combined DeviceViewSelection from
			// getSelection.
			fireSelectionChanged(new SelectionChangedEvent(this, getSelection()));
		}
	}

	/**
	 * Retrieve the focused port of the view, if there only one. Else, return null.
	 * 
	 * @return the focused ComputerPort, null if no focused port exist or if there are more than one.
	 */
	private ComputerPort getSelectedPort() {
		// super.getSelection is used because the overridden getSelection returns a
		// DeviceViewSelection, not the plain row selection.
		final IStructuredSelection selection = (IStructuredSelection) super.getSelection();
		if (selection.size() == 1) {
			return (ComputerPort) selection.getFirstElement();
		}
		return null;
	}

	/**
	 * Retrieve the checked port of the view, if there only one. Else, return null.
	 * 
	 * @return the checked ComputerPort, null if no checked port exist or if there are more than one.
	 */
	private ComputerPort getCheckedPort() {
		final Object[] checkedElements = getCheckedElements();
		// Returns null for zero or several checked rows, so a caller never sees an arbitrary pick
		// among them.
		if (checkedElements.length == 1) {
			return (ComputerPort) checkedElements[0];
		}
		return null;
	}

	/**
	 * Return the focused and checked port: a {@link DeviceViewSelection}. If one of the port doesn't
	 * exist, use the saved values.
	 * 
	 */
	@Override
	public ISelection getSelection() {
		// Each half falls back to its saved value on its own, so the result may mix a live checked
		// port with a saved selected port, or the reverse.
		ComputerPort checkedPort = getCheckedPort();
		if (checkedPort == null) {
			checkedPort = ViewToPortLinkManager.getSavedCheckedPort();
		}
		ComputerPort selectedPort = getSelectedPort();
		if (selectedPort == null) {
			selectedPort = ViewToPortLinkManager.getSavedSelectedPort();
		}
		return new DeviceViewSelection(checkedPort, selectedPort);

	}

	@Override
	public void setSelection(final ISelection selection) {
		if (selection instanceof DeviceViewSelection) {
			final DeviceViewSelection dvSel = (DeviceViewSelection) selection;
			// The checked port replaces every existing check, leaving exactly one checked row.
			setCheckedElements(new Object[] {dvSel.getCheckedPort()});
			setSelection(new StructuredSelection(dvSel.getSelectedPort()));
		} else {
			super.setSelection(selection);
		}
	}

	/**
	 * Both maps are keyed by the caller's listener so removeSelectionChangedListener can find and
	 * unregister the wrappers it created; without them the wrappers would keep the listener alive.
	 */
	private Map<ISelectionChangedListener, ICheckStateListener>	checkListenersMap	= new HashMap<ISelectionChangedListener, ICheckStateListener>();
	private Map<ISelectionChangedListener, ISelectionChangedListener>	selListenersMap	= new HashMap<ISelectionChangedListener, ISelectionChangedListener>();

	/**
	 * Add a listener that will be triggered when the selection or the checked elements are changed.
	 */
	@Override
	public void addSelectionChangedListener(final ISelectionChangedListener listener) {
		// Check changes do not raise selection events in the base viewer, so this wrapper relays
		// them to the listener as a selection change.
		final ICheckStateListener checkListener = new ICheckStateListener() {

			@Override
			public void checkStateChanged(final CheckStateChangedEvent event) {
				// when checking, recall the listener with the new selection provided
				listener.selectionChanged(new SelectionChangedEvent(DevicesTable.this, getSelection()));
			}
		};
		checkListenersMap.put(listener, checkListener);
		addCheckStateListener(checkListener);

		final ISelectionChangedListener selListener = new ISelectionChangedListener() {

			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				// when selecting, recall the listener with the new selection provided
				listener.selectionChanged(new SelectionChangedEvent(DevicesTable.this, getSelection()));
			}
		};
		selListenersMap.put(listener, selListener);
		// The wrapper is registered as a post-selection listener, so the caller's listener is
		// notified after post-selection changes and receives the DeviceViewSelection from
		// getSelection rather than the raw event.
		addPostSelectionChangedListener(selListener);
	}

	// ***************************
	// ***** Others Initializations
	// ***************************

	private void hookPreferencesListener() {
		preferencesListener = new IPropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent event) {
				// Port Color Type prod/dev has changed: refresh the viewer
				if (event.getProperty().equals("TMCONSOLE__DEV_COLOR")
						|| event.getProperty().equals("TMCONSOLE__PROD_COLOR")) {
					// A full refresh is needed because the development and production colours
					// apply to every row.
					refresh();
				}
			}
		};
		Activator.getDefault().getPreferenceStore().addPropertyChangeListener(preferencesListener);
	}

	private Adapter				modelListener		= null;
	private IPropertyChangeListener	preferencesListener	= null;

	private void hookModelListeners() {
		// Listener on the TargetManager model.
		modelListener = new EContentAdapter() {
			@Override
			public void notifyChanged(final Notification msg) {
				// The super call keeps EContentAdapter attached to newly added contained objects,
				// so changes on new ports are also reported here.
				super.notifyChanged(msg);
				// Touch notifications change nothing and would only cause needless refreshes.
				if (!msg.isTouch()) {
					// if computer port created
					if (msg.getFeature().equals(TargetmanagementPackage.Literals.TARGET_MANAGER__COMPUTER_PORTS)) {
						// A change in the port collection needs a full refresh, followed by
						// restoring the default selection and check when none is left.
						refresh();
						selectAndCheckDefault();
					} else if (msg.getFeature().equals(TargetmanagementPackage.Literals.COMPUTER_PORT__STATE)
							|| msg.getFeature().equals(
									TargetmanagementPackage.Literals.COMPUTER_PORT__LAST_DETECTED_TARGET_STATE)
							|| msg.getFeature().equals(
									TargetmanagementPackage.Literals.COMPUTER_PORT__ASSOCIATED_PROJECT)) {
						// Only the notifying element's row is refreshed for per-port state
						// changes.
						refresh(msg.getNotifier());
					}
				}
			}
		};
		TargetManager.eINSTANCE.eAdapters().add(modelListener);
	}

	private void hookDisposeListener() {
		// Add dispose listener to view
		getTable().addDisposeListener(new DisposeListener() {

			/**
			 * On view closing, unregister all the listeners and SAVE THE PORT!
			 */
			@Override
			public void widgetDisposed(final DisposeEvent e) {

				// Listen to color type (prod/dev) change in the preference to update color
				Activator.getDefault().getPreferenceStore().removePropertyChangeListener(preferencesListener);
				// Active model change
				TargetManager.eINSTANCE.eAdapters().remove(modelListener);

				// The listener removes itself once it has run so it runs only once.
				getTable().removeDisposeListener(this);
				// if the workbench is closing, do save the selected and checked ports
				if (PlatformUI.getWorkbench().isClosing()) {
					// Ports are saved only when the whole workbench closes; closing just this view
					// clears the saved ports so a reopened view starts with none.
					ViewToPortLinkManager.saveSelectedAndCheckedPort(getSelectedPort(), getCheckedPort());
				} else {
					ViewToPortLinkManager.deleteCheckedAndSelectedPort();
				}
			}
		});
	}

	@Override
	public void removeSelectionChangedListener(final ISelectionChangedListener listener) {

		// The plain listener is removed first; the wrapper listeners registered for it are removed
		// afterwards from the two maps.
		super.removeSelectionChangedListener(listener);

		// directly remove related listeners
		final ISelectionChangedListener selListener = selListenersMap.remove(listener);
		if (selListener != null) {
			removePostSelectionChangedListener(selListener);
		}

		// A listener never added leaves no entry, so null is passed to removeCheckStateListener.
		removeCheckStateListener(checkListenersMap.get(listener));
		checkListenersMap.remove(listener);
	}
}
