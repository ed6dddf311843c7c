package com.syroto.tm.ui.traces;

import com.syroto.tm.core.services.trace.IDumpTraceListener;
import com.syroto.tm.core.services.trace.ISimpleTraceListener;
import com.syroto.tm.hlservices.traces.TracesFormatter;
import com.syroto.tm.model.listeners.MonitoredFeature;
import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.model.util.TraceIdComparator;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.actions.CopyManager;
import com.syroto.tm.ui.commons.viewers.TMTableViewer;
import com.syroto.tm.ui.commons.views.AbstractTMPage;
import com.syroto.tm.ui.traces.actions.AbstractTracesViewAction;
import com.syroto.tm.ui.traces.actions.ClearTracesViewAction;
import com.syroto.tm.ui.traces.actions.CommentTraceAction;
import com.syroto.tm.ui.traces.actions.ConfigureTracesAction;
import com.syroto.tm.ui.traces.actions.DisplayCommentViewAction;
import com.syroto.tm.ui.traces.actions.GoToMarkerAction;
import com.syroto.tm.ui.traces.actions.LogTracesAction;
import com.syroto.tm.ui.traces.actions.MarkTraceAction;
import com.syroto.tm.ui.traces.actions.NewFileTracesAction;
import com.syroto.tm.ui.traces.actions.ResetTracesLevelsAction;
import com.syroto.tm.ui.traces.actions.ScrollTracesViewAction;
import com.syroto.tm.ui.traces.actions.TimestampTracesViewAction;
import com.syroto.tm.ui.traces.dialogs.GoToMarkerDialog;
import com.syroto.tm.ui.traces.dialogs.RemoteTracesConfigComposite;
import com.syroto.tm.ui.traces.internal.FormattedTrace;
import com.syroto.tm.ui.traces.internal.timestamp.TimestampManager;
import com.wavecom.spm.model.wpkg.RemoteTracesDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Page that displays the traces sent by the target.
 * 
 * The incoming traces are displayed in a table viewer where they can be
 * selected, marked, commented, filtered and logged to a file.
 */
public class TracesPage extends AbstractTMPage implements CopyManager.CopyProvider {

    // Columns names
    private static final String TIMESTAMP_COLUMN_NAME = "Timestamp";
    private static final String ID_COLUMN_NAME = "Id";
    private static final String LEVEL_COLUMN_NAME = "Level";
    private static final String MESSAGE_COLUMN_NAME = "Message";
    private static final String COMMENT_COLUMN_NAME = "Comment";


    // Constants for storing the columns width between sessions
    private static final String COLUMN_WIDTH_PROP = "COLUMN_WIDTH_PROP_";
    private static final String COL_WEIGHT_KEY = "COL_WEIGHT_KEY";
    // Constants for storing the timestamp visibility between
    // sessions
    private static final String TIMESTAMP_COL_VISIBLE_PROP = "TIMESTAMP_COL_VISIBLE_PROP";
    private static final String COMMENT_COL_VISIBLE_PROP = "COMMENT_COL_VISIBLE_PROP";

    /** Listener receiving the simple traces of the port. */
    protected ISimpleTraceListener traceListener;

    /** Listener receiving the dump traces of the port. */
    protected IDumpTraceListener dumpTraceListener;

    /** Buffer storing the received traces. */
    private Collection<FormattedTrace> receivedTraces;

    /** Lock to access the received traces field. */
    private final Object receivedTracesAccessLock = new Object();

    /** Job launching refresh of the table. */
    private Job refreshTracesJob;

    /** last marker number given to a trace */
    private int mark = 0;
    private AbstractTracesViewAction markerAction;
    private AbstractTracesViewAction timestampingAction;
    private AbstractTracesViewAction clearAction;
    private AbstractTracesViewAction scrollLockAction;
    private AbstractTracesViewAction goToMarkerAction;
    private ConfigureTracesAction configureTraceAction;
    private CommentTraceAction commentAction;

    private ResetTracesLevelsAction resetTracesLevelsAction;

    private NewFileTracesAction newFileTracesAction;

    /** buffer size */
    private int bufferSize = -1;

    /** allow to retrieve timestamp and id from a trace * */
    private TimestampManager timestampManager = new TimestampManager();

    /** action logging the traces to a file * */
    private LogTracesAction logTracesAction;

    /** boolean that allow to display the timestamp column * */
    private boolean timestamp;

    /** boolean that allow to display the comment column * */
    private boolean comment;
    /**
     * the lock to implement when writing in the file at stopLogging event when
     * not finished
     */
    private final Object fileOutputStreamAccessLock = new Object();

    /** table displaying the traces. */
    private TMTableViewer<FormattedTrace> tracesTableViewer;

    /** boolean that allow to display Unknown Ids * */
    private boolean displayUnknownTracesId = false;

    /** manager of the copy actions */
    private CopyManager copyManager;

    /** Last added trace into the buffer. */
    private volatile FormattedTrace lastTraceAdded = null;

    /**
     * Preference listener applying the preference changes to the page.
     */
    private IPropertyChangeListener prefListener;

    /** list of markers listeners */
    private List<MarkerListener> markerListeners = Collections.synchronizedList(new ArrayList<MarkerListener>());

    /** trace file for remote traces */
    private RemoteTracesDatabase remoteMessages = null;
    private AbstractTracesViewAction displayCommentAction;

    /** date and hour formatting options * */
    private SimpleDateFormat timestampHourFormat;

    private SimpleDateFormat timestampDateFormat = null;
    /** output stream when logging traces **/
    private FileOutputStream fileOutputStream;

    /** fields for text filter **/
    private Text filterText;

    /** fields for column filtering **/
    private Button idCheck;

    private Button messageCheck;

    private Button commentCheck;

    /** Columns default sizes * */
    private final Map<String, Integer> columnsDefaultSize = new HashMap<String, Integer>();

    /** Font for the table of traces */
    private Font tracesFont;

    private Composite tracePageComposite;

    /** model features monitored by this page **/
    private static final MonitoredFeatures monitoredFeatures = new MonitoredFeatures();
    static {
        monitoredFeatures.addFeature(
                new MonitoredFeature(IStatus.WARNING, 
                new EStructuralFeature[]{
                TargetmanagementPackage.Literals.TARGET__TRACE_LABELS
                }));
        monitoredFeatures.addFeature(
                new MonitoredFeature(IStatus.WARNING, 
                new EStructuralFeature[]{
                TargetmanagementPackage.Literals.COMPUTER_PORT__CONNECTED_TO
                }));
        monitoredFeatures.addFeature(new MonitoredFeature(IStatus.INFO,
                new EStructuralFeature[] { TargetmanagementPackage.Literals.TARGET__CSV_FILE }));
        monitoredFeatures.setReadOnly();
    }

    /**
     * Base label provider of the traces table: shows the marker in a tooltip and a red background, and the traces
     * sent by the RTE in blue.
     */
    private class ViewCellLabelProvider extends ColumnLabelProvider {

