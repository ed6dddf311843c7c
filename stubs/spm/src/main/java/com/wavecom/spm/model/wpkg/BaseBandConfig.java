/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg;

import com.wavecom.spm.core.pkg.PackedResource;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The part of a firmware package for one baseband type.
 * 
 * @model
 */
public interface BaseBandConfig extends EObject {

	/**
	 * @return the baseband type (the key {@link com.wavecom.spm.model.wpkg.util.WcpuBasebandCompatibilityUtils#getWCpuType(String)} gives)
	 */
	String getType();

	/**
	 * @return the debug (ELF) file of the firmware on this baseband
	 */
	PackedResource getDebugFile();

	/**
	 * @return the version of the bootloader shipped for this baseband
	 */
	String getBootLoaderVersion();

	/**
	 * @return the .dwl file of that bootloader
	 */
	PackedResource getBootLoaderPath();

	/**
	 * @return the remote-trace database of the firmware, or null when the package has none
	 */
	RemoteTracesDatabase getRemoteTracesDatabase();

	/**
	 * @return the RAM and ROM symbols of the firmware
	 */
	EList<MemorySymbol> getMemSymbols();
}
