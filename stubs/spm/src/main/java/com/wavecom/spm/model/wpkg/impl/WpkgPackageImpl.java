/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.wavecom.spm.core.pkg.PkgPackage;
import com.wavecom.spm.model.wpkg.Application;
import com.wavecom.spm.model.wpkg.ApplicationBinary;
import com.wavecom.spm.model.wpkg.BaseBandConfig;
import com.wavecom.spm.model.wpkg.CoreTargetPlatform;
import com.wavecom.spm.model.wpkg.DebugTraceStatus;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.HeapDebugTraceStatus;
import com.wavecom.spm.model.wpkg.InstalledRepository;
import com.wavecom.spm.model.wpkg.MemoryCombo;
import com.wavecom.spm.model.wpkg.MemorySymbol;
import com.wavecom.spm.model.wpkg.PackageIdentifier;
import com.wavecom.spm.model.wpkg.RemoteTracesDatabase;
import com.wavecom.spm.model.wpkg.TasksDebugTraceStatus;
import com.wavecom.spm.model.wpkg.WPackage;
import com.wavecom.spm.model.wpkg.WcpuUpdate;
import com.wavecom.spm.model.wpkg.WirelessCPUConfig;
import com.wavecom.spm.model.wpkg.WpkgFactory;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b> of the installed-package model.
 */
public class WpkgPackageImpl extends EPackageImpl implements WpkgPackage {

	private EClass coreTargetPlatformEClass = null;

	private EClass wPackageEClass = null;

	private EClass packageIdentifierEClass = null;

	private EClass firmwareEClass = null;

	private EClass applicationEClass = null;

	private EClass applicationBinaryEClass = null;

	private EClass installedRepositoryEClass = null;

	private EClass debugTraceStatusEClass = null;

	private EClass heapDebugTraceStatusEClass = null;

	private EClass tasksDebugTraceStatusEClass = null;

	private EClass baseBandConfigEClass = null;

	private EClass wirelessCPUConfigEClass = null;

	private EClass wcpuUpdateEClass = null;

	private EClass memorySymbolEClass = null;

	private EClass memoryComboEClass = null;

	private EClass remoteTracesDatabaseEClass = null;

	private static boolean isInited = false;

	private boolean isCreated = false;

	private boolean isInitialized = false;

	private WpkgPackageImpl() {
		super(eNS_URI, WpkgFactory.eINSTANCE);
	}

	/**
	 * Creates, registers and initializes the <b>Package</b> for this model, and for any others upon
	 * which it depends.
	 * 
	 * @return the initialized package
	 */
	public static WpkgPackage init() {
		if (isInited) {
			return (WpkgPackage) EPackage.Registry.INSTANCE.getEPackage(WpkgPackage.eNS_URI);
		}
		Object registeredWpkgPackage = EPackage.Registry.INSTANCE.get(eNS_URI);
		WpkgPackageImpl theWpkgPackage = registeredWpkgPackage instanceof WpkgPackageImpl
				? (WpkgPackageImpl) registeredWpkgPackage : new WpkgPackageImpl();
		isInited = true;
		// Initialize the package this one depends on
		PkgPackage.eINSTANCE.eClass();
		theWpkgPackage.createPackageContents();
		theWpkgPackage.initializePackageContents();
		theWpkgPackage.freeze();
		EPackage.Registry.INSTANCE.put(WpkgPackage.eNS_URI, theWpkgPackage);
		return theWpkgPackage;
	}

	@Override
	public EClass getCoreTargetPlatform() {
		return coreTargetPlatformEClass;
	}

