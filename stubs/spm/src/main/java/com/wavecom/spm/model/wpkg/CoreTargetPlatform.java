/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg;

import org.eclipse.emf.ecore.EObject;

/**
 * A target platform and the installed firmware package it runs: the supertype of the target of the
 * TM model.
 * 
 * @model abstract="true"
 */
public interface CoreTargetPlatform extends EObject {

	/**
	 * @return the installed firmware package matching the firmware the target runs, or null when
	 *         none matches (a non-containment reference: the firmware belongs to the installed
	 *         repository)
	 * @see #setUsedFirmware(Firmware)
	 * @see WpkgPackage#getCoreTargetPlatform_UsedFirmware()
	 * @model
	 */
	Firmware getUsedFirmware();

	/**
	 * Sets the value of the '{@link #getUsedFirmware <em>Used Firmware</em>}' reference.
	 * 
	 * @param value
	 *            the new value of the '<em>Used Firmware</em>' reference
	 */
	void setUsedFirmware(Firmware value);
}
