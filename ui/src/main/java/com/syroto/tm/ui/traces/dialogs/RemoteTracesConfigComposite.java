package com.syroto.tm.ui.traces.dialogs;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.commons.dialog.ChooseFileDialog;
import com.syroto.tm.ui.preferences.TMPreferenceInitializer;
import com.syroto.tm.ui.traces.internal.FormattedTrace;
import com.wavecom.openat.ide.commons.ui.widgets.InfoBanner;
import com.wavecom.spm.model.wpkg.BaseBandConfig;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.RemoteTracesDatabase;
import com.wavecom.spm.model.wpkg.WpkgFactory;
import com.wavecom.spm.model.wpkg.util.SPMHelper;
import com.wavecom.spm.model.wpkg.util.WcpuBasebandCompatibilityUtils;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.progress.UIJob;

/**
 * Composite used to choose the CSV file which translates the remote traces of a port
 */
public class RemoteTracesConfigComposite extends Composite {

	// Background color of the composite and its children
	private final Color WHITE = new Color(getDisplay(), 255, 255, 255);
	// Pattern of a remote trace which could not be decoded, group 1 is the remote id
	private static Pattern UNDECODED_REMOTE_TRACE_PATTERN = Pattern.compile("[\\w\\s]+:\\s(\\d+)\\s\\(unable to decode\\)");

	
	// Swt widget
	private Button fileButton;
	private Button clearButton;
	private Button packageButton;
	private Text fileText;
	// Csv file entity 
	private RemoteTracesDatabase csvFile = null;

	// Listener to remove/add if necessary
	private ButtonSelectionAdapter fileListener;		
	private ClearButtonSelectionAdapter clearListener;
	private PackageButtonSelectionAdapter packageListener;

	// The port used to store the configuration in the preference stored
	private ComputerPort port;

	/**
	 * Constructor
	 * @param parent
	 * @param port
	 */
	public RemoteTracesConfigComposite(Composite parent, ComputerPort port) {
		super(parent, SWT.NONE);
		this.port = port;
		createContents();
		// The background is applied after all widgets exist so every child is reached.
		adapt(this);
	}

	/**
	 * Creation of the different contain composite of the main composite
	 * - Fill the general filtering tab Composite
	 */
	protected void createContents() {
		this.setLayout(new GridLayout());
		this.setLayoutData(new GridData(GridData.FILL_BOTH));

		// info banner
		InfoBanner infoBanner = new InfoBanner(this, SWT.BORDER, 60);
		infoBanner.setText("\nHere you can select a CSV file which will be used to translate remote traces.");
		infoBanner.getStyledText().getVerticalBar().setVisible(false);
		infoBanner.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		addFileSelectionComposite();
		addListeners();
	}
	
	/**
	 * Set the background color of all the children of the specified composite and the specified composite itself
	 * @param composite
	 */
	private void adapt(Composite composite) {
		// Child composites are recursed into so nested widgets also get the white background.
		composite.setBackground(WHITE);
		for (Control child : composite.getChildren()) {
			if (child instanceof Composite) {
				adapt((Composite)child);
			} else {
				child.setBackground(WHITE);
			}
		}
	}
	
	/**
	 * Create the widgets used to select the CSV file
	 */
	private void addFileSelectionComposite() {
		Composite fileComposite = new Composite(this, SWT.NONE);
		fileComposite.setLayout(new GridLayout(5, false));
		fileComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label fileLabel = new Label(fileComposite, SWT.NONE);
		fileLabel.setText("Remote trace file (csv format) :");

		fileText = new Text(fileComposite, SWT.BORDER | SWT.READ_ONLY);
		fileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		fileButton = new Button(fileComposite, SWT.PUSH);
		fileButton.setText("Browse...");
		
		clearButton = new Button(fileComposite, SWT.PUSH);
		clearButton.setText("  Clear  ");
		
		packageButton = new Button(fileComposite, SWT.PUSH);
		packageButton.setText("Use Firmware package");
	}
    
	 /**
     * Add all the listener to manage the page
     */
	private void addListeners() {
		fileListener = new ButtonSelectionAdapter();
		fileButton.addSelectionListener(fileListener);
		
		clearListener = new ClearButtonSelectionAdapter();
		clearButton.addSelectionListener(clearListener);
		
		packageListener = new PackageButtonSelectionAdapter();
		packageButton.addSelectionListener(packageListener);
	}
	
