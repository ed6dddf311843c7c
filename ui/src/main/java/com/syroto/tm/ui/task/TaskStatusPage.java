/*
 * Shows, for one ComputerPort, the target's task status list in a sortable six-column table, plus
 * the target's symbols file path with a Browse button to change it. createContents builds the
 * widgets and must run before refreshInput, which reads both taskTable and symbolsFileText.
 * refreshInput asks the target for task status through a callback and posts the result to the UI
 * thread. It runs on every status change and from the toolbar Refresh action. The Browse button
 * follows the port's connection through a StatusListener that dispose stops, and the copy actions
 * take their text from getStringSelection and getStringContent.
 */
package com.syroto.tm.ui.task;

import com.syroto.tm.hlservices.taskstatus.IHLTaskStatusCallback;
import com.syroto.tm.hlservices.taskstatus.ITaskStatusBean;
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

import org.eclipse.core.runtime.Status;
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

public class TaskStatusPage extends AbstractTMPage implements CopyManager.CopyProvider {

    /**
     * Read-only field holding the absolute path of the target's symbols file, or the empty string
     * when there is no target or no file.
     */
    private Text symbolsFileText;

    public static final String ID = "com.syroto.tm.ui.task";

    private TMTableViewer<ITaskStatusBean> taskTable;

    private AbstractStatusAction refreshAction;

    /**
     * Drives the Browse button's enabled state; it is created and started in createContents and
     * stopped in dispose.
     */
    private StatusListener buttonModelListener;

    /**
     * Starts from TMModelMetadata.TARGET__GET_HEAP_STATUS.cloneMF(); createContents adds the
     * symbols-file feature to it, and getMonitoredFeatures returns it both to the page and to the
     * Refresh action.
     */
    private MonitoredFeatures monitoredFeatures = TMModelMetadata.TARGET__GET_HEAP_STATUS.cloneMF();

    public TaskStatusPage(ComputerPort port) {
        // Only columns.get(0) of the columns list handed to createContents is used.
        super(port, "Task Status", 1);
    }

    /**
     * The remote request is skipped when the table is disposed or the page status is ERROR, and
     * the table input is set to null instead. The target answers through IHLTaskStatusCallback, so
     * the list goes through Display.asyncExec and is set only if the table still exists when the
     * runnable runs. The symbols path is updated synchronously on every call.
     */
    public void refreshInput() {

        if (taskTable != null && !taskTable.getTable().isDisposed() && getStatus().getSeverity() != Status.ERROR) {
            getPort().getTarget().getTaskStatus(new IHLTaskStatusCallback() {

                public void taskStatusReceived(final List<ITaskStatusBean> task) {

                    // check that the taskTable to handle asynchronous call (this callback
                    // may be call after this page has been closed and
                    // taskTable may have been disposed)
                    if (taskTable != null && !taskTable.getTable().isDisposed()) {
                        Display.getDefault().asyncExec(new Runnable() {

                            public void run() {
                                // Checked again because the page can be disposed between posting
                                // the runnable and running it.
                                if (!taskTable.getTable().isDisposed()) {
                                    taskTable.setInput(task);
                                }
                            }
                        });
                    }

                }

            });
        } else {
            taskTable.setInput(null);
        }

        // symbols file
        String filePath = "";
        // With no target or no symbols file, filePath stays empty, so the field is cleared.
        if (getPort().getTarget() != null) {
            File symbolsFile = getPort().getTarget().getSymbolsFile();
            if (symbolsFile != null) {
                filePath = symbolsFile.getAbsolutePath();
            }
        }
        symbolsFileText.setText(filePath);
    }

