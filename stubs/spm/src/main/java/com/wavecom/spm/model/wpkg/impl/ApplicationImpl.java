/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.wavecom.spm.model.wpkg.Application;
import com.wavecom.spm.model.wpkg.ApplicationBinary;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Application</b></em>'.
 */
public class ApplicationImpl extends WPackageImpl implements Application {

	protected final EList<ApplicationBinary> binaries = new BasicEList<ApplicationBinary>();

	protected ApplicationImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return WpkgPackage.Literals.APPLICATION;
	}

	@Override
	public EList<ApplicationBinary> getBinaries() {
		return binaries;
	}
}
