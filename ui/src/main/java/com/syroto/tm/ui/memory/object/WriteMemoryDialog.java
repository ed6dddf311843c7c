/*
 * Shows a modal dialog for overwriting one memory object of a partition. Read-only fields give the
 * object's ID, partition name and total size, and an editable text holds its current value as
 * hexadecimal bytes for the user to change. The dialog fills fields it inherits (addrTxt,
 * sizeText, valueTxt, addressToWrite). It sets the address to write from the memory value on
 * construction, and again when Write is pressed, before the parent's OK handling runs.
 */
package com.syroto.tm.ui.memory.object;

import com.syroto.tm.hlservices.flashobject.IPartitionBean;
import com.syroto.tm.hlservices.flashobject.MemValue;
import com.syroto.tm.hlservices.flashobject.MemoryUtils;
import com.syroto.tm.model.targetmanagement.ComputerPort;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class WriteMemoryDialog extends AbstractWriteObjectDialog {

    final static int MAX_SIZE_DATA = 1000;

    private Text partitionTxt;
    private IPartitionBean partition;
    private MemValue memval;

    public WriteMemoryDialog(Shell parentShell, ComputerPort port, MemValue currentMemVal, IPartitionBean partition) {
        super(parentShell, port);
        // APPLICATION_MODAL blocks input to the application's other windows until the dialog
        // closes.
        setShellStyle(SWT.TITLE | SWT.APPLICATION_MODAL);
        memval = currentMemVal;
        this.partition = partition;
        addressToWrite = memval.getAddress().intValue();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        // The cast assumes the parent class's dialog area uses a GridLayout; two columns pair each
        // label with its field.
        GridLayout gridLayout = (GridLayout) container.getLayout();
        gridLayout.numColumns = 2;

        Label lblId = new Label(container, SWT.NONE);
        lblId.setText("ID: ");
        // The inherited address field is reused to show the object's ID, not its address, and is
        // read-only.
        addrTxt = new Text(container, SWT.BORDER);
        addrTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        addrTxt.setText(memval.getId().toString());
        addrTxt.setEditable(false);

        Label lblPartition = new Label(container, SWT.NONE);
        lblPartition.setText("Partition: ");
        partitionTxt = new Text(container, SWT.BORDER);
        partitionTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        partitionTxt.setText(partition.getName());
        partitionTxt.setEditable(false);

        Label sizeLabel = new Label(container, SWT.NONE);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(sizeLabel);
        sizeLabel.setText("Size (bytes): ");

        sizeText = new Text(container, SWT.BORDER);
        // Size is for display only; the hint below tells the user that shorter input is padded
        // with zeros up to this size.
        sizeText.setText(memval.getTotalSize() + "");
        sizeText.setEditable(false);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(sizeText);

        Group grpValue = new Group(container, SWT.NONE);
        grpValue.setLayout(new GridLayout(2, false));
        grpValue.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
        grpValue.setText("Value");

        Composite composite = new Composite(grpValue, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 1, 1));
        composite.setLayout(new GridLayout(1, false));

        // A read-only wrapping Text serves as a multi-line label spanning both columns of the
        // group.
        Text lblIfHexadecimalFormat = new Text(grpValue, SWT.WRAP | SWT.MULTI);
        GridData gd_lblIfHexadecimalFormat = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        lblIfHexadecimalFormat.setLayoutData(gd_lblIfHexadecimalFormat);
        lblIfHexadecimalFormat
                .setText("Please update objet content by providing hexadecimal values (separated by spaces). The expected object size is "
                        + memval.getTotalSize() + "; if not enough data is provided, remaining bytes will be padded with 0");
        lblIfHexadecimalFormat.setEditable(false);

        valueTxt = new Text(grpValue, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
        valueTxt.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        // Pre-filled with the current value in hex, so the user edits the existing bytes rather
        // than typing them all.
        valueTxt.setText(MemoryUtils.toHexString(memval.getValue()));

        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Write uses OK_ID, so pressing it goes through okPressed below.
        createButton(parent, IDialogConstants.OK_ID, "Write", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getInitialSize() {
        return new Point(450, 400);
    }

    @Override
    protected void okPressed() {
        // The address is set again here so that the value passed on to the parent's OK handling
        // comes from this memory value.
        addressToWrite = memval.getAddress().intValue();
        super.okPressed();
    }

}
