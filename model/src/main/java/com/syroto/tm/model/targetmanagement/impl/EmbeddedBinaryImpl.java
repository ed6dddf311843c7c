/*
 * Holds the five features of a binary read from a target (version, size, build date, checksum,
 * start address) as an EMF object. Each setter stores the new value and passes the old and new
 * values to notifySet. notifySet builds a SET notification only when adapters listen and hands it
 * to eNotify, which delivers it through ModelThread.exec. So when a setter runs off the UI thread,
 * adapters may hear of the change after the setter has returned. The reflective eGet, eSet, eUnset
 * and eIsSet map these feature IDs to the accessors and give every other ID to EObjectImpl;
 * OpenAtApplicationBinaryImpl builds on all of them.
 */
package com.syroto.tm.model.targetmanagement.impl;

import com.syroto.tm.model.targetmanagement.EmbeddedBinary;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * A binary on a target; the model sets its features from what the target tells.
 */
public class EmbeddedBinaryImpl extends EObjectImpl implements EmbeddedBinary {

	protected String version;

	protected String size;

	protected String buildDate;

	/**
	 * Boxed, like startAddress, so null can stand for a value not set; eIsSet reports false for
	 * null.
	 */
	protected Integer checksum;

	protected Integer startAddress;

	protected EmbeddedBinaryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return TargetmanagementPackage.eINSTANCE.getEmbeddedBinary();
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String newVersion) {
		String oldVersion = version;
		version = newVersion;
		// There is no equality check, so setting the value already held still sends a SET
		// notification whose old and new values are equal.
		notifySet(TargetmanagementPackage.EMBEDDED_BINARY__VERSION, oldVersion, version);
	}

	public String getSize() {
		return size;
	}

	public void setSize(String newSize) {
		String oldSize = size;
		size = newSize;
		notifySet(TargetmanagementPackage.EMBEDDED_BINARY__SIZE, oldSize, size);
	}

	public String getBuildDate() {
		return buildDate;
	}

	public void setBuildDate(String newBuildDate) {
		String oldBuildDate = buildDate;
		buildDate = newBuildDate;
		notifySet(TargetmanagementPackage.EMBEDDED_BINARY__BUILD_DATE, oldBuildDate, buildDate);
	}

	public Integer getChecksum() {
		return checksum;
	}

	public void setChecksum(Integer newChecksum) {
		Integer oldChecksum = checksum;
		checksum = newChecksum;
		notifySet(TargetmanagementPackage.EMBEDDED_BINARY__CHECKSUM, oldChecksum, checksum);
	}

	public Integer getStartAddress() {
		return startAddress;
	}

	public void setStartAddress(Integer newStartAddress) {
		Integer oldStartAddress = startAddress;
		startAddress = newStartAddress;
		notifySet(TargetmanagementPackage.EMBEDDED_BINARY__START_ADDRESS, oldStartAddress, startAddress);
	}

	/**
	 * Sends a SET notification when adapters listen.
	 */
	protected void notifySet(int featureID, Object oldValue, Object newValue) {
		// Skips building the notification object when no adapter is attached or delivery is turned
		// off.
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, featureID, oldValue, newValue));
		}
	}

	@Override
	public void eNotify(final Notification notification) {
		// The setter has already assigned the field; only delivery to adapters may move to the UI
		// thread, where Display.asyncExec runs tasks in the order they were posted.
		ModelThread.exec(() -> super.eNotify(notification));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case TargetmanagementPackage.EMBEDDED_BINARY__VERSION:
			return getVersion();
		case TargetmanagementPackage.EMBEDDED_BINARY__SIZE:
			return getSize();
		case TargetmanagementPackage.EMBEDDED_BINARY__BUILD_DATE:
			return getBuildDate();
		case TargetmanagementPackage.EMBEDDED_BINARY__CHECKSUM:
			return getChecksum();
		case TargetmanagementPackage.EMBEDDED_BINARY__START_ADDRESS:
			return getStartAddress();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case TargetmanagementPackage.EMBEDDED_BINARY__VERSION:
			// The cast means a value of the wrong type throws ClassCastException before anything
			// changes.
			setVersion((String) newValue);
			return;
		case TargetmanagementPackage.EMBEDDED_BINARY__SIZE:
			setSize((String) newValue);
			return;
		case TargetmanagementPackage.EMBEDDED_BINARY__BUILD_DATE:
			setBuildDate((String) newValue);
			return;
		case TargetmanagementPackage.EMBEDDED_BINARY__CHECKSUM:
			setChecksum((Integer) newValue);
			return;
		case TargetmanagementPackage.EMBEDDED_BINARY__START_ADDRESS:
			setStartAddress((Integer) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case TargetmanagementPackage.EMBEDDED_BINARY__VERSION:
		case TargetmanagementPackage.EMBEDDED_BINARY__SIZE:
		case TargetmanagementPackage.EMBEDDED_BINARY__BUILD_DATE:
		case TargetmanagementPackage.EMBEDDED_BINARY__CHECKSUM:
		case TargetmanagementPackage.EMBEDDED_BINARY__START_ADDRESS:
			// Unsetting is setting to null, which still goes through the setter and sends a
			// notification.
			eSet(featureID, null);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case TargetmanagementPackage.EMBEDDED_BINARY__VERSION:
		case TargetmanagementPackage.EMBEDDED_BINARY__SIZE:
		case TargetmanagementPackage.EMBEDDED_BINARY__BUILD_DATE:
		case TargetmanagementPackage.EMBEDDED_BINARY__CHECKSUM:
		case TargetmanagementPackage.EMBEDDED_BINARY__START_ADDRESS:
			// With resolve false the value is read as held, so a feature counts as set exactly
			// when it is non-null.
			return eGet(featureID, false, false) != null;
		}
		return super.eIsSet(featureID);
	}
}