    /**
     * Builds the symbols row and the task table in the first column, then adds the copy action to
     * the toolbar and to a context menu, and adds Refresh to the toolbar.
     */
    @Override
    public void createContents(Composite rootComp, List<Composite> columns) {
        // symbolsFile
        Composite symbolsComp = getToolkit().createComposite(columns.get(0));
        // Three cells: the label, the path field that grabs the extra width, and the Browse
        // button.
        GridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).applyTo(symbolsComp);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).applyTo(symbolsComp);
        {
            Label label = getToolkit().createLabel(symbolsComp, "Symbols file path:");
            GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).grab(false, false).applyTo(label);

            symbolsFileText = getToolkit().createText(symbolsComp, "", SWT.READ_ONLY);
            GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(symbolsFileText);
            // Ties symbolsFileText to the target's symbols-file attribute within this page's
            // monitored features.
            monitoredFeatures.addFeature(new MonitoredFeature(symbolsFileText, TargetmanagementPackage.Literals.TARGET__SYMBOLS_FILE));

            final Button browseButton = getToolkit().createButton(symbolsComp, "Browse", SWT.PUSH);
            GridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).grab(false, false).applyTo(browseButton);
            browseButton.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    openSymbolsFileDialog();
                }
            });

            buttonModelListener = new StatusListener(getPort()) {

                public void statusChanged(ComputerPort port) {
                    // browse button enable when connected, disable when disconnected
                    browseButton.setEnabled(port.getConnectedTo() != null);
                }

                // Limits this listener's monitored features to PORT__CONNECTED_TO.
                public MonitoredFeatures getMonitoredFeatures() {
                    return TMModelMetadata.PORT__CONNECTED_TO;
                }
            };

            // initialize state of browse button (because no event are fired when creating/connecting to a new port)
            browseButton.setEnabled(getPort().getConnectedTo() != null);

            // Started only after the button's initial state is set, so later connect and
            // disconnect events keep it in step.
            buttonModelListener.startListening();
        }

        taskTable = new TMTableViewer<ITaskStatusBean>(columns.get(0), getToolkit(), false);
        taskTable.setContentProvider(new ArrayContentProvider());
        // Each addColumn pairs a label provider with a comparator on the same ITaskStatusBean
        // getter, so a column's text and its sort order come from one field. The label providers
        // call toString, so the numeric getters must not return null.
        taskTable.addColumn("Block size", new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                ITaskStatusBean task = (ITaskStatusBean) element;
                return task.getBlockSize().toString();
            }
        }, 6, new Comparator<ITaskStatusBean>() {

            public int compare(ITaskStatusBean o1, ITaskStatusBean o2) {
                return o1.getBlockSize().compareTo(o2.getBlockSize());
            }
        });

        taskTable.addColumn("Links", new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                ITaskStatusBean task = (ITaskStatusBean) element;
                return task.getLinks().toString();
            }
        }, 4, new Comparator<ITaskStatusBean>() {

            public int compare(ITaskStatusBean o1, ITaskStatusBean o2) {
                return o1.getLinks().compareTo(o2.getLinks());
            }
        });

        taskTable.addColumn("TaskId", new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                ITaskStatusBean task = (ITaskStatusBean) element;
                return task.getTaskId().toString();
            }
        }, 5, new Comparator<ITaskStatusBean>() {

            public int compare(ITaskStatusBean o1, ITaskStatusBean o2) {
                return o1.getTaskId().compareTo(o2.getTaskId());
            }
        });

        taskTable.addColumn("Timestamp", new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                ITaskStatusBean task = (ITaskStatusBean) element;
                return task.getTimestamp().toString();
            }
        }, 7, new Comparator<ITaskStatusBean>() {

            public int compare(ITaskStatusBean o1, ITaskStatusBean o2) {
                return o1.getTimestamp().compareTo(o2.getTimestamp());
            }
        });

        taskTable.addColumn("BlockAdress", new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                ITaskStatusBean task = (ITaskStatusBean) element;
                return task.getBlockAddress().toString();
            }
        }, 8, new Comparator<ITaskStatusBean>() {

            public int compare(ITaskStatusBean o1, ITaskStatusBean o2) {
                return o1.getBlockAddress().compareTo(o2.getBlockAddress());
            }
        });

        // getFunctionName is already a String, so no toString is needed, and sorting uses String's
        // case-sensitive natural order.
        taskTable.addColumn("FunctionName", new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                ITaskStatusBean task = (ITaskStatusBean) element;
                return task.getFunctionName();
            }
        }, 20, new Comparator<ITaskStatusBean>() {

            public int compare(ITaskStatusBean o1, ITaskStatusBean o2) {
                return o1.getFunctionName().compareTo(o2.getFunctionName());
            }
        });

        // This page is the CopyProvider passed with the table viewer, and one CopyManager adds its
        // copy action both to the toolbar and to the table's context menu.
        CopyManager copyManager = new CopyManager(this, taskTable.getTableViewer());

        IToolBarManager toolBarManager = getScrolledForm().getToolBarManager();
        copyManager.addCopyAction(toolBarManager);
        addRefreshAction(toolBarManager);
        // Forces the toolbar to show the actions added after the form was created.
        toolBarManager.update(true);

        MenuManager menuManager = new MenuManager();
        copyManager.addCopyAction(menuManager);
        Menu menu = menuManager.createContextMenu(taskTable.getTable());
        taskTable.getTable().setMenu(menu);
    }

    private void addRefreshAction(IToolBarManager toolBarManager) {
        // The action reuses the page's monitored features, including the symbols-file feature
        // added in createContents.
        refreshAction = new AbstractStatusAction(getPort()) {

            public void run() {
                refreshInput();
            }

            @Override
            public MonitoredFeatures getMonitoredFeatures() {
                return TaskStatusPage.this.getMonitoredFeatures();
            }
        };
        refreshAction.setText("Refresh");
        refreshAction.setToolTipText("Refresh the content of this view");
        refreshAction.setImageDescriptor(Activator.getImageDescriptor("icons/refresh.gif"));

        toolBarManager.add(refreshAction);
    }

    /**
     * Change the focus to the table viewer.
     */
    @Override
    public void setFocus() {
        taskTable.setFocus();
    }

    @Override
    public void statusChanged(ComputerPort port) {
        // The base handler runs before refreshInput, which reads getStatus().
        super.statusChanged(port);
        // refresh the content of the view on status change
        refreshInput();
    }

    @Override
    public MonitoredFeatures getMonitoredFeatures() {
        return monitoredFeatures;
    }

    /**
     * The chooser starts from the port's default symbols file. On cancel it returns null and
     * nothing changes; otherwise the file is set on the target, and the field shows it after the
     * next refreshInput.
     */
    private void openSymbolsFileDialog() {
        File symbolsFile = ChooseFileDialog.openDialog("symbols", getPort().getDefaultSymbolsFile());
        if (symbolsFile != null) {
            getPort().getTarget().setSymbolsFile(symbolsFile);
        }
    }

    @Override
    public void dispose() {
        // buttonModelListener is assigned only in createContents, so the listener is stopped
        // before the base disposal.
        buttonModelListener.stopListening();
        super.dispose();
    }

    /**
     * Both copy entry points share appendBeans: the selection gives the highlighted rows, and the
     * content gives every row set by the last refresh.
     */
    public String getStringSelection() {
        return appendBeans(taskTable.getSelection());
    }

    public String getStringContent() {
        return appendBeans(taskTable.getInput());
    }

    /**
     * Example: block size 64, links 2, task 7, timestamp 1000, address 4096 and function main give
     * "64;2;7;1000;4096;main" plus a newline. An empty collection gives an empty string.
     */
    private String appendBeans(Collection<ITaskStatusBean> beans) {
        StringBuilder buffy = new StringBuilder();
        for (ITaskStatusBean bean : beans) {
            buffy.append(bean.getBlockSize()).append(';').append(bean.getLinks()).append(';').append(bean.getTaskId()).append(';').append(
                    bean.getTimestamp()).append(';').append(bean.getBlockAddress()).append(';').append(bean.getFunctionName()).append('\n');
        }
        return buffy.toString();
    }
}