        @Override
        public String getToolTipText(Object element) {
            if (element instanceof FormattedTrace) {
                if (((FormattedTrace) element).getMarker() != 0) {
                    return "Marker : " + ((FormattedTrace) element).getMarker();
                }
                return null;
            }
            return null;
        }

        @Override
        public Point getToolTipShift(Object object) {
            return new Point(5, 5);
        }

        @Override
        public int getToolTipDisplayDelayTime(Object object) {
            return 100;
        }

        @Override
        public int getToolTipTimeDisplayed(Object object) {
            return 5000;
        }

        @Override
        public Color getBackground(Object element) {
            Color color = null;
            if (element instanceof FormattedTrace) {
                FormattedTrace trace = (FormattedTrace) element;
                if (trace.getMarker() != 0) {
                    color = Display.getDefault().getSystemColor(SWT.COLOR_RED);
                }
            }
            return color;
        }

        @Override
        public Color getForeground(Object element) {
            Color color = null;
            if (element instanceof FormattedTrace) {
                FormattedTrace trace = (FormattedTrace) element;
                if (trace.isFromRTE()) {
                    color = Display.getDefault().getSystemColor(SWT.COLOR_BLUE);
                }
            }
            return color;
        }

        @Override
        public Font getFont(Object element) {
            return tracesFont;
        }
    }

    /** Label provider of the Id column: the trace label of the target. */
    private class ViewCellLabelProviderForId extends ViewCellLabelProvider {

        @Override
        public String getText(Object element) {
            Target target = getPort().getTarget();
            if (target != null && element instanceof FormattedTrace) {
                int id = ((FormattedTrace) element).getId();
                return target.getTraceLabel(id);
            }
            return null;
        }
    }

    /** Label provider of the Timestamp column. */
    private class ViewCellLabelProviderForTimeStamp extends ViewCellLabelProvider {

        @Override
        public String getText(Object element) {
            if (element instanceof FormattedTrace) {
                String result = "";
                if (timestamp) {
                    result = getFormattedTimestamp((FormattedTrace) element);
                }
                return result;
            }
            return null;
        }
    }

    /** Label provider of the Level column, levels being displayed starting from 1. */
    private class ViewCellLabelProviderForLevel extends ViewCellLabelProvider {

        @Override
        public String getText(Object element) {
            if (element instanceof FormattedTrace) {
                // Levels are stored from 0 and shown from 1.
                return Integer.toString(((FormattedTrace) element).getLevel() + 1);
            }
            return null;
        }
    }

    /** Label provider of the Message column. */
    private class ViewCellLabelProviderForMessage extends ViewCellLabelProvider {

        @Override
        public String getText(Object element) {
            if (element instanceof FormattedTrace) {
                return ((FormattedTrace) element).getMessage();
            }
            return null;
        }
    }

    /** Label provider of the Comment column. */
    private class ViewCellLabelProviderForComment extends ViewCellLabelProvider {

        @Override
        public String getText(Object element) {
            if (element instanceof FormattedTrace) {
                return ((FormattedTrace) element).getComment();
            }
            return null;
        }
    }

    public TracesPage(ComputerPort port) {
        super(port, "Traces", 1);
        setBufferSizeFromPreferences();
        setTimestampPatternFromPreferences();
        initRemoteTraces();
        setDisplayUnknownTracesId();
        addPreferencesListener();

    }

    private void initRemoteTraces() {
        if ((getPort() != null) && (getPort().getTarget() != null)) {
            this.remoteMessages = getPort().getTarget().getCsvFile();
        }
    }

