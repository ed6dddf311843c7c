/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg;

import com.wavecom.spm.core.pkg.PackedResource;

import org.eclipse.emf.ecore.EObject;

/**
 * A binary of an application, for one wireless CPU, firmware and RAM size.
 * 
 * @model
 */
public interface ApplicationBinary extends EObject {

	/**
	 * @return the .dwl file to download
	 */
	PackedResource getDwlFile();

	/**
	 * @return the wireless CPU id the binary runs on
	 */
	String getWcpuType();

	/**
	 * @return the version of the firmware the binary needs, or null when any firmware fits
	 */
	String getFirmwareVersion();

	/**
	 * @return the RAM size (bytes) the binary needs at least
	 */
	int getMinRamSizeInBytes();
}
