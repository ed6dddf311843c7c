/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The part of a firmware package for one wireless CPU.
 * 
 * @model
 */
public interface WirelessCPUConfig extends EObject {

	/**
	 * @return the wireless CPU id, as the target reports it
	 */
	String getWcpuId();

	/**
	 * @return the readable name of the wireless CPU
	 */
	String getLabel();

	/**
	 * @return the type of the baseband of the wireless CPU
	 */
	String getBasebandType();

	/**
	 * @return the firmware .dwl files to download on that wireless CPU
	 */
	EList<WcpuUpdate> getUpdates();
}
