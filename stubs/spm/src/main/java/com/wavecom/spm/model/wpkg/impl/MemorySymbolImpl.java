/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.wavecom.spm.model.wpkg.MemorySymbol;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Memory Symbol</b></em>'.
 */
public class MemorySymbolImpl extends EObjectImpl implements MemorySymbol {

	protected String name;

	protected int address;

	protected int size;

	protected boolean ram;

	protected boolean ascii;

	protected MemorySymbolImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return WpkgPackage.Literals.MEMORY_SYMBOL;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @param newName
	 *            the name of the symbol
	 */
	public void setName(String newName) {
		// This and the other setters send no notification, unlike EMF-generated setters.
		name = newName;
	}

	@Override
	public int getAddress() {
		return address;
	}

	/**
	 * @param newAddress
	 *            the address of the symbol
	 */
	public void setAddress(int newAddress) {
		address = newAddress;
	}

	@Override
	public int getSize() {
		return size;
	}

	/**
	 * @param newSize
	 *            the size of the symbol (bytes)
	 */
	public void setSize(int newSize) {
		size = newSize;
	}

	@Override
	public boolean isRam() {
		return ram;
	}

	/**
	 * @param newRam
	 *            true for a RAM symbol, false for a ROM one
	 */
	public void setRam(boolean newRam) {
		ram = newRam;
	}

	@Override
	public boolean isAscii() {
		return ascii;
	}

	/**
	 * @param newAscii
	 *            true when the symbol holds text
	 */
	public void setAscii(boolean newAscii) {
		ascii = newAscii;
	}

	@Override
	public String getId() {
		return Integer.toHexString(address).toUpperCase();
	}
}
