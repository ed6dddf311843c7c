/*
 * Shows a modal dialog for writing bytes at a memory symbol's location through a ComputerPort. The
 * constructor registers the dialog as RAM listener and asks for the symbol's current value;
 * inResponse stores the reply and shows it as uppercase hexadecimal in the value field. On Write,
 * okPressed reads the address as hexadecimal and the chosen format, getValues turns the text into
 * integers, and a list shorter than the symbol size is completed with current bytes before
 * port.writeRam. Each error shows a message and keeps the dialog open with its input.
 */
package com.syroto.tm.ui.memory;

import com.syroto.tm.core.services.memory.IRamListener;
import com.syroto.tm.hlservices.flashobject.MemoryUtils;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.wavecom.spm.model.wpkg.MemorySymbol;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Class WriteMemoryDialog : Dialog to write data to some location on EEPROM or RAM 
 */
public class WriteMemoryDialog extends Dialog implements IRamListener{

	/**
	 * A list whose length equals the symbol size is written only when that size is below this; a
	 * size of 1000 or more is refused.
	 */
	protected static final int MAX_SIZE_DATA = 1000;
	private Text labelTxt;
	private Text addrTxt;
	private Text valueTxt;
	private ComputerPort port;
	private MemorySymbol memSymbol;
	private Button btnDecimal;
	private Button btnHexa;
	private Button btnString;
	private int start_addr;
	private String valueStr;
	private boolean isHexa;
	private boolean isString;
	private boolean isDecimal;

	/**
	 * Null until the first inResponse; okPressed needs it to pad input shorter than the symbol
	 * size.
	 */
	private List<Integer> currentValues;

	public WriteMemoryDialog(Shell parentShell, ComputerPort port, MemorySymbol memSymbol) {
		super(parentShell);
		// Modal, with only a title bar as trim.
		setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE);
		this.port = port;
		this.memSymbol = memSymbol;
		// The listener is added before the request, so a quick reply cannot arrive before anyone
		// listens.
		this.port.addRamListener(this);
		this.port.requestRamValue(memSymbol.getAddress(), memSymbol.getSize());
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// The cast relies on the JFace dialog area using a GridLayout.
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.numColumns = 2;
		
		Label lblName = new Label(container, SWT.NONE);
		lblName.setText("Name :");
		
		labelTxt = new Text(container, SWT.BORDER);
		labelTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		labelTxt.setText(memSymbol.getName());
		
		Label lblAddress = new Label(container, SWT.NONE);
		lblAddress.setText("Address :");
		
		addrTxt = new Text(container, SWT.BORDER);
		addrTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		addrTxt.setText("0x" + memSymbol.getId());
		
		Group grpValue = new Group(container, SWT.NONE);
		grpValue.setLayout(new GridLayout(2, false));
		
		grpValue.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
		grpValue.setText("Value");
		
