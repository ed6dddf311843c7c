/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg;

import org.eclipse.emf.ecore.EObject;

/**
 * The identity of an installed package.
 * 
 * @model
 */
public interface PackageIdentifier extends EObject {

	/**
	 * @return the display name of the package
	 */
	String getName();

	/**
	 * @return the version of the package
	 */
	String getVersion();

	/**
	 * @return the inner id of the package: the first segment of its help hrefs
	 */
	String getInnerId();
}
