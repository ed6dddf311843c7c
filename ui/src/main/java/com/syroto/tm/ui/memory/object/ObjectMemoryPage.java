/*
 * Shows the flash partitions of one port as a tree, with a table below it in a vertical sash that
 * lists the words of the selected object. refreshLoggingState registers port listeners whenever
 * the page status is not an error. Partition notifications add to the sorted partitions set, which
 * is the tree's input. Value replies for currentObject are passed to splitMemValuesByWord, which
 * feeds the table. Tree selection sets currentObject and switches the refresh, write and delete
 * actions, which appear in both the toolbar and the context menu. Listener work is posted with
 * Display.asyncExec, because SWT widgets may only be touched on the UI thread.
 */
package com.syroto.tm.ui.memory.object;

import com.syroto.tm.core.services.memory.IObjectListener;
import com.syroto.tm.core.services.memory.ObjectListenerAdapter;
import com.syroto.tm.hlservices.flashobject.IHLOpenATObjectListener;
import com.syroto.tm.hlservices.flashobject.IPartitionBean;
import com.syroto.tm.hlservices.flashobject.MemValue;
import com.syroto.tm.hlservices.flashobject.MemoryUtils;
import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.listeners.TMModelMetadata;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.actions.AbstractStatusAction;
import com.syroto.tm.ui.commons.viewers.TMTableViewer;
import com.syroto.tm.ui.memory.AbstractMemoryPage;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;

public class ObjectMemoryPage extends AbstractMemoryPage {

	/**
	 * Sorted by partition address as a long, so the tree lists partitions in address order, for
	 * example 0x1000 before 0x2000. The TreeSet treats two partitions with the same address as
	 * one, so a second notification for an address already present is not added.
	 */
	Set<IPartitionBean> partitions = new TreeSet<IPartitionBean>(new Comparator<IPartitionBean>() {
		@Override
		public int compare(IPartitionBean partition0, IPartitionBean partition1) {

			return new Long(partition0.getAddress().longValue()).compareTo(Long.valueOf(partition1.getAddress().longValue()));
		}
	});
	/**
	 * Created in addPartitionsTree; the listeners, actions and clearValues all read it, so it must
	 * exist before refreshLoggingState runs.
	 */
	TreeViewer treeViewer;

	/**
	 * Read once, when the class loads, from the plug-in's debugging flag; it only gates the stderr
	 * trace in onObject.
	 */
	private static final boolean DEBUG_MODE = Activator.getDefault().isDebugging();

	/**
	 * The object whose words the detail table shows. It is set by tree selection or
	 * requestObjectDetails, and onObject ignores replies for any other address.
	 */
	protected MemValue currentObject;
	/**
	 * Each listener field stays null until registered, and is set back to null when removed, so
	 * refreshLoggingState can be called repeatedly without registering twice.
	 */
	private FlashObjectsManager objectsFromPartitionListener;
	private IHLOpenATObjectListener hlObjectListener;
	private IObjectListener objectDetailsListener;
	private PartitionsLazyContentProvider lazyTreeContentProvider;

	private RefreshAction refreshSelectedAction;

	/**
	 * Action definitions
	 */
	private Action writeSelectedAction;
	private Action deleteSelectedAction;

	public ObjectMemoryPage(ComputerPort port) {

		super(port, "Flash Objects", 1);
	}

	@Override
	public MonitoredFeatures getMonitoredFeatures() {

		return TMModelMetadata.PORT__CONNECTED_TO;
	}

	@Override
	protected void createContents(Composite rootComp, List<Composite> columns) {

		// Everything goes into the first column composite; the sash stacks the tree above the
		// detail table in the order they are added.
		SashForm sashForm = new SashForm(columns.get(0), SWT.VERTICAL);
		GridLayoutFactory.swtDefaults().applyTo(sashForm);
		GridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).applyTo(sashForm);

		addPartitionsTree(sashForm);
		addDetailViewer(sashForm);

		// Actions must exist before addContextMenus and contributeToActionBars use them.
		// refreshLoggingState comes last because it touches both viewers.
		makeActions();
		addContextMenus();
		contributeToActionBars();