	@Override
	public EReference getCoreTargetPlatform_UsedFirmware() {
		return (EReference) coreTargetPlatformEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EClass getWPackage() {
		return wPackageEClass;
	}

	@Override
	public EClass getPackageIdentifier() {
		return packageIdentifierEClass;
	}

	@Override
	public EClass getFirmware() {
		return firmwareEClass;
	}

	@Override
	public EClass getApplication() {
		return applicationEClass;
	}

	@Override
	public EClass getApplicationBinary() {
		return applicationBinaryEClass;
	}

	@Override
	public EClass getInstalledRepository() {
		return installedRepositoryEClass;
	}

	@Override
	public EClass getDebugTraceStatus() {
		return debugTraceStatusEClass;
	}

	@Override
	public EClass getHeapDebugTraceStatus() {
		return heapDebugTraceStatusEClass;
	}

	@Override
	public EClass getTasksDebugTraceStatus() {
		return tasksDebugTraceStatusEClass;
	}

	@Override
	public EClass getBaseBandConfig() {
		return baseBandConfigEClass;
	}

	@Override
	public EClass getWirelessCPUConfig() {
		return wirelessCPUConfigEClass;
	}

	@Override
	public EClass getWcpuUpdate() {
		return wcpuUpdateEClass;
	}

	@Override
	public EClass getMemorySymbol() {
		return memorySymbolEClass;
	}

	@Override
	public EClass getMemoryCombo() {
		return memoryComboEClass;
	}

	@Override
	public EClass getRemoteTracesDatabase() {
		return remoteTracesDatabaseEClass;
	}

	@Override
	public WpkgFactory getWpkgFactory() {
		return (WpkgFactory) getEFactoryInstance();
	}

	/**
	 * Creates the meta-model objects for the package. This method is guarded to have no affect on
	 * any invocation but its first.
	 */
	public void createPackageContents() {
		if (isCreated) {
			return;
		}
		isCreated = true;
		// Only the EClasses and the one usedFirmware reference are built here, and no class gets
		// an EAttribute or EOperation. Reflective EMF access such as eGet or
		// getEStructuralFeatures therefore sees none of the values the Impl classes keep in plain
		// fields (name, address, sizes, ids), whereas EMF-generated package code declares each
		// modelled attribute as a feature of its EClass.
		coreTargetPlatformEClass = createEClass(CORE_TARGET_PLATFORM);
		createEReference(coreTargetPlatformEClass, CORE_TARGET_PLATFORM__USED_FIRMWARE);
		wPackageEClass = createEClass(WPACKAGE);
		packageIdentifierEClass = createEClass(PACKAGE_IDENTIFIER);
		firmwareEClass = createEClass(FIRMWARE);
		applicationEClass = createEClass(APPLICATION);
		applicationBinaryEClass = createEClass(APPLICATION_BINARY);
		installedRepositoryEClass = createEClass(INSTALLED_REPOSITORY);
		debugTraceStatusEClass = createEClass(DEBUG_TRACE_STATUS);
		heapDebugTraceStatusEClass = createEClass(HEAP_DEBUG_TRACE_STATUS);
		tasksDebugTraceStatusEClass = createEClass(TASKS_DEBUG_TRACE_STATUS);
		baseBandConfigEClass = createEClass(BASE_BAND_CONFIG);
		wirelessCPUConfigEClass = createEClass(WIRELESS_CPU_CONFIG);
		wcpuUpdateEClass = createEClass(WCPU_UPDATE);
		memorySymbolEClass = createEClass(MEMORY_SYMBOL);
		memoryComboEClass = createEClass(MEMORY_COMBO);
		remoteTracesDatabaseEClass = createEClass(REMOTE_TRACES_DATABASE);
	}

	/**
	 * Completes the initialization of the package and its meta-model. This method is guarded to have
	 * no affect on any invocation but its first.
	 */
	public void initializePackageContents() {
		if (isInitialized) {
			return;
		}
		isInitialized = true;
		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);
		PkgPackage thePkgPackage = (PkgPackage) EPackage.Registry.INSTANCE.getEPackage(PkgPackage.eNS_URI);

		firmwareEClass.getESuperTypes().add(getWPackage());
		applicationEClass.getESuperTypes().add(getWPackage());
		heapDebugTraceStatusEClass.getESuperTypes().add(getDebugTraceStatus());
		tasksDebugTraceStatusEClass.getESuperTypes().add(getDebugTraceStatus());
		remoteTracesDatabaseEClass.getESuperTypes().add(thePkgPackage.getPackedResource());

		initEClass(coreTargetPlatformEClass, CoreTargetPlatform.class, "CoreTargetPlatform", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEReference(getCoreTargetPlatform_UsedFirmware(), getFirmware(), null, "usedFirmware", null, 0, 1, CoreTargetPlatform.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEClass(wPackageEClass, WPackage.class, "WPackage", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEClass(packageIdentifierEClass, PackageIdentifier.class, "PackageIdentifier", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEClass(firmwareEClass, Firmware.class, "Firmware", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEClass(applicationEClass, Application.class, "Application", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEClass(applicationBinaryEClass, ApplicationBinary.class, "ApplicationBinary", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEClass(installedRepositoryEClass, InstalledRepository.class, "InstalledRepository", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEClass(debugTraceStatusEClass, DebugTraceStatus.class, "DebugTraceStatus", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEClass(heapDebugTraceStatusEClass, HeapDebugTraceStatus.class, "HeapDebugTraceStatus", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEClass(tasksDebugTraceStatusEClass, TasksDebugTraceStatus.class, "TasksDebugTraceStatus", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEClass(baseBandConfigEClass, BaseBandConfig.class, "BaseBandConfig", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEClass(wirelessCPUConfigEClass, WirelessCPUConfig.class, "WirelessCPUConfig", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEClass(wcpuUpdateEClass, WcpuUpdate.class, "WcpuUpdate", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEClass(memorySymbolEClass, MemorySymbol.class, "MemorySymbol", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEClass(memoryComboEClass, MemoryCombo.class, "MemoryCombo", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEClass(remoteTracesDatabaseEClass, RemoteTracesDatabase.class, "RemoteTracesDatabase", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$

		createResource(eNS_URI);
	}
}
