/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The installed packages.
 * 
 * @model
 */
public interface InstalledRepository extends EObject {

	/**
	 * @return the installed firmware packages
	 */
	EList<Firmware> getFirmwares();

	/**
	 * @return the installed application packages
	 */
	EList<Application> getApplications();
}
