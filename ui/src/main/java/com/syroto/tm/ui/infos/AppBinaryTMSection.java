/*
 * Extends the binary section of a status page to show an Open AT application: its running state
 * with a Refresh button, name, company, a component/version table and Start and Stop actions.
 * These sit alongside the fields that BinaryTMSection creates. update fills or clears these
 * widgets from the target's binary and enables or disables the controls to match.
 * initMonitoredFeatures binds each widget to a model feature with a severity, so it needs the
 * widgets from createSectionContent to exist first. requestState and handleBinaryUpdate are
 * user-driven: one asks the port for the running state, the other schedules a download of a chosen
 * dwl file.
 */
package com.syroto.tm.ui.infos;

import com.syroto.tm.hlservices.target.IHLOatStateCallback;
import com.syroto.tm.model.listeners.MonitoredFeature;
import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.targetmanagement.EmbeddedBinary;
import com.syroto.tm.model.targetmanagement.OpenAtApplicationBinary;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.dialog.ChooseFileDialog;
import com.syroto.tm.ui.commons.viewers.TMTableViewer;
import com.syroto.tm.ui.download.DownloadJob;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public class AppBinaryTMSection extends BinaryTMSection {

	protected Text stateText;
	protected Text nameText;
	protected Text companyNameText;
	protected TMTableViewer<Map.Entry<String, String>> componentsTable;
	protected IAction stopAction;
	protected IAction startAction;
	/**
	 * Disabled together with the actions whenever no application binary is detected.
	 */
	private Button stateButton;
	
	public AppBinaryTMSection(String title, String description, Composite parent, StatusPage pg, EStructuralFeature feature) {
		super(title, description, parent, pg, feature);
	}

	/**
	 * Builds, in order, the state row, the name and company fields and the Start and Stop actions,
	 * then the superclass fields, then the components table at the bottom.
	 */
	@Override
	protected void createSectionContent(Composite parent) {
		page.getToolkit().createLabel(parent, "State:");
		Composite stateComp = page.getToolkit().createComposite(parent);
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).applyTo(stateComp);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(stateComp);

		stateText = page.getToolkit().createText(stateComp, "");
		GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.FILL).applyTo(stateText);

		stateButton = page.getToolkit().createButton(stateComp, "Refresh", SWT.NONE);
		stateButton.addSelectionListener(new SelectionAdapter() { 
			public void widgetSelected(SelectionEvent e) {
				requestState();
			}
		});

		
		nameText = page.createTextField(parent, "Name");
		companyNameText = page.createTextField(parent, "Company");

		startAction = new Action("Start", Activator.getImageDescriptor("icons/appStart.gif")) {
			public void run() {
				page.getPort().startAppli();
			}
		};
		// Both actions start disabled; only update enables them, once an OpenAtApplicationBinary
		// is present.
		addAction(startAction);
		startAction.setEnabled(false);
		stopAction = new Action("Stop", Activator.getImageDescriptor("icons/appStop.gif")) {
			public void run() {
				page.getPort().stopAppli();
			}
		};
		addAction(stopAction);
		stopAction.setEnabled(false);

		super.createSectionContent(parent); 

		createComponents(parent);
	}

	/**
	 * Only asks when the port is OPENED and the page is available; otherwise the button does
	 * nothing. The field shows "Requesting..." until the answer arrives.
	 */
	protected void requestState() {
		if (PortState.OPENED.equals(page.getPort().getState()) && page.isAvailable()) {
			stateText.setText("Requesting...");
			page.getPort().getOatState(new IHLOatStateCallback() {
				
				@Override
				public void stateReceived(final boolean state) {
					// The callback may arrive off the UI thread, so the model write is posted to
					// the display thread.
					Display.getDefault().asyncExec(new Runnable() {
						
						@Override
						public void run() {
							// only apply the answer if the placeholder text was not replaced meanwhile
							if (page.isAvailable() && "Requesting...".equals(stateText.getText())) {
								// Writes the answer into the model rather than into stateText. The
								// field's text comes from update, which maps isStarted to
								// "Running" or "Stopped".
								page.getPort().getTarget().getOpenatAppBinary().setStarted(state);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Rows are entries of the binary's components map, the key in the first column and the value
	 * in the second, each sortable by string order. The table starts with no input until update
	 * supplies one.
	 */
	private void createComponents(Composite parent) {
		page.createLabel(parent, "Components");

		componentsTable = new TMTableViewer<Map.Entry<String, String>>(parent, page.getToolkit(), true);
		componentsTable.setContentProvider(new ArrayContentProvider());
		componentsTable.setInput(null);
		componentsTable.addColumn("Component", new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>)element;
				return entry.getKey();
			}
		}, 250, new Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
				return o1.getKey().compareTo(o2.getKey());
			}
		});

		componentsTable.addColumn("Version", new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>)element;
				return entry.getValue();
			}
		}, 150, new Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
				return o1.getValue().compareTo(o2.getValue());
			}
		});
	}

	/**
	 * Each entry ties a widget to a feature read through binaryFeature. Checksum, size, build
	 * date, start address and the application binary itself are WARNING, and the other features
	 * are INFO. It reads componentsTable and the superclass text fields, so it must run after
	 * createSectionContent.
	 */
	@Override
	public void initMonitoredFeatures(MonitoredFeatures monitoredFeatures) {
		monitoredFeatures.addFeature(new MonitoredFeature(IStatus.WARNING, TargetmanagementPackage.Literals.TARGET__OPENAT_APP_BINARY));
		monitoredFeatures.addFeature(new MonitoredFeature(IStatus.WARNING, checksumText, binaryFeature, TargetmanagementPackage.Literals.EMBEDDED_BINARY__CHECKSUM));
		monitoredFeatures.addFeature(new MonitoredFeature(IStatus.INFO, componentsTable.getTable(), binaryFeature, TargetmanagementPackage.Literals.OPEN_AT_APPLICATION_BINARY__COMPONENTS));
		monitoredFeatures.addFeature(new MonitoredFeature(IStatus.INFO, stateText, binaryFeature, TargetmanagementPackage.Literals.OPEN_AT_APPLICATION_BINARY__STARTED));
		monitoredFeatures.addFeature(new MonitoredFeature(IStatus.INFO, nameText, binaryFeature, TargetmanagementPackage.Literals.OPEN_AT_APPLICATION_BINARY__NAME));
		monitoredFeatures.addFeature(new MonitoredFeature(IStatus.INFO, companyNameText, binaryFeature, TargetmanagementPackage.Literals.OPEN_AT_APPLICATION_BINARY__COMPANY_NAME));
		monitoredFeatures.addFeature(new MonitoredFeature(IStatus.INFO, versionText, binaryFeature, TargetmanagementPackage.Literals.EMBEDDED_BINARY__VERSION));
		monitoredFeatures.addFeature(new MonitoredFeature(IStatus.WARNING, sizeText, binaryFeature, TargetmanagementPackage.Literals.EMBEDDED_BINARY__SIZE));
		monitoredFeatures.addFeature(new MonitoredFeature(IStatus.WARNING, dateText, binaryFeature, TargetmanagementPackage.Literals.EMBEDDED_BINARY__BUILD_DATE));
		monitoredFeatures.addFeature(new MonitoredFeature(IStatus.WARNING, startAddressText, binaryFeature, TargetmanagementPackage.Literals.EMBEDDED_BINARY__START_ADDRESS));
	}

	/**
	 * The superclass runs first for the shared fields. A null binary clears every field, retitles
	 * the section "[Not detected]" and disables all controls. An OpenAtApplicationBinary expands
	 * the section, fills the fields and enables the controls. Any other binary type changes
	 * nothing here beyond what the superclass does.
	 */
	@Override
	public void update(EmbeddedBinary targetBinary) {
		super.update(targetBinary);
		if (targetBinary == null) {
			StatusPage.safeSetText(stateText, null);
			StatusPage.safeSetText(nameText, null);
			StatusPage.safeSetText(companyNameText, null);
			componentsTable.setInput(null);
			
			getSection().setText("Open AT Application [Not detected]");
			componentsTable.getTable().setEnabled(false);
			stopAction.setEnabled(false);
			startAction.setEnabled(false);
			stateButton.setEnabled(false);
		} else if (targetBinary instanceof OpenAtApplicationBinary) {
			setExpanded(true);
			getSection().setText("Open AT Application");
			componentsTable.getTable().setEnabled(true);
			OpenAtApplicationBinary oatBin = (OpenAtApplicationBinary) targetBinary;
			StatusPage.safeSetText(stateText, oatBin.isStarted()?"Running":"Stopped");
			StatusPage.safeSetText(nameText, oatBin.getName());
			StatusPage.safeSetText(companyNameText, oatBin.getCompanyName());
			Map<String, String> components = oatBin.getComponents();
			// A null components map clears the table rather than showing an empty entry set.
			componentsTable.setInput(components == null?null:components.entrySet());
			stopAction.setEnabled(true);
			startAction.setEnabled(true);
			stateButton.setEnabled(true);
		}		
	}

	/**
	 * Prompts for a "dwl" file, where null means the dialog was cancelled. Otherwise the download
	 * runs as a scheduled background job for this page's port, not on the UI thread.
	 */
	@Override
	protected void handleBinaryUpdate() {
		File dwlFile = ChooseFileDialog.openDialog("dwl");
		if (dwlFile != null) {
			DownloadJob dwlJob = new DownloadJob(dwlFile, page.getPort());
			dwlJob.schedule();
		}		
	}
}
