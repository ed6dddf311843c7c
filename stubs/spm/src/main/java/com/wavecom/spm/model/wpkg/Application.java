/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg;

import org.eclipse.emf.common.util.EList;

/**
 * An installed application package.
 * 
 * @model
 */
public interface Application extends WPackage {

	/**
	 * @return the binaries of the application, one per target configuration
	 */
	EList<ApplicationBinary> getBinaries();
}
