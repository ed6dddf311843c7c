/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.wavecom.spm.core.pkg.PackedResource;
import com.wavecom.spm.model.wpkg.ApplicationBinary;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Application Binary</b></em>'.
 */
public class ApplicationBinaryImpl extends EObjectImpl implements ApplicationBinary {

	protected PackedResource dwlFile;

	protected String wcpuType;

	protected String firmwareVersion;

	protected int minRamSizeInBytes;

	protected ApplicationBinaryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return WpkgPackage.Literals.APPLICATION_BINARY;
	}

	@Override
	public PackedResource getDwlFile() {
		return dwlFile;
	}

	/**
	 * @param newDwlFile
	 *            the .dwl file to download
	 */
	public void setDwlFile(PackedResource newDwlFile) {
		dwlFile = newDwlFile;
	}

	@Override
	public String getWcpuType() {
		return wcpuType;
	}

	/**
	 * @param newWcpuType
	 *            the wireless CPU id the binary runs on
	 */
	public void setWcpuType(String newWcpuType) {
		wcpuType = newWcpuType;
	}

	@Override
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * @param newFirmwareVersion
	 *            the version of the firmware the binary needs, or null
	 */
	public void setFirmwareVersion(String newFirmwareVersion) {
		firmwareVersion = newFirmwareVersion;
	}

	@Override
	public int getMinRamSizeInBytes() {
		return minRamSizeInBytes;
	}

	/**
	 * @param newMinRamSizeInBytes
	 *            the RAM size (bytes) the binary needs at least
	 */
	public void setMinRamSizeInBytes(int newMinRamSizeInBytes) {
		minRamSizeInBytes = newMinRamSizeInBytes;
	}
}
