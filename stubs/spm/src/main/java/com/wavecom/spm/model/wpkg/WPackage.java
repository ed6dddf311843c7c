/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg;

import org.eclipse.emf.ecore.EObject;

/**
 * An installed package: a firmware or an application.
 * 
 * @model abstract="true"
 */
public interface WPackage extends EObject {

	/**
	 * @return the name, version and inner id of the package
	 */
	PackageIdentifier getIdentifier();
}
