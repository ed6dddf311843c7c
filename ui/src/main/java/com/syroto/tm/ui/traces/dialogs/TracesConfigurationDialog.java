package com.syroto.tm.ui.traces.dialogs;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.Activator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog contains the user preferences which are applied to the generated traces 
 */
public class TracesConfigurationDialog extends Dialog {

	// The composites shown in the tabs
	private TracesLevelConfigComposite tracesLevelComposite;
	private RemoteTracesConfigComposite remoteTracesConfigComposite;
	// the dialog style
	private final static int DIALOG_STYLE = (SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
	// the port used to construct the configuration dialog
	private ComputerPort port;

	/**
	 * Constructor
	 * 
	 * @param shell
	 * @param port
	 */
	public TracesConfigurationDialog(Shell shell, ComputerPort port) {
		super(shell);
		this.port = port;
		// The style adds resize and close to the border and title, matching isResizable.
		setShellStyle(DIALOG_STYLE);
	}
	
	/**
	 * Constructor using the active shell as parent
	 * 
	 * @param port
	 */
	public TracesConfigurationDialog(final ComputerPort port) {
		// The active shell may be null when no window has focus, giving a dialog with no parent.
		super(Display.getDefault().getActiveShell());
		this.port = port;
		setShellStyle(DIALOG_STYLE);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Traces configuration");
	 	newShell.setImage(Activator.getImage("icons/configure.png"));
	}

	/**
	 * Creation
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainCompo = new Composite(parent, SWT.NONE);
		GridLayoutFactory.swtDefaults().extendedMargins(5, 5, 5, 0).applyTo(mainCompo);
		mainCompo.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// CTab widget which contains the trace level
		CTabFolder tabFolder = new CTabFolder(mainCompo, SWT.BORDER | SWT.TOP);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Create the levels filter tab 
		CTabItem levelItem = createTraceLevelItem(tabFolder);
		// Create the remote trace
		createRemoteTracesItem(tabFolder);

		// The levels tab is shown first even though the remote tab was created after it.
		tabFolder.setSelection(levelItem);
		// Data is loaded only after both tab composites are built, since loadData uses both
		// fields.
		loadData();
		
		return mainCompo;
	}
	
	/**
	 * Create the remote Traces tab
	 * - Set the configuration panel in the tab item
	 * 
	 * @param tabFolder
	 */
	private CTabItem createRemoteTracesItem(CTabFolder tabFolder) {
		CTabItem item = new CTabItem(tabFolder, SWT.BORDER);
		item.setText("Remote traces ");
	 	item.setImage(Activator.getImage("icons/configure.png"));

		// Composite containing the remote traces widget 
		remoteTracesConfigComposite = new RemoteTracesConfigComposite(tabFolder, port);
		item.setControl(remoteTracesConfigComposite);
		return item;
	}

	/**
	 * Load the data of each tab
	 */
	private void loadData() {
		// The dialog passes itself so the levels composite can interact with it.
		tracesLevelComposite.loadData(this);
		remoteTracesConfigComposite.loadData();
	}

	/**
	 * Create the traces level tab
	 * - Set the configuration panel in the tab item which allow user to filter traces
	 * 
	 * @param tabFolder
	 */
	private CTabItem createTraceLevelItem(CTabFolder tabFolder) {
		CTabItem item = new CTabItem(tabFolder, SWT.BORDER);
		item.setText("Levels filter");
	 	item.setImage(Activator.getImage("icons/filter.gif"));

		// Composite containing the trace level widget 
		tracesLevelComposite = new TracesLevelConfigComposite(tabFolder, port);
		item.setControl(tracesLevelComposite);
		return item;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void okPressed() {
		// Apply 
		tracesLevelComposite.save();
		remoteTracesConfigComposite.save();
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		// Only the levels tab needs undoing on cancel; the remote tab keeps its choice in memory
		// until save.
		tracesLevelComposite.cancel();
		super.cancelPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
	}
}
