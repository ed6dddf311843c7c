/*
 * Shows and edits the line settings of one serial port: baud rate, data bits, parity, stop bits,
 * flow control, and which baud rates automatic detection may try. When the dialog area is built,
 * each combo and the checkbox table get their choices from the port or from
 * DetectableBaudratesProvider. The current values are then read through SerialPortSettingsManager
 * and selected. Pressing OK writes every field back through the manager before the dialog closes,
 * while Cancel writes nothing. The autodetect checkbox switches between the single baud rate combo
 * and the detected-rates table, so only one of them is enabled at a time.
 */
package com.syroto.tm.ui.devices.dialogs;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.util.DetectableBaudratesProvider;
import com.syroto.tm.ui.Activator;
import com.swtdesigner.ResourceManager;

import java.util.Comparator;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * this is the configuration dialog for the serial ports (COM-X).
 * 
 */
public class SerialPortSettingsDialog extends TitleAreaDialog {

	/**
	 * The port whose settings are shown; its name is the key prefix SerialPortSettingsManager
	 * uses, and its getAvailable lists supply the combo choices.
	 */
	private ComputerPort port;
	private ComboViewer baudrateComboViewer;
	private ComboViewer databitsComboViewer;
	private ComboViewer parityComboViewer;
	private ComboViewer stopbitsComboViewer;
	private ComboViewer flowcontrolComboViewer;
	/**
	 * Check list of the baud rates that detection may use; it is enabled only while
	 * autodetectCheckbox is selected.
	 */
	private CheckboxTableViewer detectedBrCbTableViewer;
	private Button autodetectCheckbox;

