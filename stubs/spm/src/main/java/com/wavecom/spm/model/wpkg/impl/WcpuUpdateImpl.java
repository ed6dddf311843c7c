/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.wavecom.spm.core.pkg.PackedResource;
import com.wavecom.spm.model.wpkg.WcpuUpdate;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Wcpu Update</b></em>'.
 */
public class WcpuUpdateImpl extends EObjectImpl implements WcpuUpdate {

	protected String location = ""; //-NLS-1$

	protected PackedResource binary;

	protected WcpuUpdateImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return WpkgPackage.Literals.WCPU_UPDATE;
	}

	@Override
	public String getLocation() {
		return location;
	}

	/**
	 * @param newLocation
	 *            what tells this update from the others; "" when nothing does
	 */
	public void setLocation(String newLocation) {
		location = newLocation;
	}

	@Override
	public PackedResource getBinary() {
		return binary;
	}

	/**
	 * @param newBinary
	 *            the .dwl file
	 */
	public void setBinary(PackedResource newBinary) {
		binary = newBinary;
	}
}
