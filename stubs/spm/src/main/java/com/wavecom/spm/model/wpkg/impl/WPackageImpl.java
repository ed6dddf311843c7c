/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.wavecom.spm.model.wpkg.PackageIdentifier;
import com.wavecom.spm.model.wpkg.WPackage;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>WPackage</b></em>'.
 */
public abstract class WPackageImpl extends EObjectImpl implements WPackage {

	protected PackageIdentifier identifier;

	protected WPackageImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return WpkgPackage.Literals.WPACKAGE;
	}

	@Override
	public PackageIdentifier getIdentifier() {
		return identifier;
	}

	/**
	 * @param newIdentifier
	 *            the identity of the package
	 */
	public void setIdentifier(PackageIdentifier newIdentifier) {
		identifier = newIdentifier;
	}
}