	public SerialPortSettingsDialog(Shell parentShell, ComputerPort selectedPort) {
		super(parentShell);
		this.port = selectedPort;
		// No SWT.RESIZE or maximize flag is given, so the window keeps the size from
		// getInitialSize.
		setShellStyle(SWT.BORDER | SWT.TITLE | SWT.CLOSE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(ResourceManager.getPluginImage("com.syroto.tm.ui",
				"icons/SerialPort32.png"));
		setTitle("Serial port settings");
		setMessage("This is the serial port configuration dialog. You can configure parameters and baudrate detection.");
		// The title, image and message go into the title area that the superclass builds; the
		// returned composite holds the two groups side by side.
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group settingsGroup = new Group(container, SWT.NONE);
		settingsGroup.setText("COM options");
		// The left group only grows vertically, while the right group takes the spare width.
		settingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
		settingsGroup.setLayout(new GridLayout(2, false));

		autodetectCheckbox = new Button(settingsGroup, SWT.CHECK);
		autodetectCheckbox.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		// Keeps the combo and the table mutually exclusive: checking autodetect disables the fixed
		// baud rate combo and enables the detected-rates table, and unchecking does the reverse.
		// Button.setSelection does not fire this listener, so loadValues sets the same states
		// itself at start.
		autodetectCheckbox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final boolean autodetect = autodetectCheckbox.getSelection();
				baudrateComboViewer.getCombo().setEnabled(!autodetect);
				detectedBrCbTableViewer.getTable().setEnabled(autodetect);
			}
		});
		autodetectCheckbox.setText("autodetect baudrate");

		Label lblBaudrate = new Label(settingsGroup, SWT.NONE);
		lblBaudrate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblBaudrate.setText("Baudrates:");

		baudrateComboViewer = new ComboViewer(settingsGroup, SWT.NONE);
		final Combo baudrateCombo = baudrateComboViewer.getCombo();
		baudrateCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		baudrateComboViewer.setContentProvider(new ArrayContentProvider());
		// Sorts the rates by numeric value rather than by text, so 9600 comes before 115200.
		baudrateComboViewer.setComparator(new BaudrateViewerComparator());

		Label lblDataBits = new Label(settingsGroup, SWT.NONE);
		lblDataBits.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDataBits.setText("Data Bits:");

		databitsComboViewer = new ComboViewer(settingsGroup, SWT.NONE);
		final Combo databitsCombo = databitsComboViewer.getCombo();
		databitsCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		databitsComboViewer.setContentProvider(new ArrayContentProvider());

		Label lblParity = new Label(settingsGroup, SWT.NONE);
		lblParity.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblParity.setText("Parity:");

		parityComboViewer = new ComboViewer(settingsGroup, SWT.NONE);
		final Combo parityCombo = parityComboViewer.getCombo();
		parityCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		parityComboViewer.setContentProvider(new ArrayContentProvider());

		Label lblStopBits = new Label(settingsGroup, SWT.NONE);
		lblStopBits.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblStopBits.setText("Stop Bits:");

		stopbitsComboViewer = new ComboViewer(settingsGroup, SWT.NONE);
		final Combo stopbitsCombo = stopbitsComboViewer.getCombo();
		stopbitsCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		stopbitsComboViewer.setContentProvider(new ArrayContentProvider());

		Label lblFlowControl = new Label(settingsGroup, SWT.NONE);
		lblFlowControl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFlowControl.setText("Flow control:");

		flowcontrolComboViewer = new ComboViewer(settingsGroup, SWT.NONE);
		final Combo flowcontrolCombo = flowcontrolComboViewer.getCombo();
		flowcontrolCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		flowcontrolComboViewer.setContentProvider(new ArrayContentProvider());

		final Group detectedBaudratesGroup = new Group(container, SWT.NONE);
		detectedBaudratesGroup.setText("Detected baudrates");
		detectedBaudratesGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		detectedBaudratesGroup.setLayout(new GridLayout(1, false));

		// Each row has a checkbox; the checked rows, not the highlighted row, are what gets
		// stored.
		detectedBrCbTableViewer = CheckboxTableViewer.newCheckList(detectedBaudratesGroup,
				SWT.BORDER | SWT.FULL_SELECTION);
		final Table detectedBrCbTable = detectedBrCbTableViewer.getTable();
		detectedBrCbTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		detectedBrCbTableViewer.setContentProvider(new ArrayContentProvider());
		detectedBrCbTableViewer.setComparator(new BaudrateViewerComparator());

		// Inputs must be set before loadValues, because a viewer can only select or check elements
		// already in its input; a stored value that is not among the choices just stays
		// unselected.
		setInputs();
		loadValues();
		return area;
	}

	private void loadValues() {
		// An unset autodetect key reads as false, so a new port starts with the combo enabled and
		// the table disabled.
		final boolean autodetect = SerialPortSettingsManager.isAutodetect(port);
		baudrateComboViewer.getCombo().setEnabled(!autodetect);
		baudrateComboViewer.setSelection(new StructuredSelection(SerialPortSettingsManager.getBaudrate(port)));
		databitsComboViewer.setSelection(new StructuredSelection(SerialPortSettingsManager.getDatabit(port)));
		parityComboViewer.setSelection(new StructuredSelection(SerialPortSettingsManager.getParity(port)));
		stopbitsComboViewer.setSelection(new StructuredSelection(SerialPortSettingsManager.getStopbit(port)));
		flowcontrolComboViewer.setSelection(new StructuredSelection(SerialPortSettingsManager.getFlowcontrol(port)));
		autodetectCheckbox.setSelection(autodetect);
		detectedBrCbTableViewer.getTable().setEnabled(autodetect);
		// Matches by equals against the entries from getRdtBaudrates; with nothing stored, the
		// manager returns 57600 and 115200.
		detectedBrCbTableViewer.setCheckedElements(SerialPortSettingsManager.getDetectedBaudrate(port));
	}

	private void setInputs() {
		baudrateComboViewer.setInput(port.getAvailableBaudrates());
		databitsComboViewer.setInput(port.getAvailableDataBits());
		parityComboViewer.setInput(port.getAvailableParities());
		stopbitsComboViewer.setInput(port.getAvailableStopBits());
		flowcontrolComboViewer.setInput(port.getAvailableFlowControls());
		detectedBrCbTableViewer.setInput(DetectableBaudratesProvider.getRdtBaudrates(false));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is made the default button, so pressing Enter in the dialog runs okPressed.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getInitialSize() {
		// At least 300 x 356 pixels, more where the platform's fonts need it so that no field of
		// the two groups side by side is cut off.
		Point size = super.getInitialSize();
		// Example: a computed size of 280 x 400 becomes 300 x 400.
		return new Point(Math.max(300, size.x), Math.max(356, size.y));
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// The window title is the fixed text plus the port name, e.g. "Serial Port Settings :
		// COM3".
		shell.setText(new StringBuilder("Serial Port Settings : ").append(port.getName()).toString());
		shell.setImage(Activator.getImage("icons/configure.png"));
	}

	@Override
	protected void okPressed() {
		// The values must be read before super.okPressed closes the dialog and disposes the
		// widgets.
		saveValues();
		super.okPressed();
	}

	private void saveValues() {
		// The fixed baud rate is stored even while autodetect is on, so it is still there when
		// autodetect is turned off again.
		SerialPortSettingsManager.storeBaudrate(port, getSelection(baudrateComboViewer));
		SerialPortSettingsManager.storeDatabit(port, getSelection(databitsComboViewer));
		SerialPortSettingsManager.storeFlowcontrol(port, getSelection(flowcontrolComboViewer));
		SerialPortSettingsManager.storeParity(port, getSelection(parityComboViewer));
		SerialPortSettingsManager.storeStopbit(port, getSelection(stopbitsComboViewer));
		// Only the checked rows are stored; an empty check list joins to an empty string in the
		// manager.
		SerialPortSettingsManager.storeDetectedBaudrate(port, detectedBrCbTableViewer.getCheckedElements());
		SerialPortSettingsManager.storeAutodetect(port, autodetectCheckbox.getSelection());
	}

	private String getSelection(ComboViewer viewer) {
		// Casts the first selected element to String; with nothing selected, getFirstElement
		// returns null, and that null is passed on to the manager.
		return (String) ((StructuredSelection) viewer.getSelection()).getFirstElement();
	}

	/**
	 * Orders viewer items by the integer value of their labels. Comparing 9600 and 115200 gives
	 * 9600 - 115200 = -105600, so 9600 sorts first, where plain string order would put 115200
	 * first. A label that is not a whole number makes parseInt throw NumberFormatException.
	 */
	private class BaudrateViewerComparator extends ViewerComparator {
		public BaudrateViewerComparator() {
			super(new Comparator<String>() {
				@Override
				public int compare(String s1, String s2) {
					return Integer.parseInt(s1) - Integer.parseInt(s2);
				}
			});
		}
	}
}
