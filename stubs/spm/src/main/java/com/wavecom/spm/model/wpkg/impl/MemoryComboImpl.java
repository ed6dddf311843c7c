/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.wavecom.spm.model.wpkg.MemoryCombo;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Memory Combo</b></em>'.
 */
public class MemoryComboImpl extends EObjectImpl implements MemoryCombo {

	protected String name;

	protected int ramSizeInBytes;

	protected int flashSizeInBytes;

	protected MemoryComboImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return WpkgPackage.Literals.MEMORY_COMBO;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @param newName
	 *            the name of the combo
	 */
	public void setName(String newName) {
		// This and the other setters send no notification, unlike EMF-generated setters.
		name = newName;
	}

	@Override
	public int getRamSizeInBytes() {
		return ramSizeInBytes;
	}

	/**
	 * @param newRamSizeInBytes
	 *            the RAM size (bytes)
	 */
	public void setRamSizeInBytes(int newRamSizeInBytes) {
		ramSizeInBytes = newRamSizeInBytes;
	}

	@Override
	public int getFlashSizeInBytes() {
		return flashSizeInBytes;
	}

	/**
	 * @param newFlashSizeInBytes
	 *            the flash size (bytes)
	 */
	public void setFlashSizeInBytes(int newFlashSizeInBytes) {
		flashSizeInBytes = newFlashSizeInBytes;
	}
}
