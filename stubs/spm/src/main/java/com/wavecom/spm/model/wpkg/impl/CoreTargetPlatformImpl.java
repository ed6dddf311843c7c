/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.wavecom.spm.model.wpkg.CoreTargetPlatform;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Core Target Platform</b></em>': the superclass of
 * the target implementation of the TM model.
 */
public abstract class CoreTargetPlatformImpl extends EObjectImpl implements CoreTargetPlatform {

	/**
	 * The cached value of the '{@link #getUsedFirmware() <em>Used Firmware</em>}' reference.
	 */
	protected Firmware usedFirmware;

	protected CoreTargetPlatformImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return WpkgPackage.Literals.CORE_TARGET_PLATFORM;
	}

	@Override
	public Firmware getUsedFirmware() {
		return usedFirmware;
	}

	@Override
	public void setUsedFirmware(Firmware newUsedFirmware) {
		Firmware oldUsedFirmware = usedFirmware;
		usedFirmware = newUsedFirmware;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, WpkgPackage.CORE_TARGET_PLATFORM__USED_FIRMWARE,
					oldUsedFirmware, usedFirmware));
		}
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case WpkgPackage.CORE_TARGET_PLATFORM__USED_FIRMWARE:
			return getUsedFirmware();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case WpkgPackage.CORE_TARGET_PLATFORM__USED_FIRMWARE:
			setUsedFirmware((Firmware) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case WpkgPackage.CORE_TARGET_PLATFORM__USED_FIRMWARE:
			setUsedFirmware((Firmware) null);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case WpkgPackage.CORE_TARGET_PLATFORM__USED_FIRMWARE:
			return usedFirmware != null;
		}
		return super.eIsSet(featureID);
	}
}
