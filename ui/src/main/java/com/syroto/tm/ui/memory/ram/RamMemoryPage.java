/*
 * Eclipse forms page that lets the user pick a memory symbol, then read or write target memory at
 * that symbol's address through the page's ComputerPort. Firmware symbols come from the target's
 * used firmware in refreshLoggingState and application symbols from a parsed symbols file in
 * refreshSymbols; the check boxes merge them into memSymbols, which the symbols table shows
 * filtered by RAM/ROM. Read and Write send requests to the port, and an IRamListener registered
 * while the port is open receives the bytes. It splits them into rows in memValues for the data
 * table. createContents must build the widgets before refreshLoggingState or statusChanged run,
 * because both use those widgets directly.
 */
package com.syroto.tm.ui.memory.ram;

import com.syroto.tm.core.services.memory.IRamListener;
import com.syroto.tm.model.listeners.MonitoredFeature;
import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.ListUtils;
import com.syroto.tm.ui.commons.dialog.ChooseFileDialog;
import com.syroto.tm.ui.commons.views.TMSection;
import com.syroto.tm.ui.memory.AbstractMemoryPage;
import com.syroto.tm.ui.memory.WriteMemoryDialog;
import com.wavecom.openat.ide.commons.ui.viewers.ColumnViewerSorter;
import com.wavecom.spm.model.wpkg.BaseBandConfig;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.MemorySymbol;
import com.wavecom.spm.model.wpkg.WpkgPackage;
import com.wavecom.spm.model.wpkg.util.SPMHelper;
import com.wavecom.spm.model.wpkg.util.SymbolsParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class RamMemoryPage extends AbstractMemoryPage {
	/**
	 * Shared by every instance and filled once in the static block; setReadOnly runs last, after
	 * both features are added.
	 */
	private static final MonitoredFeatures monitoredFeatures;
	static {
		monitoredFeatures = new MonitoredFeatures();
		// The page watches two model features: the port's connected-to reference and the
		// platform's used firmware.
		monitoredFeatures.addFeature(new MonitoredFeature(2, new EStructuralFeature[]{TargetmanagementPackage.Literals.COMPUTER_PORT__CONNECTED_TO}));
		monitoredFeatures.addFeature(new MonitoredFeature(1, new EStructuralFeature[]{WpkgPackage.Literals.CORE_TARGET_PLATFORM__USED_FIRMWARE}));
		monitoredFeatures.setReadOnly();
	}
	
	private Table table;
	private Text lengthTxt;
	private Text memLabelTxt;
	private Text memStartAddrTxt;
	private Text symbolsFileText;
	private Button browseButton;
	private TableViewer tableViewerConsole;
	
	private IRamListener epromListener;
	/**
	 * Rows of the data table; this same list is the viewer input, so it is only ever cleared and
	 * refilled in place, followed by a viewer refresh.
	 */
	private List<MemValue> memValues;	
	/**
	 * Union of application and firmware symbols the check boxes currently allow; it is the symbols
	 * viewer input and is edited in place. Because the TreeSet orders by name, two symbols with
	 * the same name count as one and only the first added is kept.
	 */
	private SortedSet<MemorySymbol> memSymbols;
	/**
	 * Firmware symbols from the baseband configuration; refilled on each refreshLoggingState while
	 * the port is open and firmware is set.
	 */
	private SortedSet<MemorySymbol> fwMemSymbols;
	/**
	 * Symbols parsed from the chosen file; kept apart so toggling the application check box can
	 * add them back without parsing again.
	 */
	private SortedSet<MemorySymbol> appMemSymbols;
	
	/**
	 * Orders and de-duplicates by name only; address, size and RAM flag play no part in equality.
	 */
	private static final Comparator<MemorySymbol> MEM_SYMBOL_COMPARATOR = new Comparator<MemorySymbol>() {
		@Override
		public int compare(MemorySymbol arg0, MemorySymbol arg1) {
			return arg0.getName().compareTo(arg1.getName());
		}
	};
	
	private TableViewer symbolsViewer;
	private Button readBtn;
	private Button writeBtn;
	private Button showRAMSymbolsButton;
	private Button showROMSymbolsButton;
	private Button showFWSymbolsButton;
	private Button showAppSymbolsButton;
	
	/**
	 * The three sets exist before createContents runs, since the viewers and listeners built there
	 * read them.
	 */
	public RamMemoryPage(final ComputerPort port){
		super(port, "Memory Access", 1);
		memValues = new ArrayList<RamMemoryPage.MemValue>();
		memSymbols = new TreeSet<MemorySymbol>(MEM_SYMBOL_COMPARATOR);
		fwMemSymbols = new TreeSet<MemorySymbol>(MEM_SYMBOL_COMPARATOR);
		appMemSymbols = new TreeSet<MemorySymbol>(MEM_SYMBOL_COMPARATOR);
	}
	
	@Override
	public MonitoredFeatures getMonitoredFeatures() {
		return monitoredFeatures;
	}
	
	@Override
	protected void createContents(Composite rootComp, List<Composite> columns) {
		// symbols file selection composite
		Composite symbolsComp = getToolkit().createComposite(columns.get(0));
		GridLayoutFactory.swtDefaults().numColumns(4).equalWidth(false).applyTo(symbolsComp);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).applyTo(symbolsComp);
		
		Label label = getToolkit().createLabel(symbolsComp, "Symbols file path:");
		GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).grab(false, false).applyTo(label);
		
		symbolsFileText = getToolkit().createText(symbolsComp, "", SWT.READ_ONLY);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(symbolsFileText);
		
		browseButton = getToolkit().createButton(symbolsComp, "Browse", SWT.PUSH);
		GridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).grab(false, false).applyTo(browseButton);
		browseButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				openSymbolsFileDialog();				
			}
		});
		
		refreshButton = getToolkit().createButton(symbolsComp, "Refresh", SWT.PUSH);
		GridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).grab(false, false).applyTo(refreshButton);
		refreshButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// refreshSymbols parses only when memSymbols is empty, so it has to be emptied
				// first or the click would do nothing.
				memSymbols.clear();
				refreshSymbols();				
			}
		});
		// Stays disabled until a file has been chosen; openSymbolsFileDialog enables it.
		refreshButton.setEnabled(false);
		
		Composite memComp = getToolkit().createComposite(columns.get(0));
		GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).applyTo(memComp);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).applyTo(memComp);
		
		// create a section to show a list of available memory symbols
		new TMSection("Symbols", "Available symbols list", memComp, this) {			
			@Override
			protected void createSectionContent(Composite parent) {
				
				// create a table to display data.
				
				Table memSymbolsTable = getToolkit().createTable(parent, SWT.V_SCROLL);
				symbolsViewer = new TableViewer(memSymbolsTable);
				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(2, 10).grab(true, true).hint(1, 180).applyTo(memSymbolsTable);
					
				// Filters on each refresh using the RAM/ROM check box states at that moment, so
				// any change to those boxes must be followed by symbolsViewer.refresh(). With both
				// unchecked the table is empty.
				symbolsViewer.setContentProvider(new ArrayContentProvider() {
					@Override
					public Object[] getElements(Object inputElement) {
						Set<MemorySymbol> memSymbols = (Set<MemorySymbol>) inputElement;
						Set<MemorySymbol> result = new TreeSet<MemorySymbol>(MEM_SYMBOL_COMPARATOR);
						for(MemorySymbol currentMemSymbol: memSymbols){
							// isRam() and its negation exclude each other, so each symbol is added
							// at most once.
							if(showRAMSymbolsButton.getSelection() && currentMemSymbol.isRam()){
								result.add(currentMemSymbol);
							}
							if(showROMSymbolsButton.getSelection() && !currentMemSymbol.isRam()){
								result.add(currentMemSymbol);
							}
						}
						return result.toArray();
					}
				});
				symbolsViewer.setLabelProvider(new LabelProvider());
				
				memSymbolsTable.setHeaderVisible(true);
				
				
				TableViewerColumn symbolViewerColumn = new TableViewerColumn(symbolsViewer, SWT.NONE);
				TableColumn tblclmnLabel1 = symbolViewerColumn.getColumn();
				tblclmnLabel1.setWidth(250);
				tblclmnLabel1.setText("Name");
				symbolViewerColumn.setLabelProvider(new ColumnLabelProvider(){
					@Override
					public String getText(Object element) {
						if(element instanceof MemorySymbol){
							MemorySymbol value = (MemorySymbol) element;
							return value.getName();
						}
						return super.getText(element);
					}
				});
				
				
				// Sorts by name with the same rule as MEM_SYMBOL_COMPARATOR.
				new ColumnViewerSorter(symbolsViewer,tblclmnLabel1) {
					@Override
					protected int doCompare(Viewer viewer, Object e1, Object e2) {
						MemorySymbol addr1 = (MemorySymbol) e1;
						MemorySymbol addr2 = (MemorySymbol) e2;
						return addr1.getName().compareTo(addr2.getName());
					}};

				symbolsViewer.getTable().setSortColumn(tblclmnLabel1);
				symbolsViewer.getTable().setSortDirection(SWT.DOWN);
				
				TableViewerColumn addressViewerColumn = new TableViewerColumn(symbolsViewer, SWT.NONE);
				TableColumn tblclmnAddress1 = addressViewerColumn.getColumn();
				tblclmnAddress1.setWidth(120);
				tblclmnAddress1.setAlignment(SWT.RIGHT);
				tblclmnAddress1.setText("Address");
				addressViewerColumn.setLabelProvider(new ColumnLabelProvider(){
					@Override
					public String getText(Object element) {
						if(element instanceof MemorySymbol){
							MemorySymbol value = (MemorySymbol) element;
							// Upper-case hex after a lower-case prefix, e.g. address 4096 gives
							// "0x1000".
							return  new StringBuilder("0x").append(Integer.toHexString(value.getAddress()).toUpperCase()).toString();
						}
						return super.getText(element);
					}
				});
				
				new ColumnViewerSorter(symbolsViewer, tblclmnAddress1) {
					@Override
					protected int doCompare(Viewer viewer, Object e1, Object e2) {
						MemorySymbol addr1 = (MemorySymbol) e1;
						MemorySymbol addr2 = (MemorySymbol) e2;
						// Signed integer order, so an address with the top bit set sorts before
						// small positive addresses.
						return new Integer(addr1.getAddress()).compareTo(new Integer(addr2.getAddress()));
					}
				};
				// The set itself is the input, so later in-place changes appear after a refresh.
				symbolsViewer.setInput(memSymbols);
				symbolsViewer.addSelectionChangedListener(new ISelectionChangedListener(){										
					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						// Filling the three fields from the chosen symbol is what arms the
						// actions; an empty selection yields null and disables both buttons.
						StructuredSelection selection = (StructuredSelection) event.getSelection();
						MemorySymbol memSymbol = (MemorySymbol) selection.getFirstElement();
						if(memSymbol != null){
							memLabelTxt.setText(memSymbol.getName());
							lengthTxt.setText(Integer.toString(memSymbol.getSize()));
							// Writes the address in hex after the prefix, as the address column
							// shows it; reading parses this text back as hex.
							memStartAddrTxt.setText("0x"+ Integer.toHexString(memSymbol.getAddress()).toUpperCase());
							readBtn.setEnabled(true);
							// ROM symbols can be read but never written.
							if(memSymbol.isRam()){
								writeBtn.setEnabled(true);
							} else {
								writeBtn.setEnabled(false);
							}
							
						} else {
							memLabelTxt.setText("");
							lengthTxt.setText("");
							memStartAddrTxt.setText("");
							readBtn.setEnabled(false);
							writeBtn.setEnabled(false);
						}
							
						
					}					
				});
				
				showRAMSymbolsButton = getToolkit().createButton(parent, "Show RAM symbols", SWT.CHECK);
				GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(showRAMSymbolsButton);
				// Only RAM symbols are shown at first; ROM starts unchecked.
				showRAMSymbolsButton.setSelection(true);
				showRAMSymbolsButton.addSelectionListener(new SelectionAdapter(){
					@Override
					public void widgetSelected(SelectionEvent e) {
						updateActionsOnFilteringSymbols();
					}
				});
				
				showROMSymbolsButton = getToolkit().createButton(parent, "Show ROM symbols", SWT.CHECK);
				GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(showROMSymbolsButton);
				showROMSymbolsButton.addSelectionListener(new SelectionAdapter(){
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Same steps as updateActionsOnFilteringSymbols: with no type allowed the
						// list is empty, so nothing is left to act on.
						if(!showRAMSymbolsButton.getSelection() && !showROMSymbolsButton.getSelection()){
							writeBtn.setEnabled(false);
							readBtn.setEnabled(false);
						}
						symbolsViewer.refresh();

					}
					
				});

				showAppSymbolsButton = getToolkit().createButton(parent, "Show Application symbols", SWT.CHECK);
				GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(showAppSymbolsButton);
				showAppSymbolsButton.addSelectionListener(new SelectionAdapter(){
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Rebuilds the set from both sources according to the two boxes.
						// Application symbols go in first, so on a name clash the application
						// symbol stays and the firmware one is dropped.
						memSymbols.clear();
						if(showAppSymbolsButton.getSelection()){
							memSymbols.addAll(appMemSymbols);
						}
						if(showFWSymbolsButton.getSelection()){
							memSymbols.addAll(fwMemSymbols);
						}
						symbolsViewer.refresh();
					}
				});
				
				// Checked but hidden until refreshLoggingState finds firmware symbols, so file
				// symbols are shown from the start.
				showAppSymbolsButton.setSelection(true);
				showAppSymbolsButton.setVisible(false);

				showFWSymbolsButton = getToolkit().createButton(parent, "Show FW symbols", SWT.CHECK);
				GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(showFWSymbolsButton);
				showFWSymbolsButton.addSelectionListener(new SelectionAdapter(){
					@Override
					public void widgetSelected(SelectionEvent e) {
						memSymbols.clear();
						if(showAppSymbolsButton.getSelection()){
							memSymbols.addAll(appMemSymbols);
						}
						if(showFWSymbolsButton.getSelection()){
							memSymbols.addAll(fwMemSymbols);
						}
						symbolsViewer.refresh();
					}
				});
				// Starts unchecked and hidden; refreshLoggingState shows and checks it when
				// firmware symbols exist.
				showFWSymbolsButton.setVisible(false);
			}
		};

		
		new TMSection("Actions","Selected symbol actions",memComp,this) {

			@Override
			protected void createSectionContent(Composite parent) {
				/** Mem label **/
				getToolkit().createLabel(parent, "Symbol", SWT.NONE);
				memLabelTxt = getToolkit().createText(parent, "", SWT.NONE);
				memLabelTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,2, 1));
				memLabelTxt.setEditable(false);
				
				/** Mem start address **/
				getToolkit().createLabel(parent, "Memory Start Address", SWT.NONE);
				memStartAddrTxt = getToolkit().createText(parent, "", SWT.NONE);
				memStartAddrTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,2, 1));
				// A typed address may no longer match the shown symbol, so its name and length are
				// cleared at once.
				memStartAddrTxt.addKeyListener(new KeyListener(){
					@Override
					public void keyReleased(KeyEvent e) {
					}
					
					@Override
					public void keyPressed(KeyEvent e) {
						memLabelTxt.setText("");
						lengthTxt.setText("");						
					}
				});
				memStartAddrTxt.addFocusListener(new FocusListener(){
					@Override
					public void focusLost(FocusEvent e) {
						// Looks up a symbol at exactly the typed address; selecting it in the
						// viewer runs the selection listener, which refills the fields and sets
						// the buttons. An address with no symbol disables both actions.
						MemorySymbol memSymbol = getMemSymbol(memStartAddrTxt.getText());
						if(memSymbol != null){
							symbolsViewer.setSelection(new StructuredSelection(memSymbol));
						} else {
							readBtn.setEnabled(false);
							writeBtn.setEnabled(false);
						}
					}
					
					@Override
					public void focusGained(FocusEvent e) {
					}
				});
				
				/** Length **/
				getToolkit().createLabel(parent, "Length", SWT.NONE);
				
				lengthTxt = getToolkit().createText(parent, "", SWT.NONE);
				lengthTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,2, 1));

				/** Read **/
				readBtn = getToolkit().createButton(parent, "&Read", SWT.NONE);
				readBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,1, 1));
				readBtn.addSelectionListener(new SelectionAdapter(){
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Nothing happens unless the port is open.
						if (PortState.OPENED.equals(getPort().getState())) {	
							memValues.clear();
							
							// Length is parsed as decimal; an empty or non-numeric field throws
							// NumberFormatException, which is not caught here.
							Integer length = Integer.parseInt(lengthTxt.getText());
							int addressValue;
							// Only the lower-case "0x" prefix means hex: "0x1A00" gives 6656,
							// while text without the prefix is read as decimal.
							if(memStartAddrTxt.getText().startsWith("0x")){
								addressValue = Integer.parseInt(memStartAddrTxt.getText().substring(2), 16);
							} else {
								addressValue = Integer.parseInt(memStartAddrTxt.getText());
							}
							// TODO: set a parameter to inform id the value is an address or an offset !!!
							getPort().requestRamValue(addressValue, length);
						}

					}
				});
				readBtn.setEnabled(false);
				
				/** Write **/
				writeBtn = getToolkit().createButton(parent, "&Write", SWT.NONE);
				writeBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false,1, 1));
				writeBtn.addSelectionListener(new SelectionAdapter(){
					@Override
					public void widgetSelected(SelectionEvent e) {
						// The current viewer selection supplies the address and size for the write
						// and for the re-read after it.
						MemorySymbol currentMemSymbol = getCurrentMemSymbol();								
						
						// Clearing and refreshing before the dialog opens keeps old bytes from
						// being shown while the write is in progress.
						memValues.clear();
						tableViewerConsole.refresh();
						
						WriteMemoryDialog dialog = new WriteMemoryDialog(getControl().getShell(), getPort(), currentMemSymbol);
						dialog.setBlockOnOpen(true);
						int returnedCode = dialog.open();
						// After a confirmed write, the whole symbol is read again so the table
						// shows what the target now holds; the rows arrive later through the
						// listener.
						if(returnedCode == Window.OK){
							memValues.clear();
							getPort().requestRamValue(currentMemSymbol.getAddress(), currentMemSymbol.getSize());
							tableViewerConsole.refresh();
						}
					}
				});
				writeBtn.setEnabled(false);		
				
				getToolkit().adapt(parent);
				getToolkit().paintBordersFor(parent);
				
			}
		};


		// create a section to show the read data
		TMSection dataSection = new TMSection("Data","Selected symbol read data",columns.get(0),this) {

			@Override
			protected void createSectionContent(Composite parent) {
				/** Data **/
				tableViewerConsole = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
				tableViewerConsole.setContentProvider(new ArrayContentProvider());
				tableViewerConsole.setLabelProvider(new LabelProvider());
				// Bound to memValues itself, so rows added by splitMemValuesByWord appear on
				// refresh.
				tableViewerConsole.setInput(memValues);
				
				table = tableViewerConsole.getTable();
				table.setHeaderVisible(true);
				table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
				getToolkit().paintBordersFor(table);
				
				TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewerConsole, SWT.NONE);
				TableColumn tblclmnLabel = tableViewerColumn.getColumn();
				tblclmnLabel.setWidth(350);
				tblclmnLabel.setText("Symbol");
				tableViewerColumn.setLabelProvider(symbolLabelProvider);
				
				TableViewerColumn tableViewerColumn_1 = new TableViewerColumn(tableViewerConsole, SWT.NONE);
				TableColumn tblclmnAddress = tableViewerColumn_1.getColumn();
				tblclmnAddress.setWidth(120);
				tblclmnAddress.setAlignment(SWT.RIGHT);
				tblclmnAddress.setText("Address");
				tableViewerColumn_1.setLabelProvider(addressLabelProvider);
				
				TableViewerColumn tableViewerColumn_2 = new TableViewerColumn(tableViewerConsole, SWT.NONE);
				TableColumn tblclmnValue = tableViewerColumn_2.getColumn();
				tblclmnValue.setWidth(300);
				tblclmnValue.setText("Value");
				
				tableViewerColumn_2.setLabelProvider(new ColumnLabelProvider(){
					@Override
					public String getText(Object element) {
						if(element instanceof MemValue){
							MemValue value = (MemValue) element;
							StringBuffer res = new StringBuffer();
							// Each value becomes at least two upper-case hex digits plus a space,
							// e.g. [10, 255] gives "0A FF ".
							for (Integer integer : value.getValue()) {
								String hexValue = Integer.toHexString(integer);
								if(hexValue.length() == 1){
									hexValue = "0" + hexValue;
								}
								res.append(hexValue.toUpperCase());
								res.append(" ");
							}
							return res.toString();
						}
						return super.getText(element);
					}
				});
				
				getToolkit().adapt(parent);
				getToolkit().paintBordersFor(parent);
			}
		};
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(dataSection.getSection());


		// Registers the listener and sets enablement from the port's current state; it must run
		// after all widgets above exist.
		refreshLoggingState();
	}
	
	
	/**
	 * A null result leaves everything as it was. Otherwise the set is emptied so refreshSymbols
	 * will parse the new file, and Refresh becomes usable.
	 */
	private void openSymbolsFileDialog() {
		File symbolsFile = ChooseFileDialog.openDialog("symbols", getPort().getDefaultSymbolsFile());
		if( symbolsFile != null ){
			memSymbols.clear();
			symbolsFileText.setText(symbolsFile.getAbsolutePath());
			refreshSymbols();
			refreshButton.setEnabled(true);
		}	
	}
	
	/**
	 * Parses only when the shown set is empty, a target is attached and a path is set. A parse
	 * failure is logged, leaving memSymbols empty and appMemSymbols unchanged, and the viewer is
	 * still refreshed.
	 */
	private void refreshSymbols(){
		Target target = getPort().getTarget();
		if(memSymbols.size() == 0 && target != null && !symbolsFileText.getText().isEmpty()){
			IPath location = Path.fromOSString(symbolsFileText.getText());
			try {
				Collection<MemorySymbol> appSymbols = SymbolsParser.parseSymbols(location);
				// The application set is refilled whatever the filter, so checking it later shows
				// these symbols; Read and Write wait for a symbol to be chosen.
				appMemSymbols.clear();
				appMemSymbols.addAll(appSymbols);
				if(showAppSymbolsButton.getSelection()){
					memSymbols.addAll(appSymbols);
				}
				// Firmware symbols are merged back in, because emptying memSymbols beforehand
				// removed them too.
				if(showFWSymbolsButton.getSelection()){
					memSymbols.addAll(fwMemSymbols);
				}
			} catch (Exception e) {
				Activator.log(e);
			}
			symbolsViewer.refresh();
		}
	}
	
	/**
	 * Returns null when nothing is selected.
	 */
	private MemorySymbol getCurrentMemSymbol() {
		StructuredSelection selection = (StructuredSelection) symbolsViewer.getSelection();
		MemorySymbol currentMemSymbol = (MemorySymbol) selection.getFirstElement();
		return currentMemSymbol;
	}	
	
	/**
	 * Shows the Symbol field text taken when the response was processed, not when it was
	 * requested.
	 */
	private ColumnLabelProvider symbolLabelProvider = new ColumnLabelProvider(){
		@Override
		public String getText(Object element) {
			if(element instanceof MemValue){
				MemValue value = (MemValue) element;
				return value.getLabel();
			}
			return super.getText(element);
		}
	};
	
	private ColumnLabelProvider addressLabelProvider = new ColumnLabelProvider(){
		@Override
		public String getText(Object element) {
			if(element instanceof MemValue){
				MemValue value = (MemValue) element;
				// The address is stored as lower-case hex without prefix and is upper-cased here,
				// e.g. "1a0" becomes "0x1A0".
				return  new StringBuilder("0x").append(value.getAddress().toUpperCase()).toString();
			}
			return super.getText(element);
		}
	};
	
	/**
	 * One data-table row: a label, a hex start address and a run of byte values.
	 */
	private class MemValue {
		private String label;
		private String address;
		private List<Integer> value;

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}


		public List<Integer> getValue() {
			return value;
		}

		public void setValue(List<Integer> value) {
			this.value = value;
		}
	}
	
	/**
	 * Follows the port state: when open, it registers the RAM listener once, enables the view and
	 * loads firmware symbols; otherwise it removes the listener and disables the view.
	 */
	private void refreshLoggingState(){
		PortState state = getPort().getState();
		
		if(PortState.OPENED.equals(state)){
			// The null check stops a second registration when status changes repeat while the port
			// stays open.
			if(epromListener == null){
				epromListener = new IRamListener() {
					
					@Override
					public void inResponse(final Integer address, final List<Integer> value) {
						// The listener call may come from any thread, so the model and table work
						// is posted to the SWT display thread with asyncExec.
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								splitMemValuesByWord(address, value);
								tableViewerConsole.refresh();
							}
						});	
					}
				};
				getPort().addRamListener(epromListener);
			}
			
			setViewEnabled(true);
			
			Target target = getPort().getTarget();
			if(target != null){
				Firmware firmware = target.getUsedFirmware();
				if(firmware != null){
					// The baseband configuration is chosen from the used firmware by the target's
					// WCPU type.
					BaseBandConfig baseBandConfig = SPMHelper.getBasebandConfigFromWcpuID(
								firmware, target.getWCPUType());
					EList<MemorySymbol> fwMemSymbols = baseBandConfig.getMemSymbols();
					this.fwMemSymbols.clear();
					this.fwMemSymbols.addAll(fwMemSymbols);
					// The shown set is reset to firmware symbols only, so file symbols already
					// shown drop out until a check box is toggled.
					memSymbols.clear();
					memSymbols.addAll(fwMemSymbols);
					// The firmware and application boxes appear only when the firmware defines at
					// least one symbol.
					if(memSymbols.size() > 0){
						// in this case, we can show button to request FW symbols
						// and button to get symbols from target and symbols from file
						showFWSymbolsButton.setVisible(true);
						showFWSymbolsButton.setSelection(true);
						showAppSymbolsButton.setVisible(true);
						// TODO retrieve symbols of application from target and if it is not found try to read them from symbols file
						symbolsViewer.refresh();
					}
					
				}
			}
			
		} else {
			// Set back to null so a later open registers a fresh listener.
			if(epromListener != null){
				getPort().removeRamListener(epromListener);
				epromListener = null;
			}
			setViewEnabled(false);
		}
	}
	
	/**
	 * Turns one response into rows, one per chunk from ListUtils.split. The row address advances
	 * by 16 per chunk, so a response at 0x100 that gives three chunks makes rows at 100, 110 and
	 * 120. It appends without clearing; callers clear memValues before they request.
	 */
	private void splitMemValuesByWord(Integer address,List<Integer> value) {
		int currentAddress = address;
		
		List<List<Integer>> splittedList = ListUtils.split(value,16);
		for(int i=0; i<splittedList.size(); i++){
			MemValue memValue = new MemValue();
			memValue.setLabel(memLabelTxt.getText());
			memValue.setAddress(Integer.toHexString(currentAddress));
			memValue.setValue( splittedList.get(i));
			memValues.add(memValue);
			currentAddress += 16;
		}
		
	}	

	@Override
	public void statusChanged(ComputerPort port) {
		// The base class handles the change first; then the listener and enablement are
		// re-evaluated for the new port state.
		super.statusChanged(port);
		refreshLoggingState();
		
	}

	/**
	 * Actions are always disabled here whatever the flag, so they are re-enabled only by choosing
	 * a symbol.
	 */
	private void setViewEnabled(boolean enabled){
			// Refresh follows the flag only once a file path is set, so it stays disabled before
			// any file has been chosen.
			symbolsViewer.getTable().setEnabled(enabled);
			memLabelTxt.setEnabled(enabled);
			memStartAddrTxt.setEnabled(enabled);
			lengthTxt.setEnabled(enabled);
			browseButton.setEnabled(enabled);
			if(!symbolsFileText.getText().isEmpty()){
				refreshButton.setEnabled(enabled);
			}
			symbolsFileText.setEnabled(enabled);
			
			showRAMSymbolsButton.setEnabled(enabled);
			showROMSymbolsButton.setEnabled(enabled);
			showAppSymbolsButton.setEnabled(enabled);
			showFWSymbolsButton.setEnabled(enabled);
			
			readBtn.setEnabled(false);
			writeBtn.setEnabled(false);
	}

	/**
	 * Enabled only after a symbols file has been chosen, and toggled with the view while a path is
	 * set.
	 */
	private Button refreshButton;
	
	@Override
	public void dispose() {
		super.dispose();
		// Unregisters the listener so responses no longer reach the disposed widgets.
		getPort().removeRamListener(epromListener);
		epromListener = null;
	}
	
	@Override
	public void clearValues() {
		// Empties the data table in place.
		memValues.clear();
		tableViewerConsole.refresh();
	}

	private void updateActionsOnFilteringSymbols() {
		// With both types hidden no symbol can be selected, so both actions are turned off before
		// the list is refreshed.
		if(!showRAMSymbolsButton.getSelection() && !showROMSymbolsButton.getSelection()){
			writeBtn.setEnabled(false);
			readBtn.setEnabled(false);
		}
		symbolsViewer.refresh();
	}
	
	/**
	 * Returns the symbol at exactly the given address, or null for null, empty or malformed text
	 * or when nothing matches. With or without the "0x" prefix the text is read as hex, so "1000"
	 * and "0x1000" both give 4096.
	 */
	private MemorySymbol getMemSymbol(String addressStr){
		if(addressStr != null){
			int address;
			try {
				if(addressStr.startsWith("0x")){
					address = Integer.parseInt(addressStr.substring(2), 16);
				} else {
					address = Integer.parseInt(addressStr, 16);
				}
			} catch (NumberFormatException e) {
				// empty or malformed address: no matching symbol
				return null;
			}
			
			// Searches every symbol in memSymbols, including those hidden by the RAM/ROM filter;
			// if several share an address, the first by name wins.
			for(MemorySymbol memorySymbol: memSymbols){
				if(memorySymbol.getAddress() == address){
					return memorySymbol;
				}
			}
		} 
		return null;
		 
	}

}
