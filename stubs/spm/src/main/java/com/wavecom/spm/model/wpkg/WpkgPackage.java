/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> of the installed-package model. Only the feature the TM model observes
 * (<code>CoreTargetPlatform.usedFirmware</code>) is modelled; the other values are read from the
 * installed folder and have plain accessors.
 * 
 * @see com.wavecom.spm.model.wpkg.WpkgFactory
 * @model kind="package"
 */
public interface WpkgPackage extends EPackage {

	/** The package name. */
	String eNAME = "wpkg"; //$NON-NLS-1$

	/** The package namespace URI. */
	String eNS_URI = "urn:com.wavecom.spm.model.wpkg"; //$NON-NLS-1$

	/** The package namespace name. */
	String eNS_PREFIX = "wpkg"; //$NON-NLS-1$

	/** The singleton instance of the package. */
	WpkgPackage eINSTANCE = com.wavecom.spm.model.wpkg.impl.WpkgPackageImpl.init();

	/** The meta object id for the '{@link CoreTargetPlatform <em>Core Target Platform</em>}' class. */
	int CORE_TARGET_PLATFORM = 0;

	/** The feature id for the '<em><b>Used Firmware</b></em>' reference. */
	int CORE_TARGET_PLATFORM__USED_FIRMWARE = 0;

	/** The number of structural features of the '<em>Core Target Platform</em>' class. */
	int CORE_TARGET_PLATFORM_FEATURE_COUNT = 1;

	/** The meta object id for the '{@link WPackage <em>WPackage</em>}' class. */
	int WPACKAGE = 1;

	/** The meta object id for the '{@link PackageIdentifier <em>Package Identifier</em>}' class. */
	int PACKAGE_IDENTIFIER = 2;

	/** The meta object id for the '{@link Firmware <em>Firmware</em>}' class. */
	int FIRMWARE = 3;

	/** The meta object id for the '{@link Application <em>Application</em>}' class. */
	int APPLICATION = 4;

	/** The meta object id for the '{@link ApplicationBinary <em>Application Binary</em>}' class. */
	int APPLICATION_BINARY = 5;

	/** The meta object id for the '{@link InstalledRepository <em>Installed Repository</em>}' class. */
	int INSTALLED_REPOSITORY = 6;

	/** The meta object id for the '{@link DebugTraceStatus <em>Debug Trace Status</em>}' class. */
	int DEBUG_TRACE_STATUS = 7;

	/** The meta object id for the '{@link HeapDebugTraceStatus <em>Heap Debug Trace Status</em>}' class. */
	int HEAP_DEBUG_TRACE_STATUS = 8;

	/** The meta object id for the '{@link TasksDebugTraceStatus <em>Tasks Debug Trace Status</em>}' class. */
	int TASKS_DEBUG_TRACE_STATUS = 9;

	/** The meta object id for the '{@link BaseBandConfig <em>Base Band Config</em>}' class. */
	int BASE_BAND_CONFIG = 10;

	/** The meta object id for the '{@link WirelessCPUConfig <em>Wireless CPU Config</em>}' class. */
	int WIRELESS_CPU_CONFIG = 11;

	/** The meta object id for the '{@link WcpuUpdate <em>Wcpu Update</em>}' class. */
	int WCPU_UPDATE = 12;

	/** The meta object id for the '{@link MemorySymbol <em>Memory Symbol</em>}' class. */
	int MEMORY_SYMBOL = 13;

	/** The meta object id for the '{@link MemoryCombo <em>Memory Combo</em>}' class. */
	int MEMORY_COMBO = 14;

	/** The meta object id for the '{@link RemoteTracesDatabase <em>Remote Traces Database</em>}' class. */
	int REMOTE_TRACES_DATABASE = 15;

	/**
	 * @return the meta object for class '{@link CoreTargetPlatform <em>Core Target Platform</em>}'
	 */
	EClass getCoreTargetPlatform();

	/**
	 * @return the meta object for the reference '{@link CoreTargetPlatform#getUsedFirmware <em>Used Firmware</em>}'
	 */
	EReference getCoreTargetPlatform_UsedFirmware();

	/**
	 * @return the meta object for class '{@link WPackage <em>WPackage</em>}'
	 */
	EClass getWPackage();

	/**
	 * @return the meta object for class '{@link PackageIdentifier <em>Package Identifier</em>}'
	 */
	EClass getPackageIdentifier();

	/**
	 * @return the meta object for class '{@link Firmware <em>Firmware</em>}'
	 */
	EClass getFirmware();

	/**
	 * @return the meta object for class '{@link Application <em>Application</em>}'
	 */
	EClass getApplication();

	/**
	 * @return the meta object for class '{@link ApplicationBinary <em>Application Binary</em>}'
	 */
	EClass getApplicationBinary();

