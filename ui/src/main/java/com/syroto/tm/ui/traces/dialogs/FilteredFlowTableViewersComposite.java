/*
 * Table of trace flows against 32 trace levels, built as the viewers part of the filtered
 * composite. Each row is an IHLFlow: column 0 shows whether all, some or none of its levels are
 * on, column 1 shows its trace label from the port's target, and columns 2 to 33 each show a
 * checkbox image for one level. Clicks go through LevelCellModifier, which changes levels on the
 * flow and refreshes the table. Rows pass through a label-prefix text filter and an optional
 * application-flow list filter, and are sorted by label. initialize must be called after
 * construction to supply the flows.
 */
package com.syroto.tm.ui.traces.dialogs;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.traces.internal.tracelevels.IHLFlow;
import com.syroto.tm.ui.traces.internal.tracelevels.IHLLevel;
import com.wavecom.spm.model.wpkg.Firmware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class FilteredFlowTableViewersComposite extends AbstractFilteredViewersComposite {

    private static final int FLOWS_COL_INDEX = 1;
    private static final int ONE_DIGIT_LEVELS_COL_WEIGHT = 4;
    private static final int TWO_DIGIT_LEVELS_COL_WEIGHT = 7;
    private static final int FLOW_COL_WEIGHT = 15;
    private static final int FIRST_COL_WEIGHT = 4;
    /**
     * One selection column, one flows column and 32 level columns.
     */
    private static final int NB_COLUMNS = 34;
    /**
     * Adding this to a level column index gives the level index: column 2 reads level 0, and
     * column 33 reads level 31.
     */
    private static final int FIRST_TABLE_DELTA = -2;
    private static final String FLOWS_COL_PROP = "flows";
    private static final String SELECTION_COL_PROP = "selection";

    /**
     * Results of getFlowStatus; they choose the column 0 image and the value of its editor.
     */
    public static final int FLOW_NOT_ACTIVATED = 0;
    public static final int FLOW_PARTIALLY_ACTIVATED = 1;
    public static final int FLOW_ACTIVATED = 2;

    private TableViewer tableViewer;
    /**
     * Used only by initialize and the filter switch; the viewer holds the same array as its input.
     */
    private IHLFlow[] flows;
    private List<String> appFlowsToDisplayed;
    private ApplicationFlowLabelViewerFilter applicationFlowfilter;

    public FilteredFlowTableViewersComposite(Composite parent, int style, ComputerPort port) {
        super(parent, style, port);
    }

    /**
     * tableViewer already exists here because addViewersComponent ran in the constructor; the
     * final call syncs the application filter with the check box and refreshes.
     */
    public void initialize(IHLFlow[] flows) {
        this.flows = flows;
        tableViewer.setInput(flows);
        flowFilterCheckBoxHasBeenSwitched();
    }

    @Override
    protected void addViewersComponent(AbstractFilteredViewersComposite parent) {

        // Loaded first, because the application filter below is given this list.
        loadAppFlowsToDisplayed();

        Composite tableComposite = new Composite(parent, SWT.NONE);

        TableColumnLayout tcl = new TableColumnLayout();
        tableComposite.setLayout(tcl);
        tableComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

        FlowLabelViewerFilter filter = new FlowLabelViewerFilter();
        applicationFlowfilter = new ApplicationFlowLabelViewerFilter();

        tableViewer = new TableViewer(tableComposite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION
                | SWT.BORDER);
        tableViewer.setContentProvider(new ArrayContentProvider());
        tableViewer.setLabelProvider(new FlowsLabelProvider(FIRST_TABLE_DELTA));

        tableViewer.setSorter(new FlowSorter());

        ColumnViewerToolTipSupport.enableFor(tableViewer, ToolTip.NO_RECREATE);

        // A row is shown only if both filters select it, so the text filter and the application
        // filter narrow the rows together.
        ViewerFilter[] tabFilter = new ViewerFilter[2];
        tabFilter[0] = filter;
        tabFilter[1] = applicationFlowfilter;
        tableViewer.setFilters(tabFilter);

        applicationFlowfilter.setAppFlowsToDisplayed(appFlowsToDisplayed);
        // Reads the check box that the super class created before this method ran and restored
        // from preferences.
        applicationFlowfilter.setFilterEnabled(flowFilterButton.getSelection());

        Table table = tableViewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        String[] columnProperties = new String[NB_COLUMNS];
        CellEditor[] cellEditors = new CellEditor[NB_COLUMNS];

        TableColumn tcSel = new TableColumn(table, SWT.NONE);
        tcSel.setText("");
        tcl.setColumnData(tcSel, new ColumnWeightData(FIRST_COL_WEIGHT));
        columnProperties[0] = SELECTION_COL_PROP;
        // The checkbox editor on column 0 lets one click set every level of the flow; see
        // LevelCellModifier.
        cellEditors[0] = new CheckboxCellEditor();

        TableColumn tcId = new TableColumn(table, SWT.NONE);
        tcId.setText("Flows");
        tcl.setColumnData(tcId, new ColumnWeightData(FLOW_COL_WEIGHT));
        columnProperties[FLOWS_COL_INDEX] = FLOWS_COL_PROP;
        // No editor: the flow name is read-only, and canModify also refuses this property.
        cellEditors[FLOWS_COL_INDEX] = null;

        for (int i = 0; i < 32; i++) {
            TableColumn tcLevel = new TableColumn(table, SWT.NONE);
            int level = i + 1;
            // The property is the zero-based level index while the header is one-based: i = 0
            // gives column 2, property 0 and header 1.
            columnProperties[level + 1] = Integer.toString(i);
            cellEditors[level + 1] = new CheckboxCellEditor();
            tcLevel.setText(Integer.toString(level));
            // Headers 1 to 9 get the narrower weight and headers 10 to 32 the wider one.
            tcl.setColumnData(tcLevel, new ColumnWeightData(i < 9 ? ONE_DIGIT_LEVELS_COL_WEIGHT:TWO_DIGIT_LEVELS_COL_WEIGHT));
            tcLevel.setToolTipText(String.valueOf(level));
        }

        tableViewer.setColumnProperties(columnProperties);
        tableViewer.setCellEditors(cellEditors);
        tableViewer.setCellModifier(new LevelCellModifier());
        // Adds a hover tip over level cells on top of the JFace tooltip support enabled above.
        addTooltip();
    }

    /**
     * Builds a hover tip for level cells: a small tool shell shows the flow name and level number
     * near the pointer and closes on mouse move, key press or table disposal, and clicking the tip
     * selects that flow's row.
     */
    private void addTooltip() {

        Listener labelListener = new Listener() {
            public void handleEvent(Event event) {
                Label label = (Label) event.widget;
                Shell shell = label.getShell();
                // Mouse down on the tip selects the row stored on the label, sends a Selection
                // event to the table's listeners, closes the tip and gives focus back to the
                // table; leaving the tip closes it.
                switch (event.type) {
                    case SWT.MouseDown :
                        Event e = new Event();
                        e.item = (TableItem) label.getData("_TABLEITEM");
                        tableViewer.getTable().setSelection(new TableItem[] {(TableItem) e.item});
                        tableViewer.getTable().notifyListeners(SWT.Selection, e);
                        shell.dispose();
                        tableViewer.getTable().setFocus();
                        break;
                    case SWT.MouseExit :
                        shell.dispose();
                        break;
                }
            }
        };

        Listener tableListener = new Listener() {
            // At most one tip is kept at a time; the hover branch disposes the previous shell
            // before creating a new one.
            Shell tip = null;
            Label label = null;

            public void handleEvent(Event event) {
                switch (event.type) {
                    case SWT.Dispose :
                    case SWT.KeyDown :
                    case SWT.MouseMove : {
                        // Nothing is open, so there is nothing to close.
                        if (tip == null) {
                            break;
                        }
                        tip.dispose();
                        tip = null;
                        label = null;
                        break;
                    }
                    case SWT.MouseHover : {
                        Point eventPoint = new Point(event.x, event.y);
                        TableItem item = tableViewer.getTable().getItem(eventPoint);
                        if (item != null) {
                            int colNumber = getColumnNumber(item, eventPoint);
                            // getColumnNumber returns -1 for column 0 and 0 for the flows column,
                            // so only level columns get a tip.
                            if (colNumber > 0) {
                                if ((tip != null) && !tip.isDisposed()) {
                                    tip.dispose();
                                }
                                tip = new Shell(getShell(), SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);
                                tip.setBackground(Display.getDefault().getSystemColor(
                                        SWT.COLOR_INFO_BACKGROUND));
                                FillLayout layout = new FillLayout();
                                layout.marginWidth = 2;
                                tip.setLayout(layout);
                                label = new Label(tip, SWT.NONE);
                                label.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
                                label.setBackground(Display.getDefault().getSystemColor(
                                        SWT.COLOR_INFO_BACKGROUND));
                                // Lets the label listener find the row to select on mouse down.
                                label.setData("_TABLEITEM", item);

                                Rectangle rect = event.getBounds();
                                // For the column headed 3 this reads as the flow label, a dash and
                                // 3.
                                label.setText(getFlowName(item) + " - " + String.valueOf(colNumber));
                                label.addListener(SWT.MouseExit, labelListener);
                                label.addListener(SWT.MouseDown, labelListener);
                                Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);

                                // Offset 10 pixels right and down from the event point, converted
                                // from table to screen coordinates.
                                Point pt = tableViewer.getTable().toDisplay(rect.x + 10, rect.y + 10);
                                tip.setBounds(pt.x, pt.y, size.x, size.y);
                                tip.setVisible(true);
                            }
                        }
                        break;
                    }
                }
            }

            private String getFlowName(TableItem item) {
                return getPort().getTarget().getTraceLabel(((IHLFlow) item.getData()).getId());
            }

            private int getColumnNumber(TableItem item, Point point) {
                for (int columnIndex = 0; columnIndex < NB_COLUMNS; columnIndex++) {
                    if (item.getBounds(columnIndex).contains(point)) {
                        // Subtracting one turns the table column into the header's level number:
                        // column 2 gives 1 and column 33 gives 32, and a point outside every
                        // column gives -1.
                        return columnIndex - 1;
                    }
                }
                return -1;
            }
        };

        tableViewer.getTable().addListener(SWT.Dispose, tableListener);
        tableViewer.getTable().addListener(SWT.KeyDown, tableListener);
        tableViewer.getTable().addListener(SWT.MouseMove, tableListener);
        tableViewer.getTable().addListener(SWT.MouseHover, tableListener);
    }

    /**
     * Supplies both images and text to the table; delta maps level columns to level indexes, and
     * only the images use it.
     */
    private class FlowsLabelProvider extends CellLabelProvider implements ITableLabelProvider {

        private int delta;

        public FlowsLabelProvider(int delta) {
            this.delta = delta;
        }

        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            Image result = null;

            if (!(element instanceof IHLFlow)) {
                return result;
            }

            // Column 0 gets one of three images chosen by getFlowStatus; the flows column gets no
            // image.
            if (columnIndex == 0) {
                switch (getFlowStatus((IHLFlow) element)) {
                    case FLOW_NOT_ACTIVATED : {
                        result = Activator.getImage("icons/unchecked.gif");
                        break;
                    }
                    case FLOW_PARTIALLY_ACTIVATED : {
                        result = Activator.getImage("icons/partiallychecked.png");
                        break;
                    }
                    case FLOW_ACTIVATED : {
                        result = Activator.getImage("icons/checked.gif");
                        break;
                    }
                    default :
                        break;
                }
            } else if (columnIndex > FLOWS_COL_INDEX) {
                IHLFlow flow = (IHLFlow) element;
                // With delta -2, column 5 reads level 3.
                IHLLevel level = flow.getLevel(columnIndex + delta);
                if (level.isActivated()) {
                    result = Activator.getImage("icons/checked.gif");
                } else {
                    result = Activator.getImage("icons/unchecked.gif");
                }
            }
            return result;
        }

        @Override
        public String getColumnText(Object element, int columnIndex) {
            // Only the flows column has text, the target's trace label for the flow id; the
            // filters and the sorter read labels through this method.
            if (columnIndex == FLOWS_COL_INDEX) {
                IHLFlow flow = (IHLFlow) element;
                int id = flow.getId();

                return getPort().getTarget().getTraceLabel(id);
            }

            return "";
        }

        @Override
        public void update(ViewerCell cell) {}
    }

    @Override
    protected List<StructuredViewer> getStructuredViewers() {
        List<StructuredViewer> result = new ArrayList<StructuredViewer>();
        result.add(tableViewer);
        return result;
    }

    private class FlowLabelViewerFilter extends AbstractStringViewerFilter {

        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            // An empty pattern shows every row.
            if (StringUtils.isEmpty(getCurrentFilter())) {
                return true;
            }

            ITableLabelProvider labelProvider = (ITableLabelProvider) ((TableViewer) viewer).getLabelProvider();
            String flowLabel = labelProvider.getColumnText(element, FLOWS_COL_INDEX);
            // Strips NUL, CR and LF before matching.
            String parsedFlow = cleanStringFlow(flowLabel);
            String filter = getCurrentFilter();

            if (!isCaseSensitive()) {
                parsedFlow = parsedFlow.toLowerCase();
                filter = filter.toLowerCase();
            }

            // Matching starts at the beginning of the cleaned label, so the pattern works as a
            // prefix test: with pattern adl and case off, ADL_X passes but MY_ADL does not.
            return Pattern.matches(filter + ".*", parsedFlow);

        }
    }

    private class ApplicationFlowLabelViewerFilter extends AbstractStringViewerFilter {

        private List<String> appFlowsToDisplayed;
        private boolean filterEnabled;

        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            // When enabled, the cleaned label must equal an entry of appFlowsToDisplayed exactly,
            // case included; when disabled every row passes.
            if (filterEnabled) {
                ITableLabelProvider labelProvider = (ITableLabelProvider) ((TableViewer) viewer).getLabelProvider();
                String flowLabel = labelProvider.getColumnText(element, FLOWS_COL_INDEX);
                String parsedFlow = cleanStringFlow(flowLabel);

                if (appFlowsToDisplayed.contains(parsedFlow)) {
                    return true;
                }
                return false;
            } else {
                return true;
            }
        }

        public void setAppFlowsToDisplayed(List<String> appFlowsToDisplayed) {
            this.appFlowsToDisplayed = appFlowsToDisplayed;
        }

        public void setFilterEnabled(boolean filterEnabled) {
            this.filterEnabled = filterEnabled;
        }
    }

    /**
     * Links the checkbox editors to the flow model: the selection property means all levels, and a
     * number string means that level index.
     */
    private class LevelCellModifier implements ICellModifier {

        @Override
        public boolean canModify(Object element, String property) {
            return !FLOWS_COL_PROP.equals(property);
        }

        @Override
        public Object getValue(Object element, String property) {
            Object result = null;

            if (SELECTION_COL_PROP.equals(property)) {
                // True when any level is on, so partially and fully activated flows both read as
                // checked.
                result = getFlowStatus((IHLFlow) element) > FLOW_NOT_ACTIVATED;
            } else {
                int level = Integer.parseInt(property);
                result = ((IHLFlow) element).getLevel(level).isActivated();
            }
            return result;
        }

        @Override
        public void modify(Object element, String property, Object value) {
            // element here is the TableItem rather than the flow, so the flow is taken from its
            // data.
            TableItem item = (TableItem) element;
            IHLFlow flow = (IHLFlow) item.getData();

            Boolean newValue = (Boolean) value;

            if (SELECTION_COL_PROP.equals(property)) {
                // The selection column turns every level of the flow on or off at once.
                for (IHLLevel level : flow.getLevels()) {
                    level.setActivated(newValue);
                }
            } else {
                int level = Integer.parseInt(property);
                flow.getLevel(level).setActivated(newValue);
            }
            // Redraws all images, including the column 0 status, which depends on every level.
            tableViewer.refresh();
        }
    }

    private class FlowSorter extends ViewerSorter {

        private FlowsLabelProvider labelProvider;

        public FlowSorter() {
            // Delta 0 does no harm here because the sorter reads only the flows column text.
            labelProvider = new FlowsLabelProvider(0);
        }

        @Override
        public int compare(Viewer viewer, Object e1, Object e2) {
            String label1 = labelProvider.getColumnText(e1, FLOWS_COL_INDEX);
            String label2 = labelProvider.getColumnText(e2, FLOWS_COL_INDEX);

            return label1.compareToIgnoreCase(label2);
        }
    }

    /**
     * Walks the levels until it sees a mix. [on,on] gives FLOW_ACTIVATED; [on,off] and [off,on]
     * give FLOW_PARTIALLY_ACTIVATED; all off, or no levels, gives FLOW_NOT_ACTIVATED.
     */
    private int getFlowStatus(IHLFlow flow) {
        int result = FLOW_NOT_ACTIVATED;
        boolean deactivatedFound = false;
        for (IHLLevel level : flow.getLevels()) {
            if ((result == FLOW_ACTIVATED) && !level.isActivated()) {
                result = FLOW_PARTIALLY_ACTIVATED;
                break;
            } else if (result == FLOW_NOT_ACTIVATED) {
                if (level.isActivated()) {
                    // An off level came before this on level, so the flow is mixed.
                    if (deactivatedFound) {
                        result = FLOW_PARTIALLY_ACTIVATED;
                        break;
                    }
                    result = FLOW_ACTIVATED;
                } else {
                    deactivatedFound = true;
                }
            }
        }
        return result;
    }

    private void loadAppFlowsToDisplayed() {
        Target target = getPort().getTarget();
        Firmware firmware = null;
        if (target != null) {
            firmware = target.getUsedFirmware();
        }
        if (firmware != null) {
            appFlowsToDisplayed = firmware.getAppFlows();
        } else {
            // Fallback when there is no target or the target has no used firmware; the list from
            // Arrays.asList has a fixed size.
            appFlowsToDisplayed = Arrays.asList("ADL", "HLH", "LLH");
        }
    }

    @Override
    protected void flowFilterCheckBoxHasBeenSwitched() {

        applicationFlowfilter.setFilterEnabled(flowFilterButton.getSelection());

        for (int i = 0; flows != null && i < flows.length; i++) {
            applicationFlowfilter.select(tableViewer, flows, flows[i]);
        }
        // Refresh reruns both filters with the new enabled state, so rows appear or disappear at
        // once.
        tableViewer.refresh();
    }

    @Override
    protected void applyFilter(String filter) {
        for (StructuredViewer viewer : getStructuredViewers()) {
            for (ViewerFilter viewerFilter : viewer.getFilters()) {
                // Only the text filter takes the new pattern and the composite's case flag; the
                // application filter keeps its own state.
                if (viewerFilter instanceof FlowLabelViewerFilter) {
                    ((AbstractStringViewerFilter) viewerFilter).setCurrentFilter(filter);
                    ((AbstractStringViewerFilter) viewerFilter).setCaseSensitive(isCaseSensitive());
                }
            }
            viewer.refresh();
        }
    }

    /**
     * Drops NUL, CR and LF characters, so a label such as ADL followed by CR LF compares as ADL.
     */
    private String cleanStringFlow(String flowLabel) {
        char[] charArray = flowLabel.toCharArray();
        String parsedFlow = "";
        for (char c : charArray) {
            if ((c != 0) && (c != 13) && (c != 10)) {
                parsedFlow += c;
            }
        }
        return parsedFlow;
    }
}
