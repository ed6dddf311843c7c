/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg;

import org.eclipse.emf.ecore.EObject;

/**
 * A named area of the target's memory.
 * 
 * @model
 */
public interface MemorySymbol extends EObject {

	/**
	 * @return the name of the symbol
	 */
	String getName();

	/**
	 * @return the address of the symbol
	 */
	int getAddress();

	/**
	 * @return the size of the symbol (bytes)
	 */
	int getSize();

	/**
	 * @return true for a RAM symbol, false for a ROM one
	 */
	boolean isRam();

	/**
	 * @return true when the symbol holds text
	 */
	boolean isAscii();

	/**
	 * @return the address in upper-case hex digits, without prefix
	 */
	String getId();
}