		Composite composite = new Composite(grpValue, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 1, 1));
		composite.setLayout(new GridLayout(1, false));
		
		Label lblIfHexadecimalFormat = new Label(composite, SWT.WRAP);
		GridData gd_lblIfHexadecimalFormat = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		// The width hint makes the long hint text wrap instead of widening the dialog.
		gd_lblIfHexadecimalFormat.widthHint = 320;
		lblIfHexadecimalFormat.setLayoutData(gd_lblIfHexadecimalFormat);
		lblIfHexadecimalFormat.setText("If hexadecimal format: without 0x, with blank spaces as separators between bytes");
		
		valueTxt = new Text(composite, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
		valueTxt.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		
		Group typeGroup = new Group(grpValue, SWT.NONE);
		typeGroup.setText("Type");
		typeGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		typeGroup.setLayout(new GridLayout(1, false));
		

		btnString = new Button(typeGroup, SWT.RADIO);
		btnString.setText("String");

        btnHexa = new Button(typeGroup, SWT.RADIO);
		btnHexa.setText("Hexa");

		btnDecimal = new Button(typeGroup, SWT.RADIO);
		btnDecimal.setText("Decimal");
		
		
		// ASCII symbols can only be entered as a string; other symbols as hexadecimal or decimal.
		if (memSymbol.isAscii()) {
			btnString.setSelection(true);
			btnHexa.setEnabled(false);
			btnDecimal.setEnabled(false);
		}
		else{
			btnString.setEnabled(false);
			btnHexa.setSelection(true);
			btnDecimal.setEnabled(true);
		}
		btnHexa.setSelection(true);

		return container;
	}	


	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Write is the OK button: okPressed writes the value to RAM once it is valid.
		createButton(parent, IDialogConstants.OK_ID, "Write", true);

		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

	}

	/**
	 * Reads valueStr and the format flags, so okPressed must set them first. Hexadecimal and
	 * decimal tokens are split on single spaces: "0A  1B" holds an empty token and throws
	 * NumberFormatException, as does an empty field. In string mode each byte of the text in the
	 * platform charset is added as a signed value, so an empty field gives an empty list.
	 */
	private List<Integer> getValues() throws NumberFormatException{

		List<Integer> intValues = new ArrayList<Integer>();

		if (isString) {
			for (byte b : valueStr.getBytes()) {
				intValues.add(new Byte(b).intValue());
			}
		} else {


			for ( String val : valueStr.split (" ")) {

				if (isHexa) {
					intValues.add(Integer.parseInt(val, 16));
				} else if (isDecimal) {
					intValues.add(Integer.parseInt(val));
				}
			}
		}

		return intValues;
	}
	

	@Override
	protected Point getInitialSize() {
		// Fixed start size of 450 by 300 pixels.
		return new Point(450, 300);
	}
	
	@Override
	protected void okPressed() {
		
		isHexa   = btnHexa.getSelection();
		isString = btnString.getSelection();
		isDecimal = btnDecimal.getSelection();
		String startAddrStr ;
		
		// Only a lowercase 0x prefix is stripped; "0X10" is then parsed whole and fails with the
		// address error.
		if (addrTxt.getText().startsWith("0x")) {
			startAddrStr = addrTxt.getText().substring(2);
		}
		else{
			startAddrStr = addrTxt.getText();
		}
		
		// Checking address in case
		try {
			// The address is hexadecimal whatever the type of the value.
			start_addr = Integer.parseInt(startAddrStr, 16);
		} catch (NumberFormatException e) {
			MessageDialog.openError(getShell(), "Number format", "Please the address must be given in hexadecimal");
			return;
		}
		
		valueStr = valueTxt.getText();
		int size = memSymbol.getSize();
		try {
			List<Integer> values = getValues();
			// Example: symbol size 2 and input "01 02 03" gives three values and is refused.
			if ( values.size() > size) {
				MessageDialog.openError(getShell(), "Too many values", "The number you entered exceeds the expected object size (" + size + ").");
				return;
			}
			else if ( values.size() < size) {
				// Needs currentValues from inResponse: until the reply has come there is nothing
				// to pad with.
				if (currentValues == null) {
					MessageDialog.openError(getShell(), "Current value", "The current value has not been read yet, please try again");
					return;
				}
				List<Integer> calculatedVals = new ArrayList<Integer>();
				// The leading current bytes fill the gap and the entered ones follow: size 4,
				// current [1, 2, 3, 4] and input "AA BB" write [1, 2, 0xAA, 0xBB].
				calculatedVals.addAll(currentValues.subList(0, size - values.size()));
				calculatedVals.addAll(values);
				port.writeRam(start_addr, calculatedVals, size);
			}
			else if (size < MAX_SIZE_DATA) {
			port.writeRam(start_addr, values, size);
			}
			else{
				MessageDialog.openError(getShell(), "Exceeded size", "This operation is not allowed because the size is too big");
				return;
			}
		} catch (NumberFormatException e) {
			MessageDialog.openError(getShell(), "Number format", "Hexadecimal values are incorrect");
			return;
		}

		// The dialog closes only after a write; after an error message it stays open with the input.
		super.okPressed();
	}


	@Override
	public void inResponse(Integer address, final List<Integer> value) {
		// Stored at once for okPressed; the text is changed only on the UI thread through
		// asyncExec.
		currentValues = value;
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// A reply can come before createDialogArea has built the field or after the dialog
				// has closed, so both cases are skipped.
				if (valueTxt != null && !valueTxt.isDisposed()) {
					valueTxt.setText(MemoryUtils.toHexString(value).toUpperCase());
				}
			}
		});

	}
	

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
	}
}
