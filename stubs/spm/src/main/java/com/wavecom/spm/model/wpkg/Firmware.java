/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg;

import com.wavecom.spm.core.pkg.HtmlHelpBook;

import org.eclipse.emf.common.util.EList;

/**
 * An installed firmware package.
 * 
 * @model
 */
public interface Firmware extends WPackage {

	/**
	 * @return the checksum of the firmware, as the target reports it (signed 32 bits)
	 */
	int getChecksum();

	/**
	 * @return the trace flows and levels to enable before a heap or tasks status dump
	 */
	EList<DebugTraceStatus> getDebugTraceStatus();

	/**
	 * @return the configurations of the wireless CPUs the firmware runs on
	 */
	EList<WirelessCPUConfig> getWirelessCPUConfigs();

	/**
	 * @return the configurations of the basebands of those wireless CPUs
	 */
	EList<BaseBandConfig> getBaseBandConfigs();

	/**
	 * @return the memory combos (module variants) the firmware knows
	 */
	EList<MemoryCombo> getMemoryCombos();

	/**
	 * @return the names of the application trace flows
	 */
	EList<String> getAppFlows();

	/**
	 * @return the help books of the package
	 */
	EList<HtmlHelpBook> getHtmlDocs();

	/**
	 * @return the second segment of the help hrefs of the package (after the inner id)
	 */
	String getPluginPathOffset();

	/**
	 * @param wcpuId
	 *            a wireless CPU id, in any case
	 * @return the configuration for that wireless CPU, or null when the firmware does not run on it
	 */
	WirelessCPUConfig getWCPUConfig(String wcpuId);

	/**
	 * @param id
	 *            a backtrace label (the last local trace before the dump)
	 * @return the readable exception text for that label, or the label itself when unknown
	 */
	String getExceptionLabelById(String id);
}
