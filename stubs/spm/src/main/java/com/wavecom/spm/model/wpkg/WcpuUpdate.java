/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg;

import com.wavecom.spm.core.pkg.PackedResource;

import org.eclipse.emf.ecore.EObject;

/**
 * A firmware .dwl file for a wireless CPU.
 * 
 * @model
 */
public interface WcpuUpdate extends EObject {

	/**
	 * @return what tells this update from the others of the same wireless CPU; "" when nothing
	 *         does
	 */
	String getLocation();

	/**
	 * @return the .dwl file
	 */
	PackedResource getBinary();
}