		refreshLoggingState();
	}

	private void addContextMenus() {

		MenuManager menuManager = new MenuManager();
		refreshSelectedAction.setText("Refresh selection");
		menuManager.add(refreshSelectedAction);
		// Write action
		writeSelectedAction.setText("Write selection");
		menuManager.add(writeSelectedAction);
		// Delete action
		deleteSelectedAction.setText("Delete selection");
		menuManager.add(deleteSelectedAction);

		Menu menu = menuManager.createContextMenu(treeViewer.getControl());

		// Runs each time the menu opens and enables write and delete from the first selected
		// element. If the selection is empty, or holds another type, both actions keep their
		// current state.
		menuManager.addMenuListener(new IMenuListener() {

			@Override
			public void menuAboutToShow(IMenuManager manager) {

				StructuredSelection selection = (StructuredSelection) treeViewer.getSelection();
				Object object = selection.getFirstElement();
				if (object instanceof IPartitionBean) {
					writeSelectedAction.setEnabled(false);
					deleteSelectedAction.setEnabled(false);
				}
				else if (object instanceof MemValue) {
					writeSelectedAction.setEnabled(true);
					deleteSelectedAction.setEnabled(true);
				}
			}
		});

		treeViewer.getControl().setMenu(menu);
	}

	/**
	 * Add <code>partitionsTree</code> to <code>columns</code>.
	 * 
	 * @param columns
	 */
	private void addPartitionsTree(final Composite columns) {

		final Tree tree = getToolkit().createTree(columns, SWT.NONE);
		tree.setHeaderVisible(true);
		treeViewer = new TreeViewer(tree);

		TreeViewerColumn partitionColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
		partitionColumn.getColumn().setText("Partition");
		partitionColumn.getColumn().setWidth(200);
		partitionColumn.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {

				// A partition shows its trimmed name followed by its object count and size, for
				// example a partition named DATA with 3 objects and size 64 shows "DATA(3/64)".
				if (element instanceof IPartitionBean) {

					IPartitionBean partition = ((IPartitionBean) element);
					StringBuffer buffer = new StringBuffer(StringUtils.trim(partition.getName()));
					buffer.append("(");
					buffer.append(partition.getOpenATObjects().size());
					buffer.append("/");
					buffer.append(partition.getSize());
					buffer.append(")");
					return buffer.toString();
				}
				else if (element instanceof MemValue) {

					MemValue object = ((MemValue) element);
					// Pads the id with zeros to five characters, so id 42 shows "00042". Longer
					// ids are not cut.
					return StringUtils.leftPad(object.getId().toString(), 5, '0');
				}
				else if (element instanceof String) {
					return (String) element;
				}
				return null;
			}
		});

		TreeViewerColumn objectValueColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
		objectValueColumn.getColumn().setText("Object value");
		objectValueColumn.getColumn().setWidth(350);
		objectValueColumn.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {

				if (element instanceof MemValue) {

					MemValue object = ((MemValue) element);
					List<Integer> value = object.getValue();
					StringBuffer strVal = new StringBuffer();
					if (value != null) {
						if (object.isFragment()) {
							// get 14 values
							strVal.append(MemoryUtils.toHexString(value).substring(0, 41).toUpperCase());
							strVal.append("...");
						}
						else {
							strVal.append(MemoryUtils.toHexString(value).toUpperCase());
						}
					}

					return strVal.toString();
				}
				return "";
			}
		});

		TreeViewerColumn sizeColumn = new TreeViewerColumn(treeViewer, SWT.RIGHT);
		sizeColumn.getColumn().setText("Length (bytes)");
		sizeColumn.getColumn().setWidth(90);
		sizeColumn.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {

				if (element instanceof MemValue) {

					MemValue object = ((MemValue) element);
					// Partitions and other rows get an empty cell; only objects have a length.
					return Integer.toString(object.getTotalSize());
				}
				else {
					return "";
				}
			}
		});

		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {

				StructuredSelection selection = ((StructuredSelection) event.getSelection());
				// The table rows are cleared on every selection change, so rows of the previous
				// object never remain beside a new selection.
				memValues.clear();
				if (selection.getFirstElement() instanceof MemValue) {
					currentObject = (MemValue) selection.getFirstElement();
					IPartitionBean partition = getPartition(currentObject);
					deleteSelectedAction.setEnabled(true);
					writeSelectedAction.setEnabled(true);
					refreshSelectedAction.setEnabled(true);
					// Passes the object's address, its partition's start id and its value to
					// splitMemValuesByWord.
					splitMemValuesByWord(currentObject.getAddress(), partition.getStartId(), currentObject.getValue());
				}
				else {
					deleteSelectedAction.setEnabled(false);
					writeSelectedAction.setEnabled(false);
					refreshSelectedAction.setEnabled(true);
					// With no object selected the emptied row list is shown at once.
					tableViewerConsole.refresh();
				}
			}
		});

		treeViewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {

				StructuredSelection selection = ((StructuredSelection) event.getSelection());
				if (selection.getFirstElement() instanceof MemValue) {
					// Double-click asks the port for a fresh value of the object, unlike plain
					// selection, which reuses the value already held.
					requestObjectDetails(selection);
				}
			}
		});

		// The source of a column header selection event is the column widget, so the selected
		// object is read from the tree, as a double click does.
		partitionColumn.getColumn().addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				StructuredSelection selection = ((StructuredSelection) treeViewer.getSelection());
				if (selection.getFirstElement() instanceof MemValue) {
					requestObjectDetails(selection);
				}
			}
		});

		GridLayoutFactory.swtDefaults().applyTo(treeViewer.getTree());
		GridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).applyTo(treeViewer.getTree());
		// Kept in a field so dispose can release it.
		lazyTreeContentProvider = new PartitionsLazyContentProvider();
		treeViewer.setContentProvider(lazyTreeContentProvider);
	}

	/**
	 * Adds the actions to the toolbar
	 */
	private void contributeToActionBars() {

		IToolBarManager toolBarManager = getScrolledForm().getToolBarManager();

		toolBarManager.add(refreshSelectedAction);
		toolBarManager.add(writeSelectedAction);
		toolBarManager.add(deleteSelectedAction);
		toolBarManager.update(true);
	}

	private void refreshLoggingState() {

		// When the status is not an error, each missing listener is created and added, and
		// partitions are requested from the port every time. An error status removes all three
		// listeners and empties both viewers.
		if (getStatus().getSeverity() != IStatus.ERROR) {
			if (objectsFromPartitionListener == null) {
				objectsFromPartitionListener = new FlashObjectsManager(getPort());
				getPort().addObjectListener(objectsFromPartitionListener);
			}
			if (hlObjectListener == null) {
				hlObjectListener = new IHLOpenATObjectListener() {

					public void onPartition(final IPartitionBean partition) {
						Display.getDefault().asyncExec(new Runnable() {

							@Override
							public void run() {
								// The set is re-set as input and refreshed, so each new partition
								// appears in its address position.
								partitions.add(partition);
								treeViewer.setInput(partitions);
								treeViewer.refresh();
							}
						});
					}
				};
				getPort().addOpenATObjectListener(hlObjectListener);
			}
			if (objectDetailsListener == null) {
				objectDetailsListener = new ObjectListenerAdapter() {

					@Override
					public void onDeleteObject(Number address) {
						Display.getDefault().asyncExec(new Runnable() {

							@Override
							public void run() {
								// A deletion resets the whole page, and clearValues requests the
								// partitions again to rebuild the tree.
								clearValues();
							}
						});
					}

					@Override
					public void onObject(final Number address, final List<Integer> value, final Integer totalSize, final Integer offsetBlock) {

						Display.getDefault().asyncExec(new Runnable() {

							@Override
							public void run() {
								// Replies for other addresses are dropped, for example a late
								// reply for an object that was selected earlier.
								if (currentObject != null && currentObject.getAddress().equals(address)) {
									IPartitionBean partition = getPartition(currentObject);

									if (DEBUG_MODE) {
										System.err.println("ObjectMemoryPage.onObject(address=" + address + "#totalSize=" + totalSize + "#offsetBlock=" + offsetBlock + ")");
									}
									splitMemValuesByWord(address, partition.getStartId(), value);
								}
							}
						});
					}

					@Override
					public void onObjectWriteRequest(Number address) {

					}

					@Override
					public void onObjectWritten(Number address) {
						Display.getDefault().asyncExec(new Runnable() {

							@Override
							public void run() {
								// After a write, the stale rows are dropped until the value is
								// requested again.
								memValues.clear();
								tableViewerConsole.refresh();
							}
						});
					}
				};
				getPort().addObjectListener(objectDetailsListener);
			}
			// Requested after the listeners are in place, so the onPartition replies have a
			// receiver.
			getPort().requestOpenATPartitions();
			setViewEnabled(true);
		}
		else {
			if (objectsFromPartitionListener != null) {
				getPort().removeObjectListener(objectsFromPartitionListener);
				objectsFromPartitionListener = null;
			}
			if (hlObjectListener != null) {
				getPort().removeOpenATObjectListener(hlObjectListener);
				hlObjectListener = null;
			}
			if (objectDetailsListener != null) {
				getPort().removeObjectListener(objectDetailsListener);
				objectDetailsListener = null;
			}
			partitions.clear();
			memValues.clear();
			treeViewer.setInput(null);
			tableViewerConsole.refresh();
			treeViewer.refresh();

			setViewEnabled(false);
		}
	}

	@Override
	public void statusChanged(ComputerPort port) {

		super.statusChanged(port);
		refreshLoggingState();
	}

	private void setViewEnabled(boolean enabled) {

	}

	@Override
	public void dispose() {

		super.dispose();

		lazyTreeContentProvider.dispose();
		// Listeners are removed from the port only while its state is OPENED.
		if (PortState.OPENED.equals(getPort().getState())) {
			getPort().removeOpenATObjectListener(hlObjectListener);
			getPort().removeObjectListener(objectDetailsListener);
			getPort().removeObjectListener(objectsFromPartitionListener);
		}
		hlObjectListener = null;
		objectDetailsListener = null;
	}

	@Override
	protected void makeActions() {

		// Each action is bound to this page's port and starts disabled through
		// AbstractFlashObjectAction.
		refreshSelectedAction = new RefreshAction(getPort());
		writeSelectedAction = new WriteAction(getPort());
		deleteSelectedAction = new DeleteAction(getPort());
	}

	@Override
	public void clearValues() {
		currentObject = null;
		// Emptying the shared partitions set empties the tree's input. The following request
		// repopulates it through onPartition.
		partitions.clear();
		treeViewer.refresh();
		memValues.clear();
		getPort().requestOpenATPartitions();
	}

	/**
	 * Action to write a selected object
	 */
	private class WriteAction extends AbstractFlashObjectAction {

		public WriteAction(ComputerPort port) {

			super(port);
			setToolTipText("Write the selected Open AT Object");
			setImageDescriptor(Activator.getImageDescriptor("icons/write_obj.gif")); //$NON-NLS-1$
		}

		@Override
		public void run() {

			StructuredSelection selection = (StructuredSelection) treeViewer.getSelection();
			Object object = selection.getFirstElement();
			if (object instanceof MemValue) {
				// The rows are cleared before the dialog opens for the object and the partition
				// found for it.
				memValues.clear();
				MemValue memValue = (MemValue) object;
				WriteMemoryDialog dialog = new WriteMemoryDialog(getControl().getShell(), getPort(), memValue, getPartition(memValue));
				dialog.open();
			}
		}
	}

	/**
	 * Action to delete a selected object
	 */
	private class DeleteAction extends AbstractFlashObjectAction {

		public DeleteAction(ComputerPort port) {

			super(port);
			setToolTipText("Delete only the selected Open AT Object");
			setImageDescriptor(Activator.getImageDescriptor("icons/delete.gif")); //$NON-NLS-1$
			setEnabled(false);
		}

		@Override
		public void run() {

			StructuredSelection selection = (StructuredSelection) treeViewer.getSelection();
			Object object = selection.getFirstElement();
			if (object instanceof MemValue) {
				MemValue memValue = (MemValue) object;
				// Only the address goes to the port; the page updates when onDeleteObject fires.
				getPort().deleteObject(memValue.getAddress());
			}
		}
	}

	/**
	 * The base class for all three actions: each starts disabled and reuses the page's monitored
	 * features.
	 */
	private class AbstractFlashObjectAction extends AbstractStatusAction {

		public AbstractFlashObjectAction(ComputerPort port) {

			super(port);
			setEnabled(false);
		}

		@Override
		public MonitoredFeatures getMonitoredFeatures() {

			return ObjectMemoryPage.this.getMonitoredFeatures();
		}

		@Override
		protected boolean shouldBeEnabled() {

			StructuredSelection selection = (StructuredSelection) treeViewer.getSelection();
			Object object = selection.getFirstElement();
			// Enabled only when the first selected element exists and is not a partition, and the
			// inherited check also passes; otherwise the result is false.
			return object != null && !(object instanceof IPartitionBean) ? super.shouldBeEnabled() : false;
		}
	}

	/**
	 * Action to refresh a selected object memory content
	 */
	private class RefreshAction extends AbstractFlashObjectAction {

		public RefreshAction(ComputerPort port) {

			super(port);
			setToolTipText("Refresh only the selected Open AT Object");
			setImageDescriptor(Activator.getImageDescriptor("icons/refresh.gif")); //$NON-NLS-1$
		}

		@Override
		public void run() {

			StructuredSelection selection = (StructuredSelection) treeViewer.getSelection();
			Object object = selection.getFirstElement();
			if (object instanceof IPartitionBean) {
				// With a partition selected, refresh reloads every partition through clearValues,
				// posted to the UI thread.
				Display.getDefault().asyncExec(new Runnable() {

					@Override
					public void run() {
						clearValues();
					}
				});
			}
			else if (object instanceof MemValue) {
				requestObjectDetails(selection);
			}
		}
	}

	/**
	 * The first selected element must be a MemValue, which every caller checks before calling.
	 * currentObject is set before the request, so the reply's address matches in onObject.
	 */
	private void requestObjectDetails(StructuredSelection selection) {
		memValues.clear();
		currentObject = (MemValue) selection.getFirstElement();
		getPort().requestObjectValue(currentObject.getAddress());
	}

	/**
	 * Scans the partitions in address order and the objects of each, matching by address equality.
	 * It returns the first partition holding the address, or null when none does.
	 */
	private IPartitionBean getPartition(MemValue memval) {
		for (IPartitionBean currentPartition : partitions) {
			Collection<MemValue> objects = currentPartition.getOpenATObjects();
			for (MemValue currentMemValue : objects) {
				if (currentMemValue.getAddress().equals(memval.getAddress())) {
					return currentPartition;
				}
			}
		}
		return null;
	}

	/**
	 * Add <code>detailViewer</code> to <code>parentComposite</code>.
	 * 
	 * @param parentComposite
	 */
	@Override
	protected void addDetailViewer(Composite parentComposite) {

		final Composite resultComp = parentComposite;
		GridLayoutFactory.swtDefaults().numColumns(1).applyTo(resultComp);
		GridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).applyTo(resultComp);
		// The table's input is the shared memValues list, so clearing that list and refreshing
		// empties the table.
		tableViewerConsole = new TMTableViewer<MemValue>(resultComp, getToolkit(), false);
		tableViewerConsole.setContentProvider(new ArrayContentProvider());
		tableViewerConsole.setInput(memValues);
		table = tableViewerConsole.getTable();
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 2));
		getToolkit().paintBordersFor(table);

		// ID
		tableViewerConsole.addColumn("ID", new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				if (element instanceof MemValue) {
					MemValue value = (MemValue) element;
					return StringUtils.leftPad(value.getId().toString(), 5, '0');
				}
				return super.getText(element);
			}
		}, 50, new Comparator<MemValue>() {

			@Override
			public int compare(MemValue o1, MemValue o2) {

				Long address1 = new Long(o1.getAddress().longValue());
				Long address2 = new Long(o2.getAddress().longValue());

				return address1.compareTo(address2);
			}
		});

		// Offset
		tableViewerConsole.addColumn("Offset", new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				if (element instanceof MemValue) {
					MemValue value = (MemValue) element;
					// The offset appears in uppercase hex, padded to four digits, so an offset of
					// 26 shows "0x001A".
					return "0x" + StringUtils.leftPad(Long.toHexString(value.getOffset()).toUpperCase(), 4, '0');
				}
				return super.getText(element);
			}
		}, 60, null);

		tableViewerConsole.addColumn("Value", new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				if (element instanceof MemValue) {
					MemValue value = (MemValue) element;
					StringBuffer res = new StringBuffer();
					// Each value becomes two uppercase hex digits followed by a space, so [10,
					// 255] shows "0A FF ".
					for (Integer integer : value.getValue()) {
						String hexValue = Integer.toHexString(integer);

						res.append(StringUtils.leftPad(hexValue.toUpperCase(), 2, '0'));
						res.append(" ");
					}
					return res.toString();
				}
				return super.getText(element);
			}
		}, 200, null);

		tableViewerConsole.addColumn("String Value", new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				if (element instanceof MemValue) {
					MemValue value = (MemValue) element;
					return MemoryUtils.toAscii(value.getValue());
				}
				return super.getText(element);
			}
		}, 200, null);
		getToolkit().adapt(resultComp);
		getToolkit().paintBordersFor(resultComp);

	}
}
