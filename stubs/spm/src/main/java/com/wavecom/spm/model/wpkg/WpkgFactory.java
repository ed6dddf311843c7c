/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg;

import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> of the installed-package model.
 * 
 * @see com.wavecom.spm.model.wpkg.WpkgPackage
 */
public interface WpkgFactory extends EFactory {

	/** The singleton instance of the factory. */
	WpkgFactory eINSTANCE = com.wavecom.spm.model.wpkg.impl.WpkgFactoryImpl.init();

	/**
	 * @return a new object of class '<em>Package Identifier</em>'
	 */
	PackageIdentifier createPackageIdentifier();

	/**
	 * @return a new object of class '<em>Firmware</em>'
	 */
	Firmware createFirmware();

	/**
	 * @return a new object of class '<em>Application</em>'
	 */
	Application createApplication();

	/**
	 * @return a new object of class '<em>Application Binary</em>'
	 */
	ApplicationBinary createApplicationBinary();

	/**
	 * @return a new object of class '<em>Installed Repository</em>'
	 */
	InstalledRepository createInstalledRepository();

	/**
	 * @return a new object of class '<em>Heap Debug Trace Status</em>'
	 */
	HeapDebugTraceStatus createHeapDebugTraceStatus();

	/**
	 * @return a new object of class '<em>Tasks Debug Trace Status</em>'
	 */
	TasksDebugTraceStatus createTasksDebugTraceStatus();

	/**
	 * @return a new object of class '<em>Base Band Config</em>'
	 */
	BaseBandConfig createBaseBandConfig();

	/**
	 * @return a new object of class '<em>Wireless CPU Config</em>'
	 */
	WirelessCPUConfig createWirelessCPUConfig();

	/**
	 * @return a new object of class '<em>Wcpu Update</em>'
	 */
	WcpuUpdate createWcpuUpdate();

	/**
	 * @return a new object of class '<em>Memory Symbol</em>'
	 */
	MemorySymbol createMemorySymbol();

	/**
	 * @return a new object of class '<em>Memory Combo</em>'
	 */
	MemoryCombo createMemoryCombo();

	/**
	 * @return a new object of class '<em>Remote Traces Database</em>'
	 */
	RemoteTracesDatabase createRemoteTracesDatabase();

	/**
	 * @return the package supported by this factory
	 */
	WpkgPackage getWpkgPackage();
}
