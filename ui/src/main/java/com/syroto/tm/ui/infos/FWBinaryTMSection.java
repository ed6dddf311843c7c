/*
 * Extends the binary section with a row giving the version of the firmware package the target
 * uses. The row also holds a link that opens the package manager perspective and selects that
 * package in its installed tree. The row is built before the inherited fields and refreshed after
 * the inherited update. It is watched through the used-firmware reference rather than through
 * binaryFeature.
 */
package com.syroto.tm.ui.infos;

import com.syroto.tm.model.listeners.MonitoredFeature;
import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.targetmanagement.EmbeddedBinary;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.ui.Activator;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.WPackageManager;
import com.wavecom.spm.model.wpkg.WpkgPackage;
import com.wavecom.spm.pluginmanager.ui.viewer.InstalledPackageTreeViewer;
import com.wavecom.spm.pluginmanager.ui.views.InstalledPlugins;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class FWBinaryTMSection extends BinaryTMSection {
	/**
	 * Version of the target's used firmware package; update passes null here when none is known.
	 */
	protected Text fwPackage;
	protected Hyperlink fwLink;
	
	public FWBinaryTMSection(String title, String description,
			Composite parent, StatusPage page,
			EStructuralFeature binaryFeature) {
		super(title, description, parent, page, binaryFeature);
	}

	@Override
	public void initMonitoredFeatures(MonitoredFeatures monitoredFeatures) {
		super.initMonitoredFeatures(monitoredFeatures);

		// A one-step path: this field follows the used-firmware reference itself, not a feature of
		// the binary.
		monitoredFeatures.addFeature(new MonitoredFeature(IStatus.WARNING,
				fwPackage, new EStructuralFeature[] { WpkgPackage.Literals.CORE_TARGET_PLATFORM__USED_FIRMWARE }));
	}
	
	@Override
	protected void createSectionContent(Composite parent) {
		
		// Add matching package link
		page.getToolkit().createLabel(parent, "Matching package:");
		
		// Two-column composite so the version text and the link share one row, with the text
		// taking the spare width.
		Composite fwPackComp = page.getToolkit().createComposite(parent);
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).applyTo(fwPackComp);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(fwPackComp);

		// fw package version
		fwPackage = page.getToolkit().createText(fwPackComp, "");
		GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.FILL).applyTo(fwPackage);

		// add fw package link
		fwLink = page.getToolkit().createHyperlink(fwPackComp, "Show in Package Manager", SWT.NONE);
		fwLink.addHyperlinkListener(new IHyperlinkListener() {
			@Override public void linkExited(HyperlinkEvent e) { }
			@Override public void linkEntered(HyperlinkEvent e) { }
			@Override
			public void linkActivated(HyperlinkEvent e) {

				// first bring package manager to front
				try {
					// A failure to switch perspective is only logged, and the tree selection below
					// still runs.
					PlatformUI.getWorkbench().showPerspective("com.wavecom.spm.pluginmanager.ui.perspectives.PluginManagerPerspective",
							PlatformUI.getWorkbench().getActiveWorkbenchWindow());
				} catch (WorkbenchException e1) {
					Activator.log(e1);
				}
				
				// The link is enabled only while update found a target with a used firmware, so
				// this reads that firmware from the current target.
				Firmware fw = page.getPort().getTarget().getUsedFirmware();
				
				InstalledPackageTreeViewer tree = InstalledPlugins.getInstalledPackageTree();
				// Collapsing first and then expanding only the installed firmware branch leaves
				// the used package visible when it is selected.
				tree.collapseAll();
				tree.expandToLevel(WPackageManager.instance.getInstalledRepository().getFirmwares(), InstalledPackageTreeViewer.ALL_LEVELS);
				tree.setSelection(new StructuredSelection(fw));
			}
		});

		
		// Called last so the matching package row sits above the inherited binary rows.
		super.createSectionContent(parent);

	}
	
	@Override
	public void update(EmbeddedBinary targetBinary) {
		super.update(targetBinary);
		
		Target target = page.getPort().getTarget();
		
		// Both the target and its used firmware must be present to show a version. For example, a
		// connected target with no matched package gets null text and a disabled link.
		if (target != null && target.getUsedFirmware() != null) {
			StatusPage.safeSetText(this.fwPackage, target.getUsedFirmware().getIdentifier().getVersion().toString());
			fwLink.setEnabled(true);
		} else {
			StatusPage.safeSetText(this.fwPackage, null);
			this.fwLink.setEnabled(false);
		}

	}
}
