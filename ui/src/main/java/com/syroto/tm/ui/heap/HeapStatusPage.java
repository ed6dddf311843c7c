/*
 * Shows a target's heap status as a sortable six-column table, above which sits the path of a
 * symbols file the user can browse for. createContents builds the symbols row, the table, a copy
 * action on both the toolbar and a context menu, and a refresh action. refreshInput asks the
 * target for heap entries asynchronously, hands them to the table on the UI thread, then shows the
 * current symbols file path. A listener on the port's connection enables the Browse button while
 * the page lives and is stopped in dispose. The page also supplies copy text as one
 * semicolon-separated line per heap entry.
 */
package com.syroto.tm.ui.heap;

import com.syroto.tm.hlservices.heapstatus.IHLHeapStatusCallback;
import com.syroto.tm.hlservices.heapstatus.IHeapStatusBean;
import com.syroto.tm.model.listeners.MonitoredFeature;
import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.listeners.StatusListener;
import com.syroto.tm.model.listeners.TMModelMetadata;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.actions.AbstractStatusAction;
import com.syroto.tm.ui.commons.actions.CopyManager;
import com.syroto.tm.ui.commons.dialog.ChooseFileDialog;
import com.syroto.tm.ui.commons.viewers.TMTableViewer;
import com.syroto.tm.ui.commons.views.AbstractTMPage;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;

public class HeapStatusPage extends AbstractTMPage implements CopyManager.CopyProvider {
	private Text symbolsFileText;
	public static final String ID = "com.syroto.tm.ui.heap";
	private TMTableViewer<IHeapStatusBean> heapTable;
	/**
	 * Feature set taken from TARGET__GET_HEAP_STATUS; createContents adds the symbols-file field
	 * to it, and the refresh action reads it through getMonitoredFeatures.
	 */
	private MonitoredFeatures monitoredFeatures = TMModelMetadata.TARGET__GET_HEAP_STATUS.cloneMF();
	private AbstractStatusAction refreshAction;
	/**
	 * Created in createContents and stopped in dispose, so it only reacts to port changes while
	 * the page's widgets exist.
	 */
	private StatusListener buttonModelListener;
	
	public HeapStatusPage(ComputerPort port) {
		super(port, "Heap Memory Status", 1);	
	}

	/**
	 * Requests heap data only when the table exists, is not disposed and the page status is not
	 * ERROR. The target answers through a callback, and the rows are applied later on the UI
	 * thread. Because createContents creates symbolsFileText, this method must run after
	 * createContents.
	 */
	public void refreshInput() {
		if (heapTable != null && !heapTable.getTable().isDisposed() && getStatus().getSeverity() != IStatus.ERROR) { 
			getPort().getTarget().getHeapStatus(new IHLHeapStatusCallback() {
				
				@Override
				public void heapStatusReceived(final List<IHeapStatusBean> heap) {
					// Checked again here because the page may have been closed while the request
					// was pending.
					if (heapTable != null && !heapTable.getTable().isDisposed()) {
						// asyncExec moves the update onto the UI thread. Disposal is checked once
						// more inside because the widget can be disposed between posting and
						// running.
						Display.getDefault().asyncExec(new Runnable() {							
							@Override
							public void run() {
								if (!heapTable.getTable().isDisposed()) {
									heapTable.setInput(heap);
								}
							}
						});
					}
				}
			}); 
		} else {
			// Clears the table in the error or disposed case, so rows from an earlier request are
			// not left on screen.
			heapTable.setInput(null);
		}
		// Stays empty when there is no target or no symbols file has been set, so the field is
		// blanked rather than keeping an old path.
		String filePath = "";
		if (getPort().getTarget() != null) {
			File symbolsFile = getPort().getTarget().getSymbolsFile();
			if (symbolsFile != null) {
				filePath = symbolsFile.getAbsolutePath();
			}
		}
		symbolsFileText.setText(filePath);
	}

