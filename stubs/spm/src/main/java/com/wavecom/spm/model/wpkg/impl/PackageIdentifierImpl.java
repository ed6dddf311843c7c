/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.wavecom.spm.model.wpkg.PackageIdentifier;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Package Identifier</b></em>'.
 */
public class PackageIdentifierImpl extends EObjectImpl implements PackageIdentifier {

	protected String name;

	protected String version;

	protected String innerId;

	protected PackageIdentifierImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return WpkgPackage.Literals.PACKAGE_IDENTIFIER;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @param newName
	 *            the display name of the package
	 */
	public void setName(String newName) {
		// This and the other setters send no notification, unlike EMF-generated setters.
		name = newName;
	}

	@Override
	public String getVersion() {
		return version;
	}

	/**
	 * @param newVersion
	 *            the version of the package
	 */
	public void setVersion(String newVersion) {
		version = newVersion;
	}

	@Override
	public String getInnerId() {
		return innerId;
	}

	/**
	 * @param newInnerId
	 *            the inner id of the package
	 */
	public void setInnerId(String newInnerId) {
		innerId = newInnerId;
	}
}
