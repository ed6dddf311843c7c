/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.wavecom.spm.core.pkg.HtmlHelpBook;
import com.wavecom.spm.model.wpkg.BaseBandConfig;
import com.wavecom.spm.model.wpkg.DebugTraceStatus;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.MemoryCombo;
import com.wavecom.spm.model.wpkg.WirelessCPUConfig;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Firmware</b></em>'.
 */
public class FirmwareImpl extends WPackageImpl implements Firmware {

	protected int checksum;

	protected String pluginPathOffset;

	protected final EList<DebugTraceStatus> debugTraceStatus = new BasicEList<DebugTraceStatus>();

	protected final EList<WirelessCPUConfig> wirelessCPUConfigs = new BasicEList<WirelessCPUConfig>();

	protected final EList<BaseBandConfig> baseBandConfigs = new BasicEList<BaseBandConfig>();

	protected final EList<MemoryCombo> memoryCombos = new BasicEList<MemoryCombo>();

	protected final EList<String> appFlows = new BasicEList<String>();

	protected final EList<HtmlHelpBook> htmlDocs = new BasicEList<HtmlHelpBook>();

	protected final Map<String, String> exceptionLabels = new HashMap<String, String>();

	protected FirmwareImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return WpkgPackage.Literals.FIRMWARE;
	}

	@Override
	public int getChecksum() {
		return checksum;
	}

	/**
	 * @param newChecksum
	 *            the checksum of the firmware (signed 32 bits)
	 */
	public void setChecksum(int newChecksum) {
		// Unlike an EMF-generated setter, this and the other setters here send no notification to
		// adapters.
		checksum = newChecksum;
	}

	@Override
	public String getPluginPathOffset() {
		return pluginPathOffset;
	}

	/**
	 * @param newPluginPathOffset
	 *            the second segment of the help hrefs of the package
	 */
	public void setPluginPathOffset(String newPluginPathOffset) {
		pluginPathOffset = newPluginPathOffset;
	}

	@Override
	public EList<DebugTraceStatus> getDebugTraceStatus() {
		return debugTraceStatus;
	}

	@Override
	public EList<WirelessCPUConfig> getWirelessCPUConfigs() {
		return wirelessCPUConfigs;
	}

	@Override
	public EList<BaseBandConfig> getBaseBandConfigs() {
		return baseBandConfigs;
	}

	@Override
	public EList<MemoryCombo> getMemoryCombos() {
		return memoryCombos;
	}

	@Override
	public EList<String> getAppFlows() {
		return appFlows;
	}

	@Override
	public EList<HtmlHelpBook> getHtmlDocs() {
		return htmlDocs;
	}

	/**
	 * @return the readable exception texts, by backtrace label
	 */
	public Map<String, String> getExceptionLabels() {
		return exceptionLabels;
	}

	@Override
	public WirelessCPUConfig getWCPUConfig(String wcpuId) {
		for (WirelessCPUConfig config : wirelessCPUConfigs) {
			if (config.getWcpuId().equalsIgnoreCase(wcpuId)) {
				return config;
			}
		}
		return null;
	}

	@Override
	public String getExceptionLabelById(String id) {
		String label = exceptionLabels.get(id);
		return label == null ? id : label;
	}
}
