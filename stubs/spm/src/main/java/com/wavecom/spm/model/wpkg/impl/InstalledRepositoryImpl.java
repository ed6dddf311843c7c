/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.wavecom.spm.model.wpkg.Application;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.InstalledRepository;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Installed Repository</b></em>'.
 */
public class InstalledRepositoryImpl extends EObjectImpl implements InstalledRepository {

	protected final EList<Firmware> firmwares = new BasicEList<Firmware>();

	protected final EList<Application> applications = new BasicEList<Application>();

	protected InstalledRepositoryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return WpkgPackage.Literals.INSTALLED_REPOSITORY;
	}

	@Override
	public EList<Firmware> getFirmwares() {
		return firmwares;
	}

	@Override
	public EList<Application> getApplications() {
		return applications;
	}
}
