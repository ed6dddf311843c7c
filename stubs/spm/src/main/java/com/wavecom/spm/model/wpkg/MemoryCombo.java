/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg;

import org.eclipse.emf.ecore.EObject;

/**
 * The memory sizes of a module variant.
 * 
 * @model
 */
public interface MemoryCombo extends EObject {

	/**
	 * @return the name of the combo: the last letter of the product type of the module
	 */
	String getName();

	/**
	 * @return the RAM size (bytes)
	 */
	int getRamSizeInBytes();

	/**
	 * @return the flash size (bytes)
	 */
	int getFlashSizeInBytes();
}
