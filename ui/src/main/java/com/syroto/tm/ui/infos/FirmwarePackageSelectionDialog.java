/*
 * Modal dialog that lets the user pick one downloadable file, either a bootloader or a firmware
 * update, from a list of firmware packages for a given target. Each combo entry is a label that
 * maps, through the combo's keyed data, to a packed resource. The selection listener turns the
 * chosen entry into selectedFile. okPressed accepts only a non-null selection, cancel and closing
 * the shell reset it, and openDialog reads it after the dialog closes and converts it to a File.
 */
package com.syroto.tm.ui.infos;

import com.syroto.tm.model.targetmanagement.EmbeddedBinary;
import com.syroto.tm.model.targetmanagement.Target;
import com.wavecom.spm.core.pkg.PackedResource;
import com.wavecom.spm.model.wpkg.BaseBandConfig;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.WcpuUpdate;
import com.wavecom.spm.model.wpkg.WirelessCPUConfig;
import com.wavecom.spm.model.wpkg.util.SPMHelper;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class FirmwarePackageSelectionDialog extends Dialog {

	private Target target;
	private boolean isBootloader;
	private List<Firmware> firmwares;
	/**
	 * Absolute path of the selected packed resource; null until a valid entry is chosen, and again
	 * after cancel.
	 */
	public IPath selectedFile;
	
	protected FirmwarePackageSelectionDialog(Shell parentShell, 
			Target target, 
			boolean isBootloader, 
			List<Firmware> firmwares) {
		
		super(parentShell);
		
		this.target = target;
		this.isBootloader = isBootloader;
		this.firmwares = firmwares;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Update");
	}
	
	/**
	 * JFace dialogs block on open, so the field is read only after the dialog has closed. OK can
	 * close it only with a selection, and cancel leaves null.
	 */
	public static File openDialog(Target target, 
			boolean isBootloader,
			List<Firmware> firmwares) {
		
		FirmwarePackageSelectionDialog dialog =
			new FirmwarePackageSelectionDialog(Display.getDefault().getActiveShell(), target, isBootloader, firmwares);
		dialog.open();
		
		IPath selectedFile = dialog.selectedFile;
		return selectedFile==null ? null : selectedFile.toFile();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayoutFactory.swtDefaults().margins(15, 15).applyTo(composite);
		
        Group group = new Group(composite, SWT.SHADOW_IN);
        if (isBootloader) {
            group.setText("Bootloader");
        } else {
            group.setText("Firmware");
        }
        group.setBounds(40, 10, 300, 200);
        
        GridLayout grid = new GridLayout();
        grid.numColumns = 1;
        grid.horizontalSpacing = 10;
        grid.verticalSpacing = 5;
        group.setLayout(grid);

        Label lab = new Label(group, SWT.NONE);
        if (isBootloader) {
            lab.setText("Select the bootloader version for download:");
        } else {
            lab.setText("Select the firmware version for download:");
        }
        lab = new Label(group, SWT.NONE);
        lab.setText("");
        
        final Combo combo = new Combo(group, SWT.READ_ONLY | SWT.CENTER);
        combo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
                
        // Each entry's label is also the key under which its data is stored on the combo. Two
        // packages that produce the same label share one key, and the later setData value replaces
        // the earlier one.
        for (Firmware firmware : firmwares) {

        	// adds all possible bootloader versions for the firmware
            if (isBootloader) {
            	// In bootloader mode each firmware adds one entry: the bootloader of the baseband
            	// config matching the target's WCPU type. It is marked current when its version
            	// equals the target's bootloader version.
            	BaseBandConfig bbcfg = SPMHelper.getBasebandConfigFromWcpuID(firmware, target.getWCPUType());
            	String current = "";
            	EmbeddedBinary bootloaderBinary = target.getBootloaderBinary(); 
            	
            	if (bootloaderBinary != null && bbcfg.getBootLoaderVersion().equals(bootloaderBinary.getVersion()))
            		current = " [current]";
            	
                String label = bbcfg.getBootLoaderVersion() + " [" + firmware.getIdentifier().getName() + "]" + current;
                combo.add(label);
                combo.setData(label, bbcfg.getBootLoaderPath());
            }
            // or all possible firmware updates for the package
            else {
            	// WCPU configs are looked up by the lower-cased WCPU type. A firmware with no
            	// config for it adds nothing, and one with several updates adds one entry per
            	// update.
            	WirelessCPUConfig wcpu = firmware.getWCPUConfig(target.getWCPUType().toLowerCase());
            	
            	if (wcpu != null) {
            		String current = "";
            		// Compared by identity with the target's used firmware, so only that same
            		// model instance is marked current.
            		if (firmware == target.getUsedFirmware())
            			current = " [current]";
            		
            		for (WcpuUpdate update : wcpu.getUpdates()) {
            			String location = "";
            			// An empty location adds no suffix. For example, a firmware named X with
            			// location L gives "X [L]", plus " [current]" when it is in use.
            			if (!update.getLocation().equals(""))
            				location = " [" + update.getLocation() + "]";
                    	String label = firmware.getIdentifier().getName() + location + current;
            			combo.add(label);
            			combo.setData(label, update.getBinary());
            		}
            	}
            }
        }
        combo.setText("-- please select a package version --");
        combo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	// The data is looked up by the displayed text, which is the label key; data that
            	// is not a PackedResource leaves no selection.
            	Object data = combo.getData(combo.getText());
            	if (data != null && data instanceof PackedResource) {
            		PackedResource res = (PackedResource)data;
            		selectedFile = res.getAbsolutePath();
            	} else {
            		selectedFile = null;
            	}
            }
        });
        lab = new Label(group, SWT.NONE);
        lab.setText("");

        group.pack();

		return composite;
	}

	
	/**
	 * Routing close through cancelPressed resets selectedFile, so openDialog returns null.
	 */
	protected void handleShellCloseEvent() {
		// closing the shell behaves like cancel
		cancelPressed();
	}
	
	@Override
	protected void cancelPressed() {
		selectedFile = null;
		super.cancelPressed();
	}
	
    @Override
    protected void okPressed() {
		// Without a selection the error is shown and the dialog stays open, since super.okPressed
		// is not called.
		if (selectedFile == null) {
			MessageDialog
					.openError(getShell(), "Selection error", "Please select a valid Firmware package");
		}
		else super.okPressed();
	}
	
	
}
