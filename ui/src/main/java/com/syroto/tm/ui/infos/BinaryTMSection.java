/*
 * Shows one embedded binary on the target in a status page section and offers to download a
 * replacement from installed firmware packages. The fields are version, size, build date, checksum
 * and start address. binaryFeature is the model reference that picks the binary.
 * createSectionContent builds the fields and a disabled Update action, update fills the fields and
 * enables the action, and initMonitoredFeatures ties each field to its model path. The action runs
 * handleBinaryUpdate, which lists compatible firmware, asks for a file through
 * FirmwarePackageSelectionDialog and schedules a DownloadJob on the page's port.
 */
package com.syroto.tm.ui.infos;

import com.syroto.tm.model.listeners.MonitoredFeature;
import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.targetmanagement.EmbeddedBinary;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.views.TMSection;
import com.syroto.tm.ui.download.DownloadJob;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.util.SPMHelper;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public class BinaryTMSection extends TMSection {

	protected Text versionText,sizeText,checksumText, dateText, startAddressText;
	/**
	 * Reference from Target to the shown binary; handleBinaryUpdate compares it by identity with
	 * the bootloader reference to choose bootloader mode.
	 */
	protected EStructuralFeature binaryFeature;
	
	protected IAction updateAction;

	public BinaryTMSection(String title,String description, Composite parent, StatusPage page, EStructuralFeature binaryFeature) {
		super(title, description, parent, page);
		this.binaryFeature=binaryFeature;
	}
	
	@Override
	protected void createSectionContent(Composite parent) {

		// The action starts disabled and stays so until update finds a target with a known WCPU
		// type, which handleBinaryUpdate reads to find compatible firmware.
		updateAction = new Action("Update...",Activator.getImageDescriptor("icons/download.gif")) {
			public void run() {
				handleBinaryUpdate();
			};
		};
		addAction(updateAction);
		updateAction.setEnabled(false);

		// Fields are created in this order, which sets the order of the rows in the section.
		versionText = page.createTextField(parent, "Version");
		sizeText = page.createTextField(parent, "Size");
		dateText = page.createTextField(parent, "Build date");
		checksumText = page.createTextField(parent, "Checksum");
		startAddressText = page.createTextField(parent, "Start address");
	}
	

	/**
	 * Copies the binary's values into the fields, passing null for each one when there is no
	 * binary. It then sets the Update action from the port's current target, whether or not a
	 * binary was given.
	 */
	public void update(EmbeddedBinary targetBinary) {
		if (targetBinary == null) {
			StatusPage.safeSetText(versionText, null);
			StatusPage.safeSetText(sizeText, null);
			StatusPage.safeSetText(dateText, null);
			StatusPage.safeSetText(checksumText, null);
			StatusPage.safeSetText(startAddressText, null);
		} else {
			StatusPage.safeSetText(versionText, targetBinary.getVersion());
			StatusPage.safeSetText(sizeText, getSizeLabel(targetBinary.getSize()));
			StatusPage.safeSetText(dateText, targetBinary.getBuildDate());
			// The checksum is an Integer and is shown in the same hex form as the start address.
			StatusPage.safeSetText(checksumText, getAddressLabel(targetBinary.getChecksum()));
			StatusPage.safeSetText(startAddressText, getAddressLabel(targetBinary.getStartAddress()));
		}
		
		Target target = this.page.getPort().getTarget();
		if (target==null) {
			this.updateAction.setEnabled(false);
		}
		else {
			this.updateAction.setEnabled(target.getWCPUType()!=null);
		}
	}
	
	/**
	 * Appends the unit to the size as stored, e.g. "1024" gives "1024 bytes"; null stays null.
	 */
	private String getSizeLabel(String size) {
		if (size==null) return null;
		return String.format("%s bytes", size);
	}
	
	/**
	 * Formats as upper-case hex without padding, e.g. 4096 gives 0x1000; a negative Integer shows
	 * as its 32-bit two's complement, so -1 gives 0xFFFFFFFF.
	 */
	private String getAddressLabel(Integer addr) {
		if (addr==null) return null;
		return String.format("0x%X", addr);	
	}
	
	/**
	 * Each field watches the path binaryFeature, then the attribute, so a change to either the
	 * binary reference or its value refreshes it. The version uses ERROR where the others use WARNING.
	 */
	public void initMonitoredFeatures(MonitoredFeatures monitoredFeatures) {
			monitoredFeatures.addFeature(new MonitoredFeature(IStatus.ERROR,
					versionText, new EStructuralFeature[] { this.binaryFeature, TargetmanagementPackage.Literals.EMBEDDED_BINARY__VERSION }));

			monitoredFeatures.addFeature(new MonitoredFeature(IStatus.WARNING,
					sizeText, new EStructuralFeature[] { this.binaryFeature, TargetmanagementPackage.Literals.EMBEDDED_BINARY__SIZE}));

			monitoredFeatures.addFeature(new MonitoredFeature(IStatus.WARNING,
					checksumText, new EStructuralFeature[] { this.binaryFeature, TargetmanagementPackage.Literals.EMBEDDED_BINARY__CHECKSUM }));

			monitoredFeatures.addFeature(new MonitoredFeature(IStatus.WARNING,
					dateText, new EStructuralFeature[] { this.binaryFeature, TargetmanagementPackage.Literals.EMBEDDED_BINARY__BUILD_DATE}));

			monitoredFeatures.addFeature(new MonitoredFeature(IStatus.WARNING,
					startAddressText, new EStructuralFeature[] { this.binaryFeature, TargetmanagementPackage.Literals.EMBEDDED_BINARY__START_ADDRESS}));
	}
	
	/**
	 * Runs from the Update action. With no compatible installed firmware it shows an error and
	 * stops. Otherwise the dialog returns the chosen file, or null when cancelled, and only a
	 * chosen file starts a download through the page's port.
	 */
	protected void handleBinaryUpdate() {
		Target target = page.getPort().getTarget();
		String wcpuID = target.getWCPUType();
		List<Firmware> fws = SPMHelper.getFirmwaresCompatibleWithWCPUID(wcpuID);
		
		if (fws.isEmpty()) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "No update available", 
					"There are no installed Firmware packages compatible with "+wcpuID+" connected Embedded module.");
			return;
		}
		
		// Bootloader mode lists bootloader versions instead of firmware updates; it is chosen when
		// this section shows the target's bootloader binary.
		File dwlFile = FirmwarePackageSelectionDialog.openDialog(target,
				this.binaryFeature==TargetmanagementPackage.Literals.TARGET__BOOTLOADER_BINARY,
				fws);
		
		if (dwlFile!=null) {
			DownloadJob dwlJob = new DownloadJob(dwlFile, page.getPort());
			dwlJob.schedule();
		}
	}
}