	/**
	 * Load the CSV file stored in the preferences for the port
	 */
	public void loadData() {
		// Without a target the text stays empty and the package button stays enabled, since
		// getPackageCSVFile needs a target.
		if (port.getTarget() != null) {
			csvFile = TMPreferenceInitializer.getRemoteTraceFileLocation(port);
			// Initialize the file text
			fileText.setText(csvFile==null?"":csvFile.getAbsolutePath().toString());
			// The package button is disabled only once here and never re-enabled within this
			// composite.
			if (getPackageCSVFile()==null) {
				// no firmware is selected for the used port or no remote traces database found in this package
				packageButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * Initialize the CSV file from the preference stored in the preference store 
	 * If a CSV file is found then it is applied to the already received traces in a job
	 */
	public static void initializeCsvFile(final ComputerPort port, final Collection<FormattedTrace> receivedTraces) {
		// Without a target there is nowhere to attach the database, so nothing is scheduled and
		// received traces stay undecoded.
		if (port.getTarget() != null) {
			UIJob job = new UIJob("Compute CSV file") {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					// The lookup runs later in the UI thread, so traces added to the collection
					// before the job runs are also decoded.
					RemoteTracesDatabase loadedInstance = TMPreferenceInitializer.getRemoteTraceFileLocation(port);
					if (loadedInstance != null) {
						port.getTarget().setCsvFile(loadedInstance);
						replaceUndecodedRemoteTrace(receivedTraces, loadedInstance);
					}
					return Status.OK_STATUS;
				}
			};
			job.schedule();			
		}
	}
	
	/**
	 * Each trace whose message matches the undecoded pattern has its message replaced in place by
	 * the database text for the captured id; other traces are left unchanged.
	 */
	private static void replaceUndecodedRemoteTrace(Collection<FormattedTrace> receivedTraces, RemoteTracesDatabase remoteMessages) {
		for (FormattedTrace trace : receivedTraces) {
			if (trace.getMessage() != null) {
				Matcher matcher = UNDECODED_REMOTE_TRACE_PATTERN.matcher(trace.getMessage());
				// Only the first match in a message is replaced, and the whole message is
				// overwritten, not just the matched part.
				if (matcher.find()) {
					// Extract the remote id related to the undecoded remote traces
					Integer remoteId = Integer.valueOf(matcher.group(1));
					// retrieve the message from the csv database
					String decodedMessage = remoteMessages.retrieveRemoteMessage(remoteId);
					// Replace the trace message
					trace.setMessage(decodedMessage);										
				}						
			}					
		}		
	}
	
	
	/**
	 * This class is used to provide the entries of a map as input data to a viewer
	 */
	public class MapContentProvider implements IStructuredContentProvider {

		
		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof Map<?,?>) {
				return ((Map<?,?>)inputElement).entrySet().toArray();
			}
			return new Object[0];
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public void dispose() {
		}
		
	}
	
	
	/**
	 * Get rid of all registered listener
	 */
	@Override
	public void dispose() {
		// Listeners are removed before the widgets are disposed by the superclass.
		fileButton.removeSelectionListener(fileListener);
		clearButton.removeSelectionListener(clearListener);
		packageButton.removeSelectionListener(packageListener);
		super.dispose();
	}
	
	
	/**
	 * Listener called when we want to browse for a CSV file
	 */
	private class ButtonSelectionAdapter extends SelectionAdapter {
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The source check keeps the adapter from acting if it is attached to another button.
			if (e.getSource().equals(fileButton)) {
				File newCsvFile = ChooseFileDialog.openDialog("csv"); 
				if (newCsvFile != null) {
					fileText.setText(newCsvFile.getAbsolutePath());
					
					// Now we create a new wpkgmodel.csvFile to store file path 
					csvFile = WpkgFactory.eINSTANCE.createRemoteTracesDatabase();
					csvFile.setInternalPath(newCsvFile.getAbsolutePath());
				}
			}
		}
	}

	private class PackageButtonSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			if (e.getSource().equals(packageButton) && port.getTarget() != null) {
				RemoteTracesDatabase rtDB = getPackageCSVFile();
				if (rtDB != null) {
					// The package path is shown in OS format, while the browse path comes from
					// java.io.File.
					fileText.setText(rtDB.getAbsolutePath().toOSString());
					csvFile = rtDB;
				}
			}
		}
	}

	
	/**
	 * Listener called when we want to clear the selected CSV file
	 */
	private class ClearButtonSelectionAdapter extends SelectionAdapter {
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			if (e.getSource().equals(clearButton)) {
				fileText.setText("");	
				csvFile = null;
			}
		}
	}
	
	
	/**
	 * Apply configuration (ie store the choice preferences in a preference store)
	 * This is done in a job
	 */
	public void save() {
		UIJob job = new UIJob("Compute CSV file") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				// The chosen value, possibly null after Clear, is applied to the target and
				// stored; the job reads csvFile when it runs, not when save is called. Without a
				// target nothing was loaded, so nothing is stored.
				if (port.getTarget() != null) {
					port.getTarget().setCsvFile(csvFile);
					TMPreferenceInitializer.setRemoteTraceFileLocation(port, csvFile);
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	/**
	 * Get the package CSV file if it's possible
	 * @return
	 */
	public RemoteTracesDatabase getPackageCSVFile() {
		RemoteTracesDatabase rtDB = null;
		// Callers must ensure the target is not null; this dereferences it directly.
		Firmware fw = port.getTarget().getUsedFirmware();
		if (fw != null) {
			// The baseband config is looked up from the firmware by the target's WCPU type; null
			// if no match, giving no package database.
			BaseBandConfig bbCfg = SPMHelper.getBasebandConfigFromWcpuType(fw, WcpuBasebandCompatibilityUtils.getWCpuType(port.getTarget().getWCPUType()));
			if (bbCfg != null) {
				rtDB =  bbCfg.getRemoteTracesDatabase(); 
			}
		}
		return rtDB;
	}
}
