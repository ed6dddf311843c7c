/*
 * Shows the status of the target behind one computer port in two columns: general information and
 * memory sizes on the left, and bootloader, firmware and Open AT application sections on the
 * right. createContents builds every widget and the toolbar Refresh action, fills the widgets
 * through refreshWidgets, and only then builds the MonitoredFeatures set that binds each text
 * field to a target model feature. statusChanged reruns refreshWidgets on each port status change.
 * requestTime sends an asynchronous get-time request, and its answer is written back on the UI
 * thread. Both refresh paths dereference the fields, so createContents must have run first.
 */
package com.syroto.tm.ui.infos;

import com.syroto.tm.hlservices.target.IHLTimeCallback;
import com.syroto.tm.model.listeners.MonitoredFeature;
import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.listeners.TMModelMetadata;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.actions.AbstractStatusAction;
import com.syroto.tm.ui.commons.views.AbstractTMPage;
import com.syroto.tm.ui.commons.views.TMSection;
import com.wavecom.spm.model.wpkg.util.WcpuBasebandCompatibilityUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class StatusPage extends AbstractTMPage {

	
	/**
	 * Keys into binarySections; refreshWidgets looks the sections up by these same keys.
	 */
	private static final String BIN_OAT = "OAT";
	private static final String BIN_FW = "FW";
	private static final String BIN_DWL = "DWL";
		

	/**
	 * Built by initMonitoredFeatures at the end of createContents and handed out by
	 * getMonitoredFeatures; it is null before that.
	 */
	private MonitoredFeatures monitoredFeatures;

   /**
    * Label used to display "Requesting..." while the 'Get Time' command hasn't returned. 
    */
   private static final String REQUESTING_LABEL = "Requesting...";
	

	/* Text fields */
	private Text serialNumberText;
	private Text imeiNumberText;

	private Text timeText;
	private Text wcpuTypeText;
	private Text localPortText;	
	private Text totalRAMText;
	private Text totalFlashText;

	private Text oatMaxText;
	private Text adMaxText;
	

	/* Refresh time button. */
	private Button timeButton;	 

	/**
	 * Map from memory area name to binary field group.
	 */
	private Map<String, BinaryTMSection> binarySections = new HashMap<String, BinaryTMSection>();

	/**
	 * Constructor
	 * 
	 * @param port  the computer port this page displays
	 */
	public StatusPage(ComputerPort port) {
		super(port, "Target Status && Configuration", 2);		
	}  


	@Override
	protected void createContents(Composite rootComp, List<Composite> columns) {
				
		// The anonymous section writes its widgets into the outer page's fields, which is why
		// refreshWidgets can only run after this section has been built.
		new TMSection("General Information", "General information about the connected target", columns.get(0), this) {

			public void createSectionContent(Composite parent) {
								
				wcpuTypeText = StatusPage.this.createTextField(parent,"Embedded Module");
				serialNumberText = StatusPage.this.createTextField(parent, "Serial number");

				imeiNumberText = StatusPage.this.createTextField(parent, "IMEI number");
				localPortText = StatusPage.this.createTextField(parent, "Local port");

				/* Build the 'time' line. */
				StatusPage.this.getToolkit().createLabel(parent, "Time:");				
				// A nested two-column composite puts the time text and its Refresh button side by
				// side in the single value cell of the parent grid.
				Composite timeComp = StatusPage.this.getToolkit().createComposite(parent);
				GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).applyTo(timeComp);
				GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(timeComp);
				
				timeText = StatusPage.this.getToolkit().createText(timeComp, "");
				GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.FILL).applyTo(timeText);
				// Read-only: requestTime is the only code that writes the time (the
				// "Requesting..." marker, then the answer), and refreshWidgets clears it.
				timeText.setEditable(false);
				
				timeButton = StatusPage.this.getToolkit().createButton(timeComp, "Refresh", SWT.NONE);
				timeButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// Request a get time command.
						requestTime();
					}
				});

				
			}
		};
		
		new TMSection("Memory", "Information concerning the target memory resources", columns.get(0), this) {

		   public void createSectionContent(Composite parent) {
		   	
	         
		   	totalRAMText = StatusPage.this.createTextField(parent, "Total RAM size");

		   	totalFlashText = StatusPage.this.createTextField(parent, "Total Flash size");

				oatMaxText = StatusPage.this.createTextField(parent, "Open AT area size");
				adMaxText = StatusPage.this.createTextField(parent, "A&&D area size");
	         
		   }
		};

		// Each section is created for its own Target feature; the map key decides which target
		// binary refreshWidgets later passes to it.
		binarySections.put(BIN_OAT,new AppBinaryTMSection("Open AT Application","Information concerning target's running application",columns.get(1),this, TargetmanagementPackage.Literals.TARGET__OPENAT_APP_BINARY));
		binarySections.put(BIN_FW, new FWBinaryTMSection("Firmware","Information concerning target's running firmware",columns.get(1),this, TargetmanagementPackage.Literals.TARGET__FIRMWARE_BINARY));
		binarySections.put(BIN_DWL,new BinaryTMSection("Bootloader","Information concerning target's running bootloader",columns.get(1),this, TargetmanagementPackage.Literals.TARGET__BOOTLOADER_BINARY));
		
		IToolBarManager manager = getScrolledForm().getToolBarManager();
		// This toolbar action only asks the port to refresh. The widgets change later, through
		// statusChanged, and the action declares the port state as the feature it depends on.
		AbstractStatusAction refreshAction = new AbstractStatusAction(getPort()) 
		{
			public void run() {
				getPort().requestRefresh();
			}

			public MonitoredFeatures getMonitoredFeatures() {	
				return TMModelMetadata.PORT__STATE;
			}
		};
		refreshAction.setText("Refresh");
		refreshAction.setToolTipText("Refresh the content of this view");
		refreshAction.setImageDescriptor(Activator.getImageDescriptor("icons/refresh.gif"));
		manager.add(refreshAction);
		manager.update(true);

		// Fills the fields with the current target values before the monitored bindings are set
		// up.
		refreshWidgets();

		initMonitoredFeatures();

		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.syroto.tm.help.status");
	}

	/**
	 * Binds each text field to the target feature it shows. RAM, flash, area sizes and local port
	 * use WARNING severity, and the binaries-loaded feature is watched without a widget. Each
	 * binary section then adds its own bindings to the same set.
	 */
	private void initMonitoredFeatures() {
		monitoredFeatures = new MonitoredFeatures();
		monitoredFeatures.addFeature(new MonitoredFeature(wcpuTypeText,new EStructuralFeature[]{TargetmanagementPackage.Literals.TARGET__WCPU_TYPE}));
		
		monitoredFeatures.addFeature(new MonitoredFeature(serialNumberText,new EStructuralFeature[]{TargetmanagementPackage.Literals.TARGET__SERIAL_NUMBER}));
		monitoredFeatures.addFeature(new MonitoredFeature(imeiNumberText,new EStructuralFeature[]{TargetmanagementPackage.Literals.TARGET__IMEI}));

		// Same binding as above, with a WARNING severity.
		monitoredFeatures.addFeature(new MonitoredFeature(IStatus.WARNING,totalRAMText,new EStructuralFeature[]{TargetmanagementPackage.Literals.TARGET__TOTAL_RAM_SIZE}));
		monitoredFeatures.addFeature(new MonitoredFeature(IStatus.WARNING,totalFlashText,new EStructuralFeature[]{TargetmanagementPackage.Literals.TARGET__TOTAL_FLASH_SIZE}));
		monitoredFeatures.addFeature(new MonitoredFeature(IStatus.WARNING,oatMaxText,new EStructuralFeature[]{TargetmanagementPackage.Literals.TARGET__MAX_OAT_APP_FLASH_SIZE}));
		monitoredFeatures.addFeature(new MonitoredFeature(IStatus.WARNING,adMaxText,new EStructuralFeature[]{TargetmanagementPackage.Literals.TARGET__MAX_AD_FLASH_SIZE}));

		monitoredFeatures.addFeature(new MonitoredFeature(IStatus.WARNING,localPortText,new EStructuralFeature[]{TargetmanagementPackage.Literals.TARGET__LOCAL_PORT_ID}));

		monitoredFeatures.addFeature(new MonitoredFeature(new EStructuralFeature[]{TargetmanagementPackage.Literals.TARGET__BINARIES_LOADED}));

		for (BinaryTMSection s : binarySections.values()) {
			s.initMonitoredFeatures(monitoredFeatures);
		}
	}


	
	private void refreshWidgets() {
		// Does nothing while the page is unavailable or has no port.
		if (isAvailable() && getPort()!=null) {
			final Target target = getPort().getTarget();
			boolean targetConnected = target != null;
			
			// A time request needs a target, so the Refresh button follows target presence.
			timeButton.setEnabled(targetConnected);
			
			// With no target, every field is blanked, and the binary sections get null so they can
			// clear themselves. The early return skips the lookups that would dereference the null
			// target.
			if(!targetConnected) 
			{
				serialNumberText.setText("");
				wcpuTypeText.setText("");
				imeiNumberText.setText("");
				timeText.setText("");
				totalRAMText.setText("");
				totalFlashText.setText("");
				oatMaxText.setText("");
				adMaxText.setText("");
				localPortText.setText("");
				
				
				for (BinaryTMSection s : binarySections.values()) {
					s.update(null);
				}
				
				return;
				
			}			

			// The label helpers return null for unknown values (size or port 0), and safeSetText
			// turns that into an empty field.
			safeSetText(wcpuTypeText,getModuleLabel(target.getWCPUType()));
			safeSetText(serialNumberText,target.getSerialNumber());
			safeSetText(imeiNumberText,target.getIMEI());
			
			
			// Totals are shown in MB and area limits in KB, both by integer division. 2,097,152
			// becomes "2 MB", 1,500,000 becomes "1 MB", and an area below 1024 bytes shows "0 KB".
			safeSetText(totalRAMText,getSizeLabel(target.getTotalRamSize(),true));
			safeSetText(totalFlashText,getSizeLabel(target.getTotalFlashSize(),true));
			
			safeSetText(oatMaxText,getSizeLabel(target.getMaxOatAppFlashSize(),false));
			safeSetText(adMaxText,getSizeLabel(target.getMaxADFlashSize(),false));
			
			
			safeSetText(localPortText,getPortLabel(target.getLocalPortID()));
			
			binarySections.get(BIN_DWL).update(target.getBootloaderBinary());
			binarySections.get(BIN_FW).update(target.getFirmwareBinary());
			binarySections.get(BIN_OAT).update(target.getOpenatAppBinary());			
			
		}
		
	}
	
	
	/**
	 * Decodes the port id: 0 has no label, 3 is "USB", other ids below 10 are "UART n". For 10 and
	 * above, the last decimal digit is the DLC channel and the rest is decoded recursively as the
	 * carrying port: 21 gives "DLC 1 on UART 2" and 30 gives "DLC 0 on USB".
	 */
	private String getPortLabel(int localPortID) {
		if(localPortID == 0)
		{
			return null;
		}
		else
		if (localPortID < 10) {
				if (localPortID == 3) {
					return "USB";
				} else {
					return "UART " + localPortID;
				}
		}else {
				
				return "DLC " + (localPortID%10) + " on " + getPortLabel(localPortID/10);				
		}					
	}
		

	/**
	 * Returns null for 0 so that an unreported size leaves the field blank rather than showing "0
	 * MB".
	 */
	private String getSizeLabel(int size, boolean megabytes) {

		if(size == 0)
		{
			return null;
		}
		
		if (!megabytes) {
			return ""+(size/1024)+" KB";
		} 
		else
		{
			return ""+(size/(1024*1024))+" MB";
		}
	}

	/**
	 * Maps a raw WCPU type to its display label. When the label differs from the type (ignoring
	 * case), the raw type is appended, as in "Label (type)". A null type gives "", without calling
	 * the utility.
	 */
	private String getModuleLabel(String wcpuType)
	{
		if(wcpuType == null)
		{
			return "";
		}
		   String realLabel = WcpuBasebandCompatibilityUtils.getWCpuLabel(wcpuType);
		   if (!realLabel.equalsIgnoreCase(wcpuType)) {
		      realLabel = realLabel + " (" + wcpuType + ")";
		   }
		   return realLabel;
	}
	
	/**
	 * Public and static so other code can reuse the null-to-empty conversion; text must not be
	 * null.
	 */
	public static void safeSetText(Text text, String newValue) {
		text.setText(newValue == null ? "" : newValue);
	}

	/*---------------------------------------------------------
	 * Action 'Time'
	 *---------------------------------------------------------*/

	public void requestTime() {
		// The request goes out only on an OPENED port with the page available; otherwise the click
		// does nothing.
		if (PortState.OPENED.equals(getPort().getState()) && isAvailable()) 
		{
			// This marker doubles as the pending-request flag that the reply handler checks.
			timeText.setText(REQUESTING_LABEL);
			getPort().getTime(new IHLTimeCallback() {
				// The callback can arrive off the UI thread, so all widget access is posted
				// through asyncExec.
				public void timeReceived(final String time) 
				{
					// Execute the display callback in the UI thread!
					Display.getDefault().asyncExec(new Runnable() 
							{
								public void run() 
								{
									// Rechecking isAvailable covers the page going away before the
									// reply arrives. If Refresh is clicked twice before any reply,
									// the first reply replaces the marker and the later one is
									// dropped. A null time is shown as "Error".
									if (isAvailable() && REQUESTING_LABEL.equals(timeText.getText())) 
									{
										// Set the time only if our request hasn't been cancelled.
										timeText.setText(time==null?"Error":time);
									}
								}
							});

				}
			});
		}
	}

	/* ----------------------------------------------------------- */
	/* Port status event handlers. */

	public void statusChanged(ComputerPort port) {
		// The base class handles the change first, then the fields are reloaded from the port's
		// current target.
		super.statusChanged(port);
		refreshWidgets();
	}

	/**
	 * Null until createContents has run.
	 */
	public MonitoredFeatures getMonitoredFeatures() {
		return monitoredFeatures;
	}

	

}