    /**
     * Add a preferences listener in order to handle changes as soon as possible
     */
    private void addPreferencesListener() {
        prefListener = new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getProperty().equals("TRACE__BUFFER_SIZE")) {
                    setBufferSizeFromPreferences();
                } else if (event.getProperty().equals("TRACE__TIMESTAMP_DATE_PATTERN")) {
                    setTimestampPatternFromPreferences();
                } else if (event.getProperty().equals("TRACE__TIMESTAMP_HOUR_PATTERN")) {
                    setTimestampPatternFromPreferences();
                } else if (event.getProperty().equals("TRACE__DISPLAY_UNKNOWN_REMOTE")) {
                    setDisplayUnknownTracesId();
                } else if (event.getProperty().equals("TRACE__FORMAT__FONT")) {
                    // A new font is created on each change, read from the store since the event
                    // may carry FontData; the previous one is disposed once the table has taken
                    // the new one.
                    Font oldFont = tracesFont;
                    tracesFont = new Font(Display.getDefault(), PreferenceConverter.getFontData(
                            Activator.getDefault().getPreferenceStore(), "TRACE__FORMAT__FONT"));
                    if (tracesTableViewer != null) {
                        tracesTableViewer.refresh();
                    }
                    if (oldFont != null) {
                        oldFont.dispose();
                    }
                }
            }
        };
        Activator.getDefault().getPreferenceStore().addPropertyChangeListener(prefListener);
    }

    /**
     * Retrieve the buffer size from preferences and apply the new value to the table.
     */
    public void setBufferSizeFromPreferences() {
        int newSize = Activator.getDefault().getPreferenceStore().getInt("TRACE__BUFFER_SIZE");
        // Only a changed size rebuilds the buffer, so repeated preference events with the same
        // value keep the current traces and viewer input untouched.
        if (newSize != bufferSize) {
            synchronized (receivedTracesAccessLock) {
                this.bufferSize = newSize;
                // The swap happens under receivedTracesAccessLock so the listeners, the refresh
                // job and the content provider never see a half-built buffer; existing traces are
                // copied into the new one, and when it is smaller the oldest are dropped by the
                // circular buffer as they are added.
                Buffer synchronizedBuffer =
                        BufferUtils.synchronizedBuffer(new MyCircularFifoBuffer(this.bufferSize));
                if (receivedTraces != null) {
                    synchronizedBuffer.addAll(receivedTraces);
                }
                receivedTraces = synchronizedBuffer;
                // The viewer is only re-pointed when it exists and is alive; before createContents
                // the new buffer is picked up later by createTraceTable.
                if (tracesTableViewer != null && !tracesTableViewer.getTable().isDisposed()) {
                    tracesTableViewer.setInput(receivedTraces);
                }
            }
        }
    }

    /*
     * Retrieve the display unknown trace Id option from preferences
     */
    public void setDisplayUnknownTracesId() {
        this.displayUnknownTracesId =
                Activator.getDefault().getPreferenceStore().getBoolean("TRACE__DISPLAY_UNKNOWN_REMOTE");
    }

    /*
     * Retrieve the timestamp pattern option from preferences; the formats are not thread-safe and
     * are shared by the UI and trace delivery threads, so they are only used under the page's lock.
     */
    public synchronized void setTimestampPatternFromPreferences() {
        // Building date pattern
        String newPattern =
                Activator.getDefault().getPreferenceStore().getString("TRACE__TIMESTAMP_DATE_PATTERN");
        if (newPattern == null || newPattern.length() == 0) {
            timestampDateFormat = null;
        } else {
            if (timestampDateFormat == null) {
                timestampDateFormat = new SimpleDateFormat();
            }
            timestampDateFormat.applyPattern(newPattern);
        }
        // Updating hour patern
        newPattern = Activator.getDefault().getPreferenceStore().getString("TRACE__TIMESTAMP_HOUR_PATTERN");
        if (newPattern == null || newPattern.length() == 0) {
            timestampHourFormat = null;
        } else {
            if (timestampHourFormat == null) {
                timestampHourFormat = new SimpleDateFormat();
            }
            timestampHourFormat.applyPattern(newPattern);
        }

    }

    /**
     * Specialized version of the circular fifo buffer that tracks when a traces is removed due to
     * buffer overflow.
     */
    private class MyCircularFifoBuffer extends CircularFifoBuffer {

        private static final long serialVersionUID = 1L;

        public MyCircularFifoBuffer(int size) {
            super(size);
        }

        @Override
        public synchronized boolean add(Object object) {
            // When the buffer is full the oldest trace is evicted before the add, and if it
            // carried a marker the marker listeners are told on the UI thread, because this runs
            // on the thread delivering traces.
            if (this.isFull()) {
                // The traces will be removed from the list due to buffer
                // overflow
                final Object oldest = remove();
                if (oldest instanceof FormattedTrace) {
                    final FormattedTrace traceToBeRemoved = (FormattedTrace) oldest;
                    // Checking if marker list has to be changed
                    int marker = traceToBeRemoved.getMarker();
                    if (marker != 0) {
                        // Update the marker list
                        Display.getDefault().asyncExec(new Runnable() {
                            public void run() {
                                // The marker list is recomputed when the runnable runs, so it
                                // reflects the buffer after the new trace was added, not the
                                // evicted trace alone.
                                synchronized (markerListeners) {
                                    List<Integer> listOfMarkerIndexes = getMarkerIndexes();
                                    // Notify all listeners
                                    for (MarkerListener listener : markerListeners) {
                                        listener.markerListChanged(listOfMarkerIndexes);
                                    }
                                }
                            }
                        });
                    }
                }
            }
            return super.add(object);
        }

    };

    /**
     * Adds a listener that is notified when marker list is changed.
     * 
     * @param listener the listener to be added.
     */
    public void addMarkerListener(MarkerListener listener) {
        markerListeners.add(listener);
    }

    /**
     * Removes a listener that is notified when marker list is changed.
     * 
     * @param listener the listener to be removed.
     */
    public void removeMarkerListener(MarkerListener listener) {
        markerListeners.remove(listener);
    }

    /**
     * activate the traces logging: registers the trace listeners on the port and launches the refresh job.
     */
    public void activateLogging() {
        tracesTableViewer.setInput(receivedTraces);
        // The trace listener is created only once while logging is active, so calling this again
        // on another port state change neither doubles listeners nor starts a second refresh job.
        if (this.traceListener == null) {
            this.traceListener = new ISimpleTraceListener() {

                public void onRemoteTrace(long timestamp, Integer traceId, Integer level, Integer msgId,
                        List<Number> msgArgs, boolean isSendByRTE) {
                    FormattedTrace trace = new FormattedTrace();
                    trace.setTimestamp(timestamp);
                    timestampManager.generateTraceTimestampIDForAGivenTime(trace);
                    trace.setId(traceId);
                    trace.setLevel(level);
                    trace.setFromRTE(isSendByRTE);
                    // The remote message lookup is done under the traces lock because
                    // statusChanged replaces remoteMessages under the same lock.
                    boolean added = false;
                    synchronized (receivedTracesAccessLock) {
                        String parsedMsg = null;
                        if (remoteMessages != null) {
                            parsedMsg = remoteMessages.retrieveRemoteMessage(msgId);
                        } else {
                            parsedMsg = null;
                        }
                        // Remote traces whose message id is not in the database are dropped
                        // entirely, neither displayed nor logged, unless unknown ids are to be
                        // displayed.
                        if (parsedMsg != null) {
                            // The message can be parsed it adds it to the traces
                            // buffer and write it into the file if enabled.
                            trace.setMessage(TracesFormatter.getInstance().formatMessage(parsedMsg, msgArgs));
                            // lastTraceAdded is set before the add so the refresh job, which reads
                            // it under the same lock, scrolls to a trace that is already in the
                            // buffer.
                            lastTraceAdded = trace;
                            added = receivedTraces.add(trace);
                        } else if (displayUnknownTracesId) {
                            // The message can't be parsed but unknown ids are
                            // displayed: it adds it to the traces buffer and
                            // write it into the file if enabled.
                            StringBuffer unknownTraceIdMsg = new StringBuffer("Remote trace ID: ");
                            unknownTraceIdMsg.append(msgId);
                            unknownTraceIdMsg.append(" (unable to decode)");
                            trace.setMessage(unknownTraceIdMsg.toString());
                            lastTraceAdded = trace;
                            added = receivedTraces.add(trace);
                        }
                    }
                    // Written outside the traces lock, as local traces, since startTraceLogging
                    // takes the file lock and then the traces lock.
                    if (added) {
                        writeTraceToFile(trace);
                    }
                }

                public void onLocalTrace(long timestamp, Integer traceId, Integer level, String msg,
                        List<Number> msgArgs, boolean isSendByRTE) {
                    FormattedTrace trace = new FormattedTrace();
                    trace.setTimestamp(timestamp);
                    timestampManager.generateTraceTimestampIDForAGivenTime(trace);
                    trace.setId(traceId);
                    trace.setLevel(level);
                    trace.setMessage(TracesFormatter.getInstance().formatMessage(msg, msgArgs));
                    trace.setFromRTE(isSendByRTE);
                    synchronized (receivedTracesAccessLock) {
                        lastTraceAdded = trace;
                        receivedTraces.add(trace);
                    }
                    // Local and dump traces are written to the file outside the traces lock;
                    // writeTraceToFile takes the file lock itself.
                    writeTraceToFile(trace);
                }

            };
            getPort().addSimpleTraceListener(this.traceListener);
            // The refresh job is tied to the simple trace listener: it starts with it here and is
            // cancelled with it in deactivateLogging.
            launchRefreshJob();
        }
        if (this.dumpTraceListener == null) {
            this.dumpTraceListener = new IDumpTraceListener() {

                public void onDumpTrace(long timestamp, Integer traceId, Integer line, String msg,
                        List<Number> msgArgs) {
                    FormattedTrace trace = new FormattedTrace();
                    trace.setTimestamp(timestamp);
                    timestampManager.generateTraceTimestampIDForAGivenTime(trace);
                    trace.setId(traceId);
                    // Dump traces carry a line number, which is stored in the level field and so
                    // appears in the Level column shifted by one.
                    trace.setLevel(line);
                    trace.setMessage(TracesFormatter.getInstance().formatMessage(msg, msgArgs));
                    synchronized (receivedTracesAccessLock) {
                        lastTraceAdded = trace;
                        receivedTraces.add(trace);
                    }
                    writeTraceToFile(trace);
                }

            };
            getPort().addDumpTraceListener(dumpTraceListener);
        }
    }

    /**
     * Launch a job that regularly check if a trace is available and refresh the table viewer in case it is. Global
     * variable that handle the number of trace received and displayed is use to avoid multiple refresh when there is
     * nothing to display.
     */
    private void launchRefreshJob() {
        refreshTracesJob = new Job("Refresh traces") {

            private int nbTracesDisplayed = 0;

            protected IStatus run(final IProgressMonitor monitor) {
                while (!monitor.isCanceled()) {
                    try {
                        // syncExec makes the job wait for the UI refresh to finish before
                        // sleeping, so at most one refresh per second is queued.
                        Display.getDefault().syncExec(new Runnable() {
                            public void run() {
                                // Only refresh the table if not canceled and if the number of displayed traces <>
                                // to the number in the receivedBuffer. Or if the two number are equal but equal to
                                // the max size of the buffer.
                                if (monitor.isCanceled()) {
                                    return;
                                }
                                synchronized (receivedTracesAccessLock) {
                                    // Refresh only when the count changed, or when the buffer is
                                    // at its limit: once full, new traces replace old ones without
                                    // changing the size, so equal counts at bufferSize still mean
                                    // new content. Example: bufferSize 1000, 1000 shown, 1000
                                    // held, still refreshed every second.
                                    if (nbTracesDisplayed != receivedTraces.size()
                                            ||
                                            nbTracesDisplayed == bufferSize) {
                                        tracesTableViewer.refresh(
                                                scrollLockAction.isChecked(), lastTraceAdded);
                                        nbTracesDisplayed = receivedTraces.size();
                                    }
                                }
                            }
                        });
                        // The loop polls once a second; cancel() only stops it at the next
                        // isCanceled check, so up to one more refresh may run after cancellation.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Activator.logWarning(e);
                    }
                }
                return Status.OK_STATUS;
            }

        };
        refreshTracesJob.setSystem(true);
        refreshTracesJob.schedule();
    }

    /**
     * create the table displaying the traces, with its columns and their sorters.
     * 
     * @param parent the composite where to create the trace table.
     */
    private void createTraceTable(Composite parent) {
        columnsDefaultSize.put(TIMESTAMP_COLUMN_NAME, 93);
        columnsDefaultSize.put(ID_COLUMN_NAME, 72);
        columnsDefaultSize.put(LEVEL_COLUMN_NAME, 72);
        columnsDefaultSize.put(MESSAGE_COLUMN_NAME, 330);
        columnsDefaultSize.put(COMMENT_COLUMN_NAME, 330);

        tracesTableViewer = new TMTableViewer<FormattedTrace>(parent, getToolkit(), false);

        tracesTableViewer.setContentProvider(new ArrayContentProvider() {

            @Override
            public Object[] getElements(Object inputElement) {
                synchronized (receivedTracesAccessLock) {
                    return super.getElements(inputElement);
                }
            }
        });

        // Using a synchronized buffer
        tracesTableViewer.setInput(receivedTraces);

        tracesFont =
                new Font(Display.getDefault(), PreferenceConverter.getFontData(Activator.getDefault()
                        .getPreferenceStore(), "TRACE__FORMAT__FONT"));

        tracesTableViewer.addColumn(TIMESTAMP_COLUMN_NAME, new ViewCellLabelProviderForTimeStamp(), columnsDefaultSize
                .get(TIMESTAMP_COLUMN_NAME), new Comparator<FormattedTrace>() {

            public int compare(FormattedTrace ft1, FormattedTrace ft2) {
                // Sort by timestamp
                return -(Long.valueOf(ft1.getTimestamp())).compareTo(Long.valueOf(ft2.getTimestamp()));
            }
        });

        tracesTableViewer.addColumn(ID_COLUMN_NAME, new ViewCellLabelProviderForId(), columnsDefaultSize
                .get(ID_COLUMN_NAME), new Comparator<FormattedTrace>() {

            private TraceIdComparator comp = new TraceIdComparator(getPort());

            public int compare(FormattedTrace ft1, FormattedTrace ft2) {
                return comp.compare(ft1.getId(), ft2.getId());
            }

        });

        tracesTableViewer.addColumn(LEVEL_COLUMN_NAME, new ViewCellLabelProviderForLevel(), columnsDefaultSize
                .get(LEVEL_COLUMN_NAME), new Comparator<FormattedTrace>() {

            public int compare(FormattedTrace ft1, FormattedTrace ft2) {
                return Integer.valueOf(ft1.getLevel()).compareTo(Integer.valueOf(ft2.getLevel()));
            }
        });

        tracesTableViewer.addColumn(MESSAGE_COLUMN_NAME, new ViewCellLabelProviderForMessage(), columnsDefaultSize
                .get(MESSAGE_COLUMN_NAME), new Comparator<FormattedTrace>() {

            public int compare(FormattedTrace ft1, FormattedTrace ft2) {
                // Traces with a null message would make this comparison fail.
                return ft1.getMessage().compareToIgnoreCase(ft2.getMessage());
            }
        });

        tracesTableViewer.addColumn(COMMENT_COLUMN_NAME, new ViewCellLabelProviderForComment(), columnsDefaultSize
                .get(COMMENT_COLUMN_NAME), new Comparator<FormattedTrace>() {

            public int compare(FormattedTrace ft1, FormattedTrace ft2) {
                // traces without comment have a null comment
                return StringUtils.defaultString(ft1.getComment())
                        .compareToIgnoreCase(StringUtils.defaultString(ft2.getComment()));
            }
        });

        // Restore the columns visibility and width from the preference store.
        handleColumnVisibility();
        restoreColumnWidth();
        tracesTableViewer.sort(TIMESTAMP_COLUMN_NAME, true);

    }

    /**
     * Handle Comment & Time stamp columns visibility in the tracePage table. the visibility informations are kept in
     * the preference store
     */
    private void handleColumnVisibility() {
        if (!tracesTableViewer.isDisposed()) {
            timestamp = Activator.getDefault().getPreferenceStore().getBoolean(TIMESTAMP_COL_VISIBLE_PROP);
            tracesTableViewer.setColumnVisible(TIMESTAMP_COLUMN_NAME, timestamp);
            comment = Activator.getDefault().getPreferenceStore().getBoolean(COMMENT_COL_VISIBLE_PROP);
            tracesTableViewer.setColumnVisible(COMMENT_COLUMN_NAME, comment);
        }
    }

    /**
     * Restores the traces view column width set in the last session
     */
    private void restoreColumnWidth() {
        TableColumn columnsCopy[] = tracesTableViewer.getTable().getColumns();
        for (TableColumn col : columnsCopy) {
            int colWidth = Activator.getDefault().getPreferenceStore().getInt(COLUMN_WIDTH_PROP + col.getText());
            // A stored width of 0 means none was saved, so the default size is used; the width
            // saved on dispose becomes the weight for the next session.
            if (colWidth == 0) {
                colWidth = columnsDefaultSize.get(col.getText());
            }
            col.setData(COL_WEIGHT_KEY, new Integer(colWidth));
            col.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    TableColumn col = (TableColumn) e.getSource();
                    Activator.getDefault().getPreferenceStore().setValue(COLUMN_WIDTH_PROP + col.getText(),
                            col.getWidth());
                }
            });
        }

        tracesTableViewer.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                computeColumnWidth();
            }
        });
    }

    /**
     * When the table widget is resized the column width are recomputed. Current widths are not used but the current
     * table width. The reason is that computing a percentage of this table width is easier to manipulate than the width
     * of the columns
     */
    private void computeColumnWidth() {
        int timestampColWeight = 0;
        int idColWeight = 0;
        int levelColWeight = 0;
        int messageColWeight = 0;
        int commentColWeight = 0;

        TableColumn columnsCopy[] = tracesTableViewer.getTable().getColumns();
        for (TableColumn col : columnsCopy) {
            String colName = col.getText();

            if (TIMESTAMP_COLUMN_NAME.equals(colName)) {
                timestampColWeight = ((Integer) col.getData(COL_WEIGHT_KEY)).intValue();
            } else if (ID_COLUMN_NAME.equals(colName)) {
                idColWeight = ((Integer) col.getData(COL_WEIGHT_KEY)).intValue();
            } else if (LEVEL_COLUMN_NAME.equals(colName)) {
                levelColWeight = ((Integer) col.getData(COL_WEIGHT_KEY)).intValue();
            } else if (MESSAGE_COLUMN_NAME.equals(colName)) {
                messageColWeight = ((Integer) col.getData(COL_WEIGHT_KEY)).intValue();
            } else if (COMMENT_COLUMN_NAME.equals(colName)) {
                commentColWeight = ((Integer) col.getData(COL_WEIGHT_KEY)).intValue();
            }
        }
        // Visible columns share the table width in proportion to their stored weights; hidden
        // Timestamp and Comment columns are left out of the total and keep their width. Example:
        // weights 72,72,330 and a 479 pixel table give 72/474*474 = 72 for Id.
        float total = idColWeight + levelColWeight + messageColWeight;
        if (timestamp) {
            total += timestampColWeight;
        }
        if (comment) {
            total += commentColWeight;
        }
        // Five pixels are kept back from the table width, and nothing is resized while the table
        // is narrower than that.
        int tableWidth = tracesTableViewer.getSize().x - 5;
        if (tableWidth > 0) {
            for (TableColumn col : columnsCopy) {
                String colName = col.getText();

                if (TIMESTAMP_COLUMN_NAME.equals(colName) && timestamp) {
                    col.setWidth((int) (timestampColWeight / total * tableWidth));
                } else if (ID_COLUMN_NAME.equals(colName)) {
                    col.setWidth((int) (idColWeight / total * tableWidth));
                } else if (LEVEL_COLUMN_NAME.equals(colName)) {
                    col.setWidth((int) (levelColWeight / total * tableWidth));
                } else if (MESSAGE_COLUMN_NAME.equals(colName)) {
                    col.setWidth((int) (messageColWeight / total * tableWidth));
                } else if (COMMENT_COLUMN_NAME.equals(colName) && comment) {
                    col.setWidth((int) (commentColWeight / total * tableWidth));
                }
            }
        }
    }

    /** deactivate traces logging. */
    public void deactivateLogging() {
        if (this.traceListener != null) {
            refreshTracesJob.cancel();
            getPort().removeTraceListener(this.traceListener);
            this.traceListener = null;
        }
        // The dump trace listener is removed too, so a closed page no longer fills its buffer
        // and file; activateLogging registers a new one.
        if (this.dumpTraceListener != null) {
            getPort().removeTraceListener(this.dumpTraceListener);
            this.dumpTraceListener = null;
        }
    }

    /** redirect all the traces logging to a fileOutputStream. */
    public boolean startTraceLogging(String path, boolean logCurrentTraces) {
        // force to stop and restart the logging in case another logging
        stopTraceLogging();
        try {
            synchronized (fileOutputStreamAccessLock) {
                File file = new File(path);
                // assuming that if the file doesn't exist we have to write the levels
                boolean firstWrinting = !file.exists();
                // The stream appends, so restarting logging to the same path keeps earlier
                // content.
                fileOutputStream = new FileOutputStream(file, true);
                // lock the file while it is used for logging
                fileOutputStream.getChannel().lock();
                if (firstWrinting) {
                    writeLevelsToFile();
                    // listen to change in the filter to log them in the traces
                    getPort().getTarget().eAdapters().add(tracesLevelsListener);
                }
                boolean result = true;
                if (logCurrentTraces) {
                    // write all in memory traces to the output file stream
                    result = writeAllTracesToFile();
                }
                if (result) {
                    // allow to creat a new file in the top action bar only when active traces logging
                    newFileTracesAction.setEnabled(true);
                }
                return result;
            }
        } catch (IOException e) {
            Activator.log(e);
            MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", e.getLocalizedMessage());
            // After an IOException the partly opened stream, if any, is closed so no lock stays
            // held on the file.
            stopTraceLogging();
            return false;
        }
    }

    /** Stop to redirect all the traces logging to a fileOutputStream and clean the links. */
    public boolean stopTraceLogging() {
        synchronized (fileOutputStreamAccessLock) {
            // Returns false when nothing was being logged, so the call at the start of
            // startTraceLogging is harmless.
            if (fileOutputStream != null) {
                // remove the listener
                getPort().getTarget().eAdapters().remove(tracesLevelsListener);
                try {
                    // close the file and disable the new file action of the top action bar
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    // setToNull
                    fileOutputStream = null;
                    newFileTracesAction.setEnabled(false);
                    return true;
                } catch (IOException e) {
                    Activator.log(e);
                    MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", e.getLocalizedMessage());
                    return false;
                }
            }
            return false;
        }

    }

    /** listen to the filter modification to write the new level to the trace file */
    private AdapterImpl tracesLevelsListener = new AdapterImpl() {
        @Override
        public void notifyChanged(Notification msg) {
            // Only trace level changes are handled; both values are maps from trace flow id to one
            // enabled flag per level.
            if (TargetmanagementPackage.eINSTANCE.getTarget_TraceLevels() == msg.getFeature()) {
                Map<Integer, List<Boolean>> newflows = (Map<Integer, List<Boolean>>) msg.getNewValue();
                Map<Integer, List<Boolean>> oldflows = (Map<Integer, List<Boolean>>) msg.getOldValue();
                // check which flows have changed
                for (int flowId : newflows.keySet()) {
                    // Each changed flow, or each flow when none was known before, is written with
                    // its new levels; flows present only in the old map are not written.
                    if (oldflows == null || !newflows.get(flowId).equals(oldflows.get(flowId))) {
                        writeLevelToFile(flowId, newflows.get(flowId));
                    }
                }
            }
        }

    };

    /**
     * loop on all trace flows to write correcponding enabled levels at the beginning of the file when logging in a File
     * 
     */
    private void writeLevelsToFile() {
        if (fileOutputStream != null) {
            Map<Integer, List<Boolean>> levels = getPort().getTarget().getTraceLevels();
            // write all the levels enabled; none are known outside development mode
            for (int id : levels != null ? levels.keySet() : Collections.<Integer> emptySet()) {
                // Only flows with at least one enabled level appear in the header; fully filtered
                // flows are left out.
                if (levels.get(id).contains(Boolean.TRUE)) {
                    writeLevelToFile(id, levels.get(id));
                }
            }
        }
    }

    /**
     * write the enabled levels of one trace flow to the traces file
     * 
     * @param traceId the trace flow id
     * @param levels the enabled state of each level
     */
    private void writeLevelToFile(int traceId, List<Boolean> levels) {
        // write the Filtered levels
        if (fileOutputStream != null) {
            synchronized (fileOutputStreamAccessLock) {
                StringBuilder levelSB = new StringBuilder();
                levelSB.append(getPort().getTarget().getTraceLabel(traceId));
                levelSB.append(" [Enabled Levels] ");
                // not totally filtered
                if (levels.contains(Boolean.TRUE)) {
                    // Levels are written starting from 1, matching the Level column. Example:
                    // flags [true,false,true] give "<label> [Enabled Levels] ;1;3".
                    int i = 1;
                    for (boolean levelEnable : levels) {
                        if (levelEnable) {
                            levelSB.append(";");
                            levelSB.append(i);
                        }
                        i++;
                    }
                } else {
                    // totally filtered
                    levelSB.append(";none");
                }

                levelSB.append("\n");
                try {
                    // Text is written as ASCII, so characters outside it are replaced by the
                    // encoder.
                    fileOutputStream.write(levelSB.toString().getBytes("ASCII"));
                } catch (IOException e) {
                    Activator.log(e);
                }
            }
        }
    }

    /**
     * write all traces in memory to the traces file in order to get the old traces in the file before logging the new
     * ones
     * 
     * @return true if everything is OK , else false
     */
    private boolean writeAllTracesToFile() {
        return writeTraceToFile(null);
    }

    /**
     * if trace != null write it to the file else write all the incoming traces.
     * 
     * @param trace
     * @return true if everything is OK , else false
     */
    private boolean writeTraceToFile(FormattedTrace trace) {
        synchronized (fileOutputStreamAccessLock) {
            if (fileOutputStream != null) {
                try {
                    String textTrace = null;
                    if (trace != null) {
                        textTrace = formatSimpleTrace(trace);
                    } else {
                        // A null trace means the whole buffer is written, as used by
                        // writeAllTracesToFile.
                        textTrace = getStringContent();
                    }
                    if ((textTrace != null) && (textTrace.length() > 0)) {
                        fileOutputStream.write(textTrace.getBytes("ASCII"));
                    }
                    // Returns true even when the text was empty and nothing was written; false
                    // only without an open stream or on a write error.
                    return true;
                } catch (IOException e) {
                    Activator.log(e);
                    // Traces are written on the delivery threads: the dialog opens on the UI thread.
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                                    "Error to export the log. Please try again.");
                        }
                    });
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * @return the selected traces
     */
    public List<FormattedTrace> getSelectedTraces() {
        return tracesTableViewer.getSelection();
    }

    /** display / not display the timestamp */
    public void switchTimestamp() {
        timestamp = !timestamp;
        tracesTableViewer.setColumnVisible(TIMESTAMP_COLUMN_NAME, timestamp);
        computeColumnWidth();
    }

    /** hide / ddisplay the comment column */
    public void switchComment() {
        comment = !comment;
        setCommentColumnVisible(comment);
    }

    /**
     * Change the Comment Column Visibility
     * 
     * @param visible The visibility state
     */
    public void setCommentColumnVisible(boolean visible) {
        tracesTableViewer.setColumnVisible(COMMENT_COLUMN_NAME, visible);
        computeColumnWidth();
    }

    /**
     * @return true if the TimeStamp column is visible
     */
    public boolean isTimestamp() {
        return timestamp;
    }

    /** clear the viewer which is displaying the traces */
    public void clearTraces() {
        // The marker counter restarts, so markers set after a clear number from 1 again.
        mark = 0;
        synchronized (receivedTracesAccessLock) {
            lastTraceAdded = null;
            this.receivedTraces.clear();
        }
        tracesTableViewer.refresh();
    }

    /**
     * format a trace for saving in a file or as a string in the clipboard
     * 
     * @param trace
     * @return the trace formatted
     */
    public String formatSimpleTrace(FormattedTrace trace) {
        String timestamp = getFileFormattedTimestamp(trace);
        String flow = getPort().getTarget().getTraceLabel(trace.getId());
        char[] charArray = flow.toCharArray();
        String cleanedFlow = "";

        // NUL, CR and LF are removed from the flow label so each trace stays on one exported line.
        for (char c : charArray) {
            switch (c) {
            case '\0':
                break;
            case '\r':
                break;
            case '\n':
                break;
            default:
                cleanedFlow = cleanedFlow + c;
                break;
            }
        }

        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        String separator = store.getString("TRACE__EXPORT_SEPARATOR");
        // The separator preference is stored Java-escaped, so a stored "\t" becomes a real tab
        // here.
        separator = StringEscapeUtils.unescapeJava(separator);
        boolean isQuoted = store.getBoolean("TRACE__EXPORT_QUOTE");

        // With quoting, every separator gets quotes on both sides and the whole line gets outer
        // quotes. Example: separator ";" gives "ts";"flow";"2";"msg".
        if (isQuoted) {
            separator = '"' + separator + '"';
        }
        String line =
                timestamp + separator + cleanedFlow + separator + (trace.getLevel() + 1) + separator + trace.getMessage();
        if (isQuoted) {
            line = '"' + line + '"';
        }
        String formattedTrace = line + "\n";
        if (trace.getComment() != null) {
            // The comment and then the marker are put on their own lines before the trace line, so
            // the marker line comes first.
            formattedTrace = trace.getComment() + "\n" + formattedTrace;
        }
        if (trace.getMarker() != 0) {
            formattedTrace = "Marker " + trace.getMarker() + "\n" + formattedTrace;
        }
        return formattedTrace;
    }

    private synchronized String getFormattedTimestamp(FormattedTrace trace) {
        String timestamp = null;
        if (timestampHourFormat == null) {
            timestamp = Long.toString(trace.getTimestamp());
        } else {
            timestamp = timestampHourFormat.format(new Date(trace.getTimestamp()));
        }
        String timestampID = Long.toString(trace.getTimestampID());
        // The sub-millisecond id is zero-padded to three digits to tell apart traces with the same
        // timestamp. Example: id 7 gives "12:00:00 - 007".
        return timestamp + " - " + StringUtils.leftPad(timestampID, 3, '0');
    }

    private synchronized String getFileFormattedTimestamp(FormattedTrace trace) {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // The separator is unescaped and quoted as in formatSimpleTrace.
        String separator = StringEscapeUtils.unescapeJava(store.getString("TRACE__EXPORT_SEPARATOR"));
        if (store.getBoolean("TRACE__EXPORT_QUOTE")) {
            separator = '"' + separator + '"';
        }
        StringBuilder timestampBuilder = new StringBuilder();
        Date timestamp = new Date(trace.getTimestamp());
        if (timestampDateFormat != null) {
            timestampBuilder.append(timestampDateFormat.format(timestamp));
            timestampBuilder.append(separator);
        }
        if (timestampHourFormat != null) {
            timestampBuilder.append(timestampHourFormat.format(timestamp));
        } else {
            timestampBuilder.append(Long.toString(trace.getTimestamp()));
        }
        timestampBuilder.append(separator);
        String timestampID = Long.toString(trace.getTimestampID());
        timestampBuilder.append(StringUtils.leftPad(timestampID, 3, '0'));
        return timestampBuilder.toString();
    }

    /** set or remove the marker of the first selected trace and notify the marker listeners */
    public void markTrace() {
        List<FormattedTrace> selection = getSelectedTraces();
        if (!selection.isEmpty()) {
            FormattedTrace trace = selection.get(0);
            if (trace.getMarker() == 0) {
                // A new marker always takes the next number, and a removed marker number is not
                // reused until clearTraces.
                mark++;
                trace.setMarker(mark);
            } else {
                trace.setMarker(0);
            }
            tracesTableViewer.refresh();
            // Listeners are notified under the list lock so adding or removing one during
            // notification waits.
            synchronized (markerListeners) {
                // Notify all listeners
                List<Integer> listOfMarkerIndexes = getMarkerIndexes();
                for (MarkerListener listener : markerListeners) {
                    listener.markerListChanged(listOfMarkerIndexes);
                }
            }
        }
    }

    /**
     * Adds a comment to the trace
     */
    public void commentTrace() {
        List<FormattedTrace> selection = getSelectedTraces();
        if (!selection.isEmpty()) {
            FormattedTrace trace = selection.get(0);
            InputDialog dlg =
                    new InputDialog(Display.getDefault().getActiveShell(), "Add a comment",
                            "Enter the comment", trace.getComment(), null);
            // On cancel the comment is kept unchanged; an OK with empty text stores an empty
            // comment.
            if (dlg.open() == Window.OK) {
                trace.setComment(dlg.getValue());
            }
            tracesTableViewer.refresh();
        }
    }

    /** allow to highlight the trace line having a specific marker */
    public void goToMarker() {
        GoToMarkerDialog dialog = new GoToMarkerDialog(Display.getDefault().getActiveShell(), this);
        dialog.open();
    }

    /**
     * @return the table viewer used to display the traces
     */
    public TMTableViewer<FormattedTrace> getTableViewer() {
        return tracesTableViewer;
    }

    public void highlightTableLineThatMatchToASpecificMarker(int markerToGoTo) {
        synchronized (receivedTracesAccessLock) {
            for (FormattedTrace trace : receivedTraces) {
                // The first trace with that marker is selected; when none matches nothing changes,
                // including the scroll lock.
                if (trace.getMarker() == markerToGoTo) {
                    // lock the scrolling so that the selected trace stays displayed
                    scrollLockAction.setChecked(true);
                    tracesTableViewer.setSelection(trace, true);
                    break;
                }
            }
        }
    }

    /**
     * This is the hooking of the menu
     */
    private void hookContextMenu() {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        menuMgr.add(commentAction);
        menuMgr.add(markerAction);
        menuMgr.add(timestampingAction);
        menuMgr.add(displayCommentAction);
        menuMgr.add(new Separator());
        copyManager.addCopyAction(menuMgr);
        menuMgr.add(clearAction);
        menuMgr.add(new Separator());
        menuMgr.add(scrollLockAction);
        Menu menu = menuMgr.createContextMenu(tracesTableViewer.getTable());

        tracesTableViewer.getTable().setMenu(menu);
    }

    /**
     * Update the traces logging (Active/Inactive) depending on the port status.
     */
    private void refreshLoggingState() {
        if (getPort() != null) {
            PortState state = getPort().getState();
            if (tracesTableViewer != null) {
                if (PortState.OPENED.equals(state)) {
                    activateLogging();
                } else {
                    deactivateLogging();
                }
            }
        }
    }

    @Override
    public void createContents(Composite rootComp, List<Composite> columns) {
        // Order matters: the table must exist before the actions (the copy manager takes its
        // viewer), the actions before the menus, and refreshLoggingState last since
        // activateLogging reads scrollLockAction through the refresh job.
        tracePageComposite = getToolkit().createComposite(columns.get(0));
        GridLayoutFactory.swtDefaults().applyTo(tracePageComposite);
        GridDataFactory.swtDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).applyTo(tracePageComposite);

        // a filter row with :
        // - a text that triggers
        // - selectable with column to trigger on
        createFilterRow(tracePageComposite);

        // Table displaying the traces
        createTraceTable(tracePageComposite);

        // Actions
        makeActions();

        // Contributes menus and actions
        contributeToActionBars();
        hookContextMenu();

        // Creates and attaches filters
        hookFilter();

        // activate or deactivate the logging depending on the port state
        refreshLoggingState();

        // Add the help context
        PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.syroto.tm.help.traces");
    }

    /**
     * create the filter row
     * 
     * @param rootComp
     */
    private void createFilterRow(Composite rootComp) {
        FormToolkit toolkit = getToolkit();
        Composite filterRowComposite = toolkit.createComposite(rootComp);
        GridLayoutFactory.swtDefaults().numColumns(9).applyTo(filterRowComposite);
        GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(filterRowComposite);

        toolkit.createLabel(filterRowComposite, "Filter :");
        filterText = toolkit.createText(filterRowComposite, "");
        GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(filterText);

        toolkit.createLabel(filterRowComposite, "filter by column :");

        idCheck = toolkit.createButton(filterRowComposite, "", SWT.CHECK);
        idCheck.setSelection(true);
        toolkit.createLabel(filterRowComposite, "Id ");

        messageCheck = toolkit.createButton(filterRowComposite, "", SWT.CHECK);
        messageCheck.setSelection(true);
        toolkit.createLabel(filterRowComposite, "Message ");

        commentCheck = toolkit.createButton(filterRowComposite, "", SWT.CHECK);
        commentCheck.setSelection(true);
        toolkit.createLabel(filterRowComposite, "Comment ");
    }

    /**
     * create the filter
     */
    private void hookFilter() {
        // Filter comparison method
        getTableViewer().getTableViewer().addFilter(new ViewerFilter() {

            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                if (element instanceof FormattedTrace) {
                    FormattedTrace trace = (FormattedTrace) element;
                    String filterString = filterText.getText().toUpperCase();
                    // An empty filter, or no column checked, shows every trace; the match is
                    // case-insensitive.
                    if (filterString.isEmpty()
                            || (!idCheck.getSelection() && !messageCheck.getSelection() && !commentCheck
                                    .getSelection())) {
                        return true;
                    } else {
                        boolean result = false;
                        if (getPort().getTarget() != null && idCheck.getSelection()) {
                            String id = getPort().getTarget().getTraceLabel(trace.getId()).toUpperCase();
                            result |= id.contains(filterString);
                        }
                        if (trace.getMessage() != null && messageCheck.getSelection()) {
                            result |= trace.getMessage().toUpperCase().contains(filterString);
                        }
                        if (trace.getComment() != null && commentCheck.getSelection()) {
                            result |= trace.getComment().toUpperCase().contains(filterString);
                        }
                        return result;
                    }
                }
                return false;
            }
        });

        filterText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                // The refresh is posted so it runs after the modify event has finished.
                Display.getDefault().asyncExec(new Runnable() {

                    public void run() {
                        getTableViewer().refresh();
                    }
                });
            }
        });
    }

    private void contributeToActionBars() {
        // Manage action on the toolbar
        IToolBarManager toolBarManager = getScrolledForm().getToolBarManager();
        toolBarManager.add(new Separator("TRACE_ACTIONS"));
        toolBarManager.add(commentAction);
        toolBarManager.add(markerAction);
        toolBarManager.add(goToMarkerAction);
        toolBarManager.add(timestampingAction);
        toolBarManager.add(displayCommentAction);
        toolBarManager.add(new Separator("SETTINGS_ACTIONS"));
        toolBarManager.add(configureTraceAction);
        toolBarManager.add(new Separator("GLOBAL_ACTIONS"));
        copyManager.addCopyAction(toolBarManager);
        toolBarManager.add(resetTracesLevelsAction);
        toolBarManager.add(new Separator("CLEAR_ACTIONS"));
        toolBarManager.add(clearAction);
        toolBarManager.add(new Separator("SCROLLBAR_ACTIONS"));
        toolBarManager.add(newFileTracesAction);
        toolBarManager.add(logTracesAction);
        toolBarManager.add(new Separator("SCROLLBAR_ACTIONS"));
        toolBarManager.add(scrollLockAction);
        toolBarManager.update(true /* force */);
    }

    private void makeActions() {
        markerAction = new MarkTraceAction(this);

        goToMarkerAction = new GoToMarkerAction(this);

        timestampingAction = new TimestampTracesViewAction(this);
        timestampingAction.setChecked(timestamp);

        commentAction = new CommentTraceAction(this);

        displayCommentAction = new DisplayCommentViewAction(this);
        displayCommentAction.setChecked(comment);
        copyManager = new CopyManager(this, tracesTableViewer.getTableViewer());

        configureTraceAction = new ConfigureTracesAction(getPort());

        clearAction = new ClearTracesViewAction(this);
        scrollLockAction = new ScrollTracesViewAction(this);
        resetTracesLevelsAction = new ResetTracesLevelsAction(getPort());

        newFileTracesAction = new NewFileTracesAction(this);
        logTracesAction = new LogTracesAction(this);
    }

    @Override
    public void setFocus() {
        getControl().setFocus();
    }

    @Override
    public void dispose() {
        // Before disposing the page keep the current visibility of the columns for the next session
        Activator.getDefault().getPreferenceStore().setValue(COMMENT_COL_VISIBLE_PROP, comment);
        Activator.getDefault().getPreferenceStore().setValue(TIMESTAMP_COL_VISIBLE_PROP, timestamp);
        // Logging to the file stops and the refresh job is cancelled before the listeners are
        // removed, so no trace is written to a closed stream.
        stopTraceLogging();
        if (refreshTracesJob != null) {
            refreshTracesJob.cancel();
        }
        deactivateLogging();
        Activator.getDefault().getPreferenceStore().removePropertyChangeListener(prefListener);
        super.dispose();
        if (tracesFont != null) {
            tracesFont.dispose();
        }
    }

    /**
     * Updates the remote messages database and the logging state when the port status changes.
     * 
     * @param port the port that change.
     */
    @Override
    public void statusChanged(ComputerPort port) {
        super.statusChanged(port);

        Target target = getPort().getTarget();

        synchronized (receivedTracesAccessLock) {
            if (target != null) {
                if (target.getCsvFile() == null) {
                    // When the target has no CSV database yet it is initialised with the received
                    // traces before being read back.
                    RemoteTracesConfigComposite.initializeCsvFile(port, receivedTraces);
                }
                this.remoteMessages = target.getCsvFile();
            } else {
                this.remoteMessages = null;
            }
        }
        refreshLoggingState();
    }

    /**
     * @return the model features monitored by this page
     */
    @Override
    public MonitoredFeatures getMonitoredFeatures() {
        return monitoredFeatures;
    }

    /**
     * Returns the list of the indexes for the markers in the received traces.
     * 
     * @return the list of the indexes for the markers in the received traces.
     */
    public List<Integer> getMarkerIndexes() {
        List<Integer> indexs = new ArrayList<Integer>();
        synchronized (receivedTracesAccessLock) {
            for (FormattedTrace trace : receivedTraces) {
                int marker = trace.getMarker();
                if (marker != 0) {
                    indexs.add(Integer.valueOf(marker));
                }
            }
        }
        return indexs;
    }

    /**
     * Returns the selected traces formatted as text.
     * 
     * @return the selected traces formatted as text.
     */
    @Override
    public String getStringSelection() {
        StringBuilder textTrace = new StringBuilder();
        List<FormattedTrace> selection = getSelectedTraces();
        if (!selection.isEmpty()) {
            List<FormattedTrace> selectionCopy = new ArrayList<FormattedTrace>(selection);
            for (FormattedTrace trace : selectionCopy) {
                textTrace.append(formatSimpleTrace(trace));
            }
        }
        return textTrace.toString();
    }

    /**
     * Returns all the received traces formatted as text.
     * 
     * @return all the received traces formatted as text.
     */
    @Override
    public String getStringContent() {
        StringBuilder content = new StringBuilder();
        synchronized (receivedTracesAccessLock) {
            for (FormattedTrace trace : receivedTraces) {
                content.append(formatSimpleTrace(trace));
            }
        }
        return content.toString();
    }

    /**
     * Listener informed when the list of markers of the received traces changes.
     */
    public interface MarkerListener {

        void markerListChanged(List<Integer> markerIndexes);
    }
}
