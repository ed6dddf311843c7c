/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.wavecom.spm.model.wpkg.WcpuUpdate;
import com.wavecom.spm.model.wpkg.WirelessCPUConfig;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Wireless CPU Config</b></em>'.
 */
public class WirelessCPUConfigImpl extends EObjectImpl implements WirelessCPUConfig {

	protected String wcpuId;

	protected String label;

	protected String basebandType;

	protected final EList<WcpuUpdate> updates = new BasicEList<WcpuUpdate>();

	protected WirelessCPUConfigImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return WpkgPackage.Literals.WIRELESS_CPU_CONFIG;
	}

	@Override
	public String getWcpuId() {
		return wcpuId;
	}

	/**
	 * @param newWcpuId
	 *            the wireless CPU id
	 */
	public void setWcpuId(String newWcpuId) {
		wcpuId = newWcpuId;
	}

	@Override
	public String getLabel() {
		return label;
	}

	/**
	 * @param newLabel
	 *            the readable name of the wireless CPU
	 */
	public void setLabel(String newLabel) {
		label = newLabel;
	}

	@Override
	public String getBasebandType() {
		return basebandType;
	}

	/**
	 * @param newBasebandType
	 *            the type of the baseband of the wireless CPU
	 */
	public void setBasebandType(String newBasebandType) {
		basebandType = newBasebandType;
	}

	@Override
	public EList<WcpuUpdate> getUpdates() {
		return updates;
	}
}