	/**
	 * @return the meta object for class '{@link InstalledRepository <em>Installed Repository</em>}'
	 */
	EClass getInstalledRepository();

	/**
	 * @return the meta object for class '{@link DebugTraceStatus <em>Debug Trace Status</em>}'
	 */
	EClass getDebugTraceStatus();

	/**
	 * @return the meta object for class '{@link HeapDebugTraceStatus <em>Heap Debug Trace Status</em>}'
	 */
	EClass getHeapDebugTraceStatus();

	/**
	 * @return the meta object for class '{@link TasksDebugTraceStatus <em>Tasks Debug Trace Status</em>}'
	 */
	EClass getTasksDebugTraceStatus();

	/**
	 * @return the meta object for class '{@link BaseBandConfig <em>Base Band Config</em>}'
	 */
	EClass getBaseBandConfig();

	/**
	 * @return the meta object for class '{@link WirelessCPUConfig <em>Wireless CPU Config</em>}'
	 */
	EClass getWirelessCPUConfig();

	/**
	 * @return the meta object for class '{@link WcpuUpdate <em>Wcpu Update</em>}'
	 */
	EClass getWcpuUpdate();

	/**
	 * @return the meta object for class '{@link MemorySymbol <em>Memory Symbol</em>}'
	 */
	EClass getMemorySymbol();

	/**
	 * @return the meta object for class '{@link MemoryCombo <em>Memory Combo</em>}'
	 */
	EClass getMemoryCombo();

	/**
	 * @return the meta object for class '{@link RemoteTracesDatabase <em>Remote Traces Database</em>}'
	 */
	EClass getRemoteTracesDatabase();

	/**
	 * @return the factory that creates the instances of the model
	 */
	WpkgFactory getWpkgFactory();

	/**
	 * Defines literals for the meta objects that represent each class and each feature of each
	 * class.
	 */
	interface Literals {

		/** The meta object literal for the '<em>Core Target Platform</em>' class. */
		EClass CORE_TARGET_PLATFORM = eINSTANCE.getCoreTargetPlatform();

		/** The meta object literal for the '<em><b>Used Firmware</b></em>' reference feature. */
		EReference CORE_TARGET_PLATFORM__USED_FIRMWARE = eINSTANCE.getCoreTargetPlatform_UsedFirmware();

		/** The meta object literal for the '<em>WPackage</em>' class. */
		EClass WPACKAGE = eINSTANCE.getWPackage();

		/** The meta object literal for the '<em>Package Identifier</em>' class. */
		EClass PACKAGE_IDENTIFIER = eINSTANCE.getPackageIdentifier();

		/** The meta object literal for the '<em>Firmware</em>' class. */
		EClass FIRMWARE = eINSTANCE.getFirmware();

		/** The meta object literal for the '<em>Application</em>' class. */
		EClass APPLICATION = eINSTANCE.getApplication();

		/** The meta object literal for the '<em>Application Binary</em>' class. */
		EClass APPLICATION_BINARY = eINSTANCE.getApplicationBinary();

		/** The meta object literal for the '<em>Installed Repository</em>' class. */
		EClass INSTALLED_REPOSITORY = eINSTANCE.getInstalledRepository();

		/** The meta object literal for the '<em>Debug Trace Status</em>' class. */
		EClass DEBUG_TRACE_STATUS = eINSTANCE.getDebugTraceStatus();

		/** The meta object literal for the '<em>Heap Debug Trace Status</em>' class. */
		EClass HEAP_DEBUG_TRACE_STATUS = eINSTANCE.getHeapDebugTraceStatus();

		/** The meta object literal for the '<em>Tasks Debug Trace Status</em>' class. */
		EClass TASKS_DEBUG_TRACE_STATUS = eINSTANCE.getTasksDebugTraceStatus();

		/** The meta object literal for the '<em>Base Band Config</em>' class. */
		EClass BASE_BAND_CONFIG = eINSTANCE.getBaseBandConfig();

		/** The meta object literal for the '<em>Wireless CPU Config</em>' class. */
		EClass WIRELESS_CPU_CONFIG = eINSTANCE.getWirelessCPUConfig();

		/** The meta object literal for the '<em>Wcpu Update</em>' class. */
		EClass WCPU_UPDATE = eINSTANCE.getWcpuUpdate();

		/** The meta object literal for the '<em>Memory Symbol</em>' class. */
		EClass MEMORY_SYMBOL = eINSTANCE.getMemorySymbol();

		/** The meta object literal for the '<em>Memory Combo</em>' class. */
		EClass MEMORY_COMBO = eINSTANCE.getMemoryCombo();

		/** The meta object literal for the '<em>Remote Traces Database</em>' class. */
		EClass REMOTE_TRACES_DATABASE = eINSTANCE.getRemoteTracesDatabase();
	}
}
