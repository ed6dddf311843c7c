/*
 * Extends the embedded binary with the application's run state, name, company name and component
 * map, keeping the five inherited features and their thread-routed notifications. Name, company
 * name and components notify through the inherited notifySet. setStarted builds its own
 * notification whose isTouch is false, so adapters that drop touches still see a state reread with
 * the same value. The reflective methods handle these four IDs and pass every other ID to
 * EmbeddedBinaryImpl.
 */
package com.syroto.tm.model.targetmanagement.impl;

import com.syroto.tm.model.targetmanagement.OpenAtApplicationBinary;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;

import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * The Open AT application on a target.
 */
public class OpenAtApplicationBinaryImpl extends EmbeddedBinaryImpl implements OpenAtApplicationBinary {

	/**
	 * Primitive, so it has no null: false is both the default and the unset state.
	 */
	protected boolean started;

	protected String name;

	protected String companyName;

	/**
	 * Held as given, not copied; TargetImpl.setInfos hands over a fresh LinkedHashMap on each
	 * call.
	 */
	protected Map<String, String> components;

	protected OpenAtApplicationBinaryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return TargetmanagementPackage.eINSTANCE.getOpenAtApplicationBinary();
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Sets the run state as just read from the target; the change is told even when the state is the
	 * same (never a touch), since the Status page shows a state it asked for when the model tells it.
	 */
	public void setStarted(boolean newStarted) {
		boolean oldStarted = started;
		started = newStarted;
		if (eNotificationRequired()) {
			// Built here rather than through notifySet in order to override isTouch; with old and
			// new both false, or both true, a plain ENotificationImpl would count as a touch.
			eNotify(new ENotificationImpl(this, Notification.SET, TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__STARTED,
					oldStarted, started) {
				@Override
				public boolean isTouch() {
					return false;
				}
			});
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String newName) {
		String oldName = name;
		name = newName;
		notifySet(TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__NAME, oldName, name);
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String newCompanyName) {
		String oldCompanyName = companyName;
		companyName = newCompanyName;
		notifySet(TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__COMPANY_NAME, oldCompanyName, companyName);
	}

	public Map<String, String> getComponents() {
		return components;
	}

	public void setComponents(Map<String, String> newComponents) {
		Map<String, String> oldComponents = components;
		components = newComponents;
		notifySet(TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__COMPONENTS, oldComponents, components);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__STARTED:
			return isStarted();
		case TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__NAME:
			return getName();
		case TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__COMPANY_NAME:
			return getCompanyName();
		case TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__COMPONENTS:
			return getComponents();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__STARTED:
			// Unboxing means a null value throws NullPointerException, so eUnset resets through
			// setStarted(false) rather than through eSet with null.
			setStarted((Boolean) newValue);
			return;
		case TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__NAME:
			setName((String) newValue);
			return;
		case TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__COMPANY_NAME:
			setCompanyName((String) newValue);
			return;
		case TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__COMPONENTS:
			// Unchecked cast: only that the value is a Map is checked here, not its key and value
			// types.
			setComponents((Map<String, String>) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__STARTED:
			// Unsetting sends a non-touch notification even when started was already false.
			setStarted(false);
			return;
		case TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__NAME:
		case TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__COMPANY_NAME:
		case TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__COMPONENTS:
			eSet(featureID, null);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__STARTED:
			// True only while started, so false reads as unset.
			return started;
		case TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__NAME:
		case TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__COMPANY_NAME:
		case TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY__COMPONENTS:
			return eGet(featureID, false, false) != null;
		}
		return super.eIsSet(featureID);
	}
}
