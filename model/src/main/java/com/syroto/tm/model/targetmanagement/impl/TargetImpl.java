/*
 * Holds a target detected on a port as an EMF object built on CoreTargetPlatformImpl. It keeps
 * identity and size values, three contained binaries (bootloader, firmware, Open AT application),
 * trace labels and levels, and trace and symbol files. setInfos fills it, updating binaries in
 * place so existing instances and their adapters stay, and sets binariesLoaded last; by the time
 * that notification reaches adapters, all the other values are already stored. The heap, task and
 * backtrace operations find their service through the containing ComputerPortImpl and pass it the
 * stored files, trace maps and used firmware. Binary references go through setBinary and
 * basicSetBinary so containment stays consistent both ways, and every notification is delivered
 * through ModelThread.exec.
 */
package com.syroto.tm.model.targetmanagement.impl;

import com.syroto.tm.hlservices.backtraces.IBacktraceBean;
import com.syroto.tm.hlservices.backtraces.IHLBacktraceService;
import com.syroto.tm.hlservices.backtraces.IHLBacktracesCallback;
import com.syroto.tm.hlservices.heapstatus.IHLHeapStatusCallback;
import com.syroto.tm.hlservices.heapstatus.IHLHeapStatusService;
import com.syroto.tm.hlservices.target.AppBinarySoftwareInfosBean;
import com.syroto.tm.hlservices.target.BinarySoftwareInfosBean;
import com.syroto.tm.hlservices.target.SoftwareInfosBean;
import com.syroto.tm.hlservices.taskstatus.IHLTaskStatusCallback;
import com.syroto.tm.hlservices.taskstatus.IHLTaskStatusService;
import com.syroto.tm.model.Activator;
import com.syroto.tm.model.targetmanagement.EmbeddedBinary;
import com.syroto.tm.model.targetmanagement.OpenAtApplicationBinary;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.model.targetmanagement.TargetmanagementFactory;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.RemoteTracesDatabase;
import com.wavecom.spm.model.wpkg.impl.CoreTargetPlatformImpl;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * The target detected on a port, contained by the port. The model sets its features from what the
 * target tells; its operations go to the services of the port.
 */
public class TargetImpl extends CoreTargetPlatformImpl implements Target {

	/**
	 * Null when the type is unknown: setInfos turns an empty string into null.
	 */
	protected String wcpuType;

	protected String serialNumber;

	protected String imei;

	/**
	 * Like the other int sizes and the port ID, zero is the default and counts as unset in eIsSet
	 * and eUnset.
	 */
	protected int totalRamSize;

	protected int totalFlashSize;

	protected int maxOatAppFlashSize;

	protected int maxADFlashSize;

	protected int localPortID;

	/**
	 * setInfos sets it true after every other value; eUnset sets it back to false.
	 */
	protected boolean binariesLoaded;

	/**
	 * Contained: a binary set here takes this target as its container, through setBinary.
	 */
	protected EmbeddedBinary bootloaderBinary;

	protected EmbeddedBinary firmwareBinary;

	protected OpenAtApplicationBinary openatAppBinary;

	/**
	 * Maps a flow ID to its label; getTraceLabel falls back to the number when a label is missing.
	 */
	protected Map<Integer, String> traceLabels;

	/**
	 * Passed as is to the heap and task status services.
	 */
	protected Map<Integer, List<Boolean>> traceLevels;

	protected RemoteTracesDatabase csvFile;

	protected File symbolsFile;

	protected File axfFile;

