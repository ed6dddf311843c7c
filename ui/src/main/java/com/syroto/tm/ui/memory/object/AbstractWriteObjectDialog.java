package com.syroto.tm.ui.memory.object;

import com.syroto.tm.core.services.memory.IObjectListener;
import com.syroto.tm.hlservices.flashobject.MemValue;
import com.syroto.tm.hlservices.flashobject.MemoryUtils;
import com.syroto.tm.model.targetmanagement.ComputerPort;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Class AbstractWriteObjectDialog : Abstract class for pools and flash object Dialogs for writing data to particular location 
 */
public abstract class AbstractWriteObjectDialog extends Dialog implements IObjectListener {

	/**
	 * Maximum size to set for writing
	 */
	protected static final int MAX_SIZE_DATA = 1000;
	protected int addressToWrite;
	protected Text addrTxt;
	protected Text valueTxt;
	protected ComputerPort port;
	protected Text sizeText;
	protected MemValue memValue;

	public AbstractWriteObjectDialog(Shell parentShell, ComputerPort port) {
		super(parentShell);
		this.port = port;
		this.port.addObjectListener(this);
	}
	
	/**
	 * This constructor does not register as object listener, so onObject is not received unless it
	 * is registered elsewhere.
	 */
	public AbstractWriteObjectDialog(IShellProvider parentShell, ComputerPort port) {
		super(parentShell);
		this.port = port;
	}
	
	/**
	 * Values are always hexadecimal, separated by single spaces; empty text or repeated spaces
	 * throw NumberFormatException.
	 */
	private List<Integer> getValues() throws NumberFormatException{
		List<Integer> intValues = new ArrayList<Integer>();
		for ( String val : this.valueTxt.getText().split (" ")) {
			intValues.add(Integer.parseInt(val, 16));
		}

		return intValues;
	}
	
	@Override
	protected void okPressed() {
		try {
			List<Integer> values = getValues();
			// A non-numeric size also ends in the "Hexadecimal values are incorrect" message.
			int size = Integer.parseInt(sizeText.getText());
			if ( values.size() > size) {
				MessageDialog.openError(getShell(), "Too many values", "The number you entered exceeds the expected object size (" + size + ").");
				return;
			}
			else if (size < MAX_SIZE_DATA) {
				this.port.writeObject(this.addressToWrite, getValues(), size);
			}
			else{
				MessageDialog.openError(getShell(), "Size exceeded", "This operation is not allowed because the size is too big");
				return;
			}
		} catch (NumberFormatException e) {
			MessageDialog.openError(getShell(), "Number format", "Hexadecimal values are incorrect");
			return;
		}
		finally{
			// The listener is removed whatever the outcome, so after OK no more object data
			// reaches this dialog; after an error message the dialog stays open with the input.
			this.port.removeObjectListener(this);
		}
		super.okPressed();
	}

	@Override
	public void onAllObjectsId(List<Number> objects) {
	}

	@Override
	public void onObject(final Number address, final List<Integer> value, final Integer totalSize, final Integer offsetBlock) {
		// Every object read meanwhile reaches this listener: only the object to write is taken.
		if (address.intValue() != this.addressToWrite) {
			return;
		}
		// Blocks arrive off the UI thread; they are added together on the display thread in the
		// order received.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {

				if (memValue == null) {
					memValue = new MemValue(address);
					sizeText.setText(totalSize.toString());
				}

				if (memValue.getValue() == null) {
					List<Integer> values = new ArrayList<Integer>();
					values.addAll(value);
					memValue.setValue(values);
					memValue.setTotalSize(totalSize);
				} else {
					memValue.getValue().addAll(value);
				}

				// Values are sent in 256-byte blocks; the block whose offset is within 256 of the
				// total size is the last one. Example: total 600, offsets 0, 256, 512; 600-256=344
				// <= 512.
				if (totalSize - 256 <= offsetBlock) {
					valueTxt.setText(MemoryUtils.toHexString(memValue.getValue()));
					valueTxt.setEnabled(true);
				}
			}
		});
	}

	@Override
	public void onDeleteObject(Number address) {
	}
	
	@Override
	public void onObjectWritten(Number address) {
	}

	@Override
	public void onObjectWriteRequest(Number address) {
	}
	

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Write Object");
	}
	
	@Override
	protected void cancelPressed() {
		this.port.removeObjectListener(this);
		super.cancelPressed();
	}

	/**
	 * Escape closes the dialog without OK or Cancel, so the listener is removed here too.
	 */
	@Override
	public boolean close() {
		this.port.removeObjectListener(this);
		return super.close();
	}
	
}