	@Override
	public void createContents(Composite rootComp, List<Composite> columns) {
		Composite symbolsComp = getToolkit().createComposite(columns.get(0));
		GridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).applyTo(symbolsComp);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).applyTo(symbolsComp);
		Label label = getToolkit().createLabel(symbolsComp, "Symbols file path:");
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).grab(false, false).applyTo(label);
		symbolsFileText = getToolkit().createText(symbolsComp, "", SWT.READ_ONLY);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(symbolsFileText);
		// Binds the read-only path field to the target's symbols-file feature in this page's
		// monitored set.
		monitoredFeatures.addFeature(new MonitoredFeature(symbolsFileText, TargetmanagementPackage.Literals.TARGET__SYMBOLS_FILE));
		final Button browseButton = getToolkit().createButton(symbolsComp, "Browse", SWT.PUSH);
		GridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).grab(false, false).applyTo(browseButton);
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openSymbolsFileDialog();
			}
		});
		// browsing for a symbols file is only possible while the port is connected
		buttonModelListener = new StatusListener(getPort()) {

			@Override
			public void statusChanged(ComputerPort model) {
				browseButton.setEnabled(model.getConnectedTo()!= null);

			}

			@Override
			public MonitoredFeatures getMonitoredFeatures() {
				return TMModelMetadata.PORT__CONNECTED_TO;
			}
		};

		// Sets the initial state from the current connection before listening starts; a null port
		// leaves the button disabled.
		browseButton.setEnabled(getPort() != null && getPort().getConnectedTo() != null);
		buttonModelListener.startListening();
		// Each column below gets a label provider and a comparator over the same bean getter, so
		// clicking a header sorts by the value that column shows.
		heapTable = new TMTableViewer<IHeapStatusBean>(columns.get(0), getToolkit(), false);
		heapTable.setContentProvider(new ArrayContentProvider());

		heapTable.addColumn("Block size", new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				IHeapStatusBean heap = (IHeapStatusBean) element;
				return heap.getBlockSize().toString();
			}
		}, 6, new Comparator<IHeapStatusBean>() {

			@Override
			public int compare(IHeapStatusBean o1, IHeapStatusBean o2) {
				return o1.getBlockSize().compareTo(o2.getBlockSize());
			}
		});
		heapTable.addColumn("Links", new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				IHeapStatusBean heap = (IHeapStatusBean) element;
				return heap.getLinks().toString();
			}
		}, 4, new Comparator<IHeapStatusBean>() {

			@Override
			public int compare(IHeapStatusBean o1, IHeapStatusBean o2) {
				return o1.getLinks().compareTo(o2.getLinks());
			}
		});
		heapTable.addColumn("TaskId", new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				IHeapStatusBean heap = (IHeapStatusBean) element;
				return heap.getTaskId().toString();
			}
		}, 5, new Comparator<IHeapStatusBean>() {

			@Override
			public int compare(IHeapStatusBean o1, IHeapStatusBean o2) {
				return o1.getTaskId().compareTo(o2.getTaskId());
			}
		});
		heapTable.addColumn("Timestamp", new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				IHeapStatusBean heap = (IHeapStatusBean) element;
				return heap.getTimestamp().toString();
			}
		}, 7, new Comparator<IHeapStatusBean>() {

			@Override
			public int compare(IHeapStatusBean o1, IHeapStatusBean o2) {
				return o1.getTimestamp().compareTo(o2.getTimestamp());
			}
		});
		heapTable.addColumn("BlockAdress", new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Shows the address as lowercase hex of its int value, for example 4096 becomes
				// "0x1000" and -1 becomes "0xffffffff".
				StringBuffer hexNumber = new StringBuffer("0x");
				IHeapStatusBean heap = (IHeapStatusBean) element;
				return hexNumber.append(Integer.toHexString(heap.getBlockAddress().intValue())).toString();
			}
		}, 8, new Comparator<IHeapStatusBean>() {

			@Override
			public int compare(IHeapStatusBean o1, IHeapStatusBean o2) {
				return o1.getBlockAddress().compareTo(o2.getBlockAddress());
			}
		});
		heapTable.addColumn("FunctionName", new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				IHeapStatusBean heap = (IHeapStatusBean) element;
				return heap.getFunctionName();
			}
		}, 20, new Comparator<IHeapStatusBean>() {

			@Override
			public int compare(IHeapStatusBean o1, IHeapStatusBean o2) {
				return o1.getFunctionName().compareTo(o2.getFunctionName());
			}
		});
		// This page is the copy provider, so copying draws its text from getStringSelection and
		// getStringContent.
		CopyManager copyManager = new CopyManager(this, heapTable.getTableViewer());


		IToolBarManager toolBarManager = getScrolledForm().getToolBarManager();
		copyManager.addCopyAction(toolBarManager);
		addRefreshAction(toolBarManager); 
		// Forces the toolbar to relayout so the copy and refresh items added above appear.
		toolBarManager.update(true);

		// The context menu reuses the same copy action as the toolbar, so both copy the same text.
		MenuManager menuManager = new MenuManager();
		copyManager.addCopyAction(menuManager);
		Menu menu = menuManager.createContextMenu(heapTable.getTable());
		heapTable.getTable().setMenu(menu);
	}

	private void addRefreshAction(IToolBarManager toolBarManager) {
		// The action is tied to the port and to this page's monitored features, and running it
		// simply calls refreshInput.
		refreshAction = new AbstractStatusAction(getPort()) {
			@Override
			public void run() {
				refreshInput();					
			}

			@Override
			public MonitoredFeatures getMonitoredFeatures() {
				return HeapStatusPage.this.getMonitoredFeatures();
			}
		};
		refreshAction.setText("Refresh");
		refreshAction.setToolTipText("Refresh the content of this view");
		refreshAction.setImageDescriptor(Activator.getImageDescriptor("icons/refresh.gif"));
		toolBarManager.add(refreshAction);
	}

	@Override
	public void setFocus() {
		heapTable.setFocus();
	}

	@Override
	public MonitoredFeatures getMonitoredFeatures() {
		return monitoredFeatures;
	}

	/**
	 * Starts the chooser at the port's default symbols file. A null result means nothing was
	 * chosen and nothing changes. Otherwise the file is set on the target, and the refresh updates
	 * both the path field and the heap table.
	 */
	private void openSymbolsFileDialog() {
		File exe = ChooseFileDialog.openDialog("symbols", getPort().getDefaultSymbolsFile());
		if (exe != null) {
			getPort().getTarget().setSymbolsFile(exe);
			refreshInput();
		}
	}
	

	@Override
	public void dispose() {
		// Stops the port listener before the superclass disposes the page, so no further callback
		// touches the Browse button.
		buttonModelListener.stopListening();
		super.dispose();
	}

	@Override
	public String getStringSelection() {
		return appendBeans(heapTable.getSelection());
	}

	@Override
	public String getStringContent() {
		return appendBeans(heapTable.getInput());
	}

	/**
	 * Writes one line per bean in the table's column order, using the raw values. For example,
	 * size 32, links 1, task 3, timestamp 100, address 4096 and function "main" gives
	 * "32;1;3;100;4096;main\n", with the address in decimal rather than hex. An empty collection
	 * yields "".
	 */
	private String appendBeans(Collection<IHeapStatusBean> beans) {
		StringBuilder buffy = new StringBuilder();
		for(IHeapStatusBean bean : beans) {
			buffy
			.append(bean.getBlockSize()).append(';')
			.append(bean.getLinks()).append(';')
			.append(bean.getTaskId()).append(';')
			.append(bean.getTimestamp()).append(';')
			.append(bean.getBlockAddress()).append(';')
			.append(bean.getFunctionName()).append('\n');
		}
		return buffy.toString();
	}

}
