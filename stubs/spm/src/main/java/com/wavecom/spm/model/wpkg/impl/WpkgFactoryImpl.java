/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.wavecom.spm.model.wpkg.Application;
import com.wavecom.spm.model.wpkg.ApplicationBinary;
import com.wavecom.spm.model.wpkg.BaseBandConfig;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.HeapDebugTraceStatus;
import com.wavecom.spm.model.wpkg.InstalledRepository;
import com.wavecom.spm.model.wpkg.MemoryCombo;
import com.wavecom.spm.model.wpkg.MemorySymbol;
import com.wavecom.spm.model.wpkg.PackageIdentifier;
import com.wavecom.spm.model.wpkg.RemoteTracesDatabase;
import com.wavecom.spm.model.wpkg.TasksDebugTraceStatus;
import com.wavecom.spm.model.wpkg.WcpuUpdate;
import com.wavecom.spm.model.wpkg.WirelessCPUConfig;
import com.wavecom.spm.model.wpkg.WpkgFactory;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b> of the installed-package model.
 */
public class WpkgFactoryImpl extends EFactoryImpl implements WpkgFactory {

	/**
	 * @return the registered factory, or a new one
	 */
	public static WpkgFactory init() {
		try {
			WpkgFactory theWpkgFactory = (WpkgFactory) EPackage.Registry.INSTANCE.getEFactory(WpkgPackage.eNS_URI);
			if (theWpkgFactory != null) {
				return theWpkgFactory;
			}
		} catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new WpkgFactoryImpl();
	}

	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
		case WpkgPackage.PACKAGE_IDENTIFIER:
			return createPackageIdentifier();
		case WpkgPackage.FIRMWARE:
			return createFirmware();
		case WpkgPackage.APPLICATION:
			return createApplication();
		case WpkgPackage.APPLICATION_BINARY:
			return createApplicationBinary();
		case WpkgPackage.INSTALLED_REPOSITORY:
			return createInstalledRepository();
		case WpkgPackage.HEAP_DEBUG_TRACE_STATUS:
			return createHeapDebugTraceStatus();
		case WpkgPackage.TASKS_DEBUG_TRACE_STATUS:
			return createTasksDebugTraceStatus();
		case WpkgPackage.BASE_BAND_CONFIG:
			return createBaseBandConfig();
		case WpkgPackage.WIRELESS_CPU_CONFIG:
			return createWirelessCPUConfig();
		case WpkgPackage.WCPU_UPDATE:
			return createWcpuUpdate();
		case WpkgPackage.MEMORY_SYMBOL:
			return createMemorySymbol();
		case WpkgPackage.MEMORY_COMBO:
			return createMemoryCombo();
		case WpkgPackage.REMOTE_TRACES_DATABASE:
			return createRemoteTracesDatabase();
		default:
			throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public PackageIdentifier createPackageIdentifier() {
		return new PackageIdentifierImpl();
	}

	@Override
	public Firmware createFirmware() {
		return new FirmwareImpl();
	}

	@Override
	public Application createApplication() {
		return new ApplicationImpl();
	}

	@Override
	public ApplicationBinary createApplicationBinary() {
		return new ApplicationBinaryImpl();
	}

	@Override
	public InstalledRepository createInstalledRepository() {
		return new InstalledRepositoryImpl();
	}

	@Override
	public HeapDebugTraceStatus createHeapDebugTraceStatus() {
		return new HeapDebugTraceStatusImpl();
	}

	@Override
	public TasksDebugTraceStatus createTasksDebugTraceStatus() {
		return new TasksDebugTraceStatusImpl();
	}

	@Override
	public BaseBandConfig createBaseBandConfig() {
		return new BaseBandConfigImpl();
	}

	@Override
	public WirelessCPUConfig createWirelessCPUConfig() {
		return new WirelessCPUConfigImpl();
	}

	@Override
	public WcpuUpdate createWcpuUpdate() {
		return new WcpuUpdateImpl();
	}

	@Override
	public MemorySymbol createMemorySymbol() {
		return new MemorySymbolImpl();
	}

	@Override
	public MemoryCombo createMemoryCombo() {
		return new MemoryComboImpl();
	}

	@Override
	public RemoteTracesDatabase createRemoteTracesDatabase() {
		return new RemoteTracesDatabaseImpl();
	}

	@Override
	public WpkgPackage getWpkgPackage() {
		return (WpkgPackage) getEPackage();
	}
}