	protected TargetImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return TargetmanagementPackage.eINSTANCE.getTarget();
	}

	public String getWCPUType() {
		return wcpuType;
	}

	public void setWCPUType(String newWCPUType) {
		String old = wcpuType;
		wcpuType = newWCPUType;
		notifySet(TargetmanagementPackage.TARGET__WCPU_TYPE, old, wcpuType);
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String newSerialNumber) {
		String old = serialNumber;
		serialNumber = newSerialNumber;
		notifySet(TargetmanagementPackage.TARGET__SERIAL_NUMBER, old, serialNumber);
	}

	public String getIMEI() {
		return imei;
	}

	public void setIMEI(String newIMEI) {
		String old = imei;
		imei = newIMEI;
		notifySet(TargetmanagementPackage.TARGET__IMEI, old, imei);
	}

	public int getTotalRamSize() {
		return totalRamSize;
	}

	public void setTotalRamSize(int newTotalRamSize) {
		int old = totalRamSize;
		totalRamSize = newTotalRamSize;
		notifySet(TargetmanagementPackage.TARGET__TOTAL_RAM_SIZE, old, totalRamSize);
	}

	public int getTotalFlashSize() {
		return totalFlashSize;
	}

	public void setTotalFlashSize(int newTotalFlashSize) {
		int old = totalFlashSize;
		totalFlashSize = newTotalFlashSize;
		notifySet(TargetmanagementPackage.TARGET__TOTAL_FLASH_SIZE, old, totalFlashSize);
	}

	public int getMaxOatAppFlashSize() {
		return maxOatAppFlashSize;
	}

	public void setMaxOatAppFlashSize(int newMaxOatAppFlashSize) {
		int old = maxOatAppFlashSize;
		maxOatAppFlashSize = newMaxOatAppFlashSize;
		notifySet(TargetmanagementPackage.TARGET__MAX_OAT_APP_FLASH_SIZE, old, maxOatAppFlashSize);
	}

	public int getMaxADFlashSize() {
		return maxADFlashSize;
	}

	public void setMaxADFlashSize(int newMaxADFlashSize) {
		int old = maxADFlashSize;
		maxADFlashSize = newMaxADFlashSize;
		notifySet(TargetmanagementPackage.TARGET__MAX_AD_FLASH_SIZE, old, maxADFlashSize);
	}

	public int getLocalPortID() {
		return localPortID;
	}

	public void setLocalPortID(int newLocalPortID) {
		int old = localPortID;
		localPortID = newLocalPortID;
		notifySet(TargetmanagementPackage.TARGET__LOCAL_PORT_ID, old, localPortID);
	}

	public boolean isBinariesLoaded() {
		return binariesLoaded;
	}

	public void setBinariesLoaded(boolean newBinariesLoaded) {
		boolean old = binariesLoaded;
		binariesLoaded = newBinariesLoaded;
		notifySet(TargetmanagementPackage.TARGET__BINARIES_LOADED, old, binariesLoaded);
	}

	public EmbeddedBinary getBootloaderBinary() {
		return bootloaderBinary;
	}

	public void setBootloaderBinary(EmbeddedBinary newBootloaderBinary) {
		// Goes through setBinary rather than assigning the field, so the old binary's container is
		// cleared and the new one's is set.
		setBinary(TargetmanagementPackage.TARGET__BOOTLOADER_BINARY, newBootloaderBinary);
	}

	public EmbeddedBinary getFirmwareBinary() {
		return firmwareBinary;
	}

	public void setFirmwareBinary(EmbeddedBinary newFirmwareBinary) {
		setBinary(TargetmanagementPackage.TARGET__FIRMWARE_BINARY, newFirmwareBinary);
	}

	public OpenAtApplicationBinary getOpenatAppBinary() {
		return openatAppBinary;
	}

	public void setOpenatAppBinary(OpenAtApplicationBinary newOpenatAppBinary) {
		setBinary(TargetmanagementPackage.TARGET__OPENAT_APP_BINARY, newOpenatAppBinary);
	}

	public Map<Integer, String> getTraceLabels() {
		return traceLabels;
	}

	public void setTraceLabels(Map<Integer, String> newTraceLabels) {
		Map<Integer, String> old = traceLabels;
		traceLabels = newTraceLabels;
		notifySet(TargetmanagementPackage.TARGET__TRACE_LABELS, old, traceLabels);
	}

	public String getTraceLabel(int flowId) {
		Map<Integer, String> labels = traceLabels;
		// Reads the field once, so the null check and the lookup use the same map even if
		// setTraceLabels runs in between. Example: flow 12, with no map or no entry for 12, gives
		// "12".
		String label = labels == null ? null : labels.get(flowId);
		return label == null ? String.valueOf(flowId) : label;
	}

	public Map<Integer, List<Boolean>> getTraceLevels() {
		return traceLevels;
	}

	public void setTraceLevels(Map<Integer, List<Boolean>> newTraceLevels) {
		Map<Integer, List<Boolean>> old = traceLevels;
		traceLevels = newTraceLevels;
		notifySet(TargetmanagementPackage.TARGET__TRACE_LEVELS, old, traceLevels);
	}

	public RemoteTracesDatabase getCsvFile() {
		return csvFile;
	}

	public void setCsvFile(RemoteTracesDatabase newCsvFile) {
		RemoteTracesDatabase old = csvFile;
		csvFile = newCsvFile;
		notifySet(TargetmanagementPackage.TARGET__CSV_FILE, old, csvFile);
	}

	public File getSymbolsFile() {
		return symbolsFile;
	}

	public void setSymbolsFile(File newSymbolsFile) {
		File old = symbolsFile;
		symbolsFile = newSymbolsFile;
		notifySet(TargetmanagementPackage.TARGET__SYMBOLS_FILE, old, symbolsFile);
	}

	public File getAxfFile() {
		return axfFile;
	}

	public void setAxfFile(File newAxfFile) {
		File old = axfFile;
		axfFile = newAxfFile;
		notifySet(TargetmanagementPackage.TARGET__AXF_FILE, old, axfFile);
	}

	public void getHeapStatus(IHLHeapStatusCallback callback) {
		IHLHeapStatusService service = service(IHLHeapStatusService.class);
		// With no containing port or no service of this type the callback is never called, unlike
		// getBacktraces, which answers with an empty list.
		if (service != null) {
			service.getHeapStatus(callback, getSymbolsFile(), getTraceLevels(), getTraceLabels(), getUsedFirmware());
		}
	}

	public void getTaskStatus(IHLTaskStatusCallback callback) {
		IHLTaskStatusService service = service(IHLTaskStatusService.class);
		if (service != null) {
			service.getTaskStatus(callback, getSymbolsFile(), getTraceLevels(), getTraceLabels(), getUsedFirmware());
		}
	}

	public void getBacktraces(IHLBacktracesCallback callback, IProgressMonitor monitor) {
		IHLBacktraceService service = service(IHLBacktraceService.class);
		if (service != null) {
			try {
				// Returns on success, so the empty-list answer below comes only when the service
				// is missing or throws a RuntimeException, which is logged.
				service.getBacktraces(callback, getAxfFile(), getUsedFirmware(), getWCPUType(), monitor);
				return;
			} catch (RuntimeException e) {
				Activator.log(e);
			}
		}
		callback.backtracesReceived(Collections.<IBacktraceBean> emptyList());
	}

	/**
	 * @return the service of the port holding this target, or null
	 */
	private <S> S service(Class<S> type) {
		// Null when the target is not held by a ComputerPortImpl, such as after it has left its
		// port.
		return eContainer() instanceof ComputerPortImpl ? ((ComputerPortImpl) eContainer()).service(type) : null;
	}

	/**
	 * Sets what the target's information service read: sizes, ports, binaries (kept as instances,
	 * their features updated), the used firmware; then binariesLoaded.
	 * 
	 * @param bean
	 *            the target's software information
	 * @param newWCPUType
	 *            the WCPU type ("" when unknown)
	 * @param firmware
	 *            the installed firmware package matching the target's firmware, or null
	 */
	void setInfos(SoftwareInfosBean bean, String newWCPUType, Firmware firmware) {
		// Both null and "" become null, so an empty type stores null and notifies that change.
		setWCPUType(newWCPUType == null || newWCPUType.length() == 0 ? null : newWCPUType);
		setTotalRamSize(bean.getTotalRAMSize());
		setTotalFlashSize(bean.getTotalFlashSize());
		setMaxOatAppFlashSize(bean.getMaxOatAppFlashSize());
		setMaxADFlashSize(bean.getMaxADFlashSize());
		setLocalPortID(bean.getLocalPortID());
		// binary() returns the binary already held, updated, so setBinary sees the same instance
		// and sends nothing for the reference; only the first call creates and attaches a new
		// binary.
		setBootloaderBinary(binary(getBootloaderBinary(), bean.getBootloaderInfoBean()));
		setFirmwareBinary(binary(getFirmwareBinary(), bean.getFirmwareInfoBean()));
		AppBinarySoftwareInfosBean app = bean.getAppInfoBean();
		// No application on the target: the held one, if any, leaves the target.
		if (app == null) {
			setOpenatAppBinary(null);
		} else {
			// binary() creates an Open AT application binary for an application bean; a held one
			// is returned as it is and must be an OpenAtApplicationBinaryImpl for this cast.
			OpenAtApplicationBinaryImpl binary = (OpenAtApplicationBinaryImpl) binary(getOpenatAppBinary(), app);
			binary.setName(app.getName());
			binary.setCompanyName(app.getCompanyName());
			// A copy, so later changes to the bean's map do not show in the model; the bean's
			// components must not be null.
			binary.setComponents(new LinkedHashMap<String, String>(app.getComponents()));
			// setStarted always sends a non-touch notification, so the run state is reported on
			// every read even when unchanged.
			binary.setStarted(bean.isAppStarted());
			setOpenatAppBinary(binary);
		}
		// Set before binariesLoaded so it is in place when that flag turns true.
		setUsedFirmware(firmware);
		// The last step: adapters waiting on this flag find sizes, binaries and firmware already
		// stored.
		setBinariesLoaded(true);
	}

	/**
	 * @return the binary given (a new one if null: an Open AT application one for an application
	 *         bean), its features set from the bean
	 */
	private static EmbeddedBinary binary(EmbeddedBinary binary, BinarySoftwareInfosBean bean) {
		EmbeddedBinaryImpl result = (EmbeddedBinaryImpl) binary;
		if (result == null) {
			// Only when nothing is held yet; the bean picks the type, so an application bean gets
			// an Open AT application binary.
			result = (EmbeddedBinaryImpl) (bean instanceof AppBinarySoftwareInfosBean
					? TargetmanagementFactory.eINSTANCE.createOpenAtApplicationBinary()
					: TargetmanagementFactory.eINSTANCE.createEmbeddedBinary());
		}
		// Each setter notifies even for an unchanged value, so every read of the target reaches
		// the binary's adapters.
		result.setVersion(bean.getVersion());
		result.setSize(bean.getSize());
		result.setBuildDate(bean.getBuildDate());
		result.setChecksum(bean.getChecksum());
		result.setStartAddress(bean.getStartAddress());
		return result;
	}

	/**
	 * Sets a containment reference to a binary as EMF does: the old binary leaves, the new one
	 * enters, one SET notification.
	 */
	private void setBinary(int featureID, EmbeddedBinary newBinary) {
		// Reads the current binary through eGet, so one method serves all three features.
		EmbeddedBinary old = (EmbeddedBinary) eGet(featureID, false, false);
		if (newBinary == old) {
			// Same instance (including both null): nothing changes and nothing is sent.
			return;
		}
		NotificationChain msgs = null;
		if (old != null) {
			// The old binary drops this target as its container; the field itself is cleared later
			// by basicSetBinary.
			msgs = ((InternalEObject) old).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - featureID, null, msgs);
		}
		if (newBinary != null) {
			// The new binary takes this target as its container, leaving any earlier container
			// first.
			msgs = ((InternalEObject) newBinary).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - featureID, null, msgs);
		}
		// Stores the field and appends the SET notification; the chain is dispatched once, at the
		// end.
		msgs = basicSetBinary(featureID, newBinary, msgs);
		if (msgs != null) {
			msgs.dispatch();
		}
	}

	private NotificationChain basicSetBinary(int featureID, EmbeddedBinary newBinary, NotificationChain msgs) {
		// Read before the switch assigns the field, so the notification carries the replaced
		// binary.
		EmbeddedBinary old = (EmbeddedBinary) eGet(featureID, false, false);
		switch (featureID) {
		case TargetmanagementPackage.TARGET__BOOTLOADER_BINARY:
			bootloaderBinary = newBinary;
			break;
		case TargetmanagementPackage.TARGET__FIRMWARE_BINARY:
			firmwareBinary = newBinary;
			break;
		// Any other ID lands here; callers pass only the three binary IDs, and the cast requires
		// an OpenAtApplicationBinary.
		default:
			openatAppBinary = (OpenAtApplicationBinary) newBinary;
		}
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, featureID, old, newBinary);
			if (msgs == null) {
				msgs = notification;
			} else {
				msgs.add(notification);
			}
		}
		return msgs;
	}

	/**
	 * Sends a SET notification when adapters listen.
	 */
	private void notifySet(int featureID, Object oldValue, Object newValue) {
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, featureID, oldValue, newValue));
		}
	}

	@Override
	public void eNotify(final Notification notification) {
		ModelThread.exec(() -> super.eNotify(notification));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case TargetmanagementPackage.TARGET__BOOTLOADER_BINARY:
		case TargetmanagementPackage.TARGET__FIRMWARE_BINARY:
		case TargetmanagementPackage.TARGET__OPENAT_APP_BINARY:
			// A binary leaving this target for another container clears the field without calling
			// back to it.
			return basicSetBinary(featureID, null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case TargetmanagementPackage.TARGET__WCPU_TYPE:
			return getWCPUType();
		case TargetmanagementPackage.TARGET__SERIAL_NUMBER:
			return getSerialNumber();
		case TargetmanagementPackage.TARGET__IMEI:
			return getIMEI();
		case TargetmanagementPackage.TARGET__TOTAL_RAM_SIZE:
			return getTotalRamSize();
		case TargetmanagementPackage.TARGET__TOTAL_FLASH_SIZE:
			return getTotalFlashSize();
		case TargetmanagementPackage.TARGET__MAX_OAT_APP_FLASH_SIZE:
			return getMaxOatAppFlashSize();
		case TargetmanagementPackage.TARGET__MAX_AD_FLASH_SIZE:
			return getMaxADFlashSize();
		case TargetmanagementPackage.TARGET__LOCAL_PORT_ID:
			return getLocalPortID();
		case TargetmanagementPackage.TARGET__BINARIES_LOADED:
			return isBinariesLoaded();
		case TargetmanagementPackage.TARGET__BOOTLOADER_BINARY:
			return getBootloaderBinary();
		case TargetmanagementPackage.TARGET__FIRMWARE_BINARY:
			return getFirmwareBinary();
		case TargetmanagementPackage.TARGET__OPENAT_APP_BINARY:
			return getOpenatAppBinary();
		case TargetmanagementPackage.TARGET__TRACE_LABELS:
			return getTraceLabels();
		case TargetmanagementPackage.TARGET__TRACE_LEVELS:
			return getTraceLevels();
		case TargetmanagementPackage.TARGET__CSV_FILE:
			return getCsvFile();
		case TargetmanagementPackage.TARGET__SYMBOLS_FILE:
			return getSymbolsFile();
		case TargetmanagementPackage.TARGET__AXF_FILE:
			return getAxfFile();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case TargetmanagementPackage.TARGET__WCPU_TYPE:
			setWCPUType((String) newValue);
			return;
		case TargetmanagementPackage.TARGET__SERIAL_NUMBER:
			setSerialNumber((String) newValue);
			return;
		case TargetmanagementPackage.TARGET__IMEI:
			setIMEI((String) newValue);
			return;
		case TargetmanagementPackage.TARGET__TOTAL_RAM_SIZE:
			setTotalRamSize((Integer) newValue);
			return;
		case TargetmanagementPackage.TARGET__TOTAL_FLASH_SIZE:
			setTotalFlashSize((Integer) newValue);
			return;
		case TargetmanagementPackage.TARGET__MAX_OAT_APP_FLASH_SIZE:
			setMaxOatAppFlashSize((Integer) newValue);
			return;
		case TargetmanagementPackage.TARGET__MAX_AD_FLASH_SIZE:
			setMaxADFlashSize((Integer) newValue);
			return;
		case TargetmanagementPackage.TARGET__LOCAL_PORT_ID:
			setLocalPortID((Integer) newValue);
			return;
		case TargetmanagementPackage.TARGET__BINARIES_LOADED:
			setBinariesLoaded((Boolean) newValue);
			return;
		case TargetmanagementPackage.TARGET__BOOTLOADER_BINARY:
		case TargetmanagementPackage.TARGET__FIRMWARE_BINARY:
		case TargetmanagementPackage.TARGET__OPENAT_APP_BINARY:
			setBinary(featureID, (EmbeddedBinary) newValue);
			return;
		case TargetmanagementPackage.TARGET__TRACE_LABELS:
			setTraceLabels((Map<Integer, String>) newValue);
			return;
		case TargetmanagementPackage.TARGET__TRACE_LEVELS:
			setTraceLevels((Map<Integer, List<Boolean>>) newValue);
			return;
		case TargetmanagementPackage.TARGET__CSV_FILE:
			setCsvFile((RemoteTracesDatabase) newValue);
			return;
		case TargetmanagementPackage.TARGET__SYMBOLS_FILE:
			setSymbolsFile((File) newValue);
			return;
		case TargetmanagementPackage.TARGET__AXF_FILE:
			setAxfFile((File) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case TargetmanagementPackage.TARGET__TOTAL_RAM_SIZE:
		case TargetmanagementPackage.TARGET__TOTAL_FLASH_SIZE:
		case TargetmanagementPackage.TARGET__MAX_OAT_APP_FLASH_SIZE:
		case TargetmanagementPackage.TARGET__MAX_AD_FLASH_SIZE:
		case TargetmanagementPackage.TARGET__LOCAL_PORT_ID:
			// Boxed to Integer and passed back through the setter, so unsetting notifies like any
			// set.
			eSet(featureID, 0);
			return;
		case TargetmanagementPackage.TARGET__BINARIES_LOADED:
			setBinariesLoaded(false);
			return;
		}
		// A remaining ID at or above TARGET__WCPU_TYPE is reset through eSet with null; lower IDs
		// go to CoreTargetPlatformImpl.
		if (featureID >= TargetmanagementPackage.TARGET__WCPU_TYPE) {
			eSet(featureID, null);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case TargetmanagementPackage.TARGET__TOTAL_RAM_SIZE:
		case TargetmanagementPackage.TARGET__TOTAL_FLASH_SIZE:
		case TargetmanagementPackage.TARGET__MAX_OAT_APP_FLASH_SIZE:
		case TargetmanagementPackage.TARGET__MAX_AD_FLASH_SIZE:
		case TargetmanagementPackage.TARGET__LOCAL_PORT_ID:
			// Zero counts as unset: a totalRamSize of 0 gives false and 512 gives true.
			return ((Integer) eGet(featureID, false, false)) != 0;
		case TargetmanagementPackage.TARGET__BINARIES_LOADED:
			return binariesLoaded;
		}
		if (featureID >= TargetmanagementPackage.TARGET__WCPU_TYPE) {
			// The other features from TARGET__WCPU_TYPE up count as set when non-null.
			return eGet(featureID, false, false) != null;
		}
		return super.eIsSet(featureID);
	}
}
