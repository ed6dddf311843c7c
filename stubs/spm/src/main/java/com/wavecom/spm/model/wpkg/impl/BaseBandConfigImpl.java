/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.wavecom.spm.core.pkg.PackedResource;
import com.wavecom.spm.model.wpkg.BaseBandConfig;
import com.wavecom.spm.model.wpkg.MemorySymbol;
import com.wavecom.spm.model.wpkg.RemoteTracesDatabase;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Base Band Config</b></em>'.
 */
public class BaseBandConfigImpl extends EObjectImpl implements BaseBandConfig {

	protected String type;

	protected PackedResource debugFile;

	protected String bootLoaderVersion;

	protected PackedResource bootLoaderPath;

	protected RemoteTracesDatabase remoteTracesDatabase;

	protected final EList<MemorySymbol> memSymbols = new BasicEList<MemorySymbol>();

	protected BaseBandConfigImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return WpkgPackage.Literals.BASE_BAND_CONFIG;
	}

	@Override
	public String getType() {
		return type;
	}

	/**
	 * @param newType
	 *            the baseband type
	 */
	public void setType(String newType) {
		type = newType;
	}

	@Override
	public PackedResource getDebugFile() {
		return debugFile;
	}

	/**
	 * @param newDebugFile
	 *            the debug (ELF) file of the firmware on this baseband
	 */
	public void setDebugFile(PackedResource newDebugFile) {
		debugFile = newDebugFile;
	}

	@Override
	public String getBootLoaderVersion() {
		return bootLoaderVersion;
	}

	/**
	 * @param newBootLoaderVersion
	 *            the version of the bootloader
	 */
	public void setBootLoaderVersion(String newBootLoaderVersion) {
		bootLoaderVersion = newBootLoaderVersion;
	}

	@Override
	public PackedResource getBootLoaderPath() {
		return bootLoaderPath;
	}

	/**
	 * @param newBootLoaderPath
	 *            the .dwl file of the bootloader
	 */
	public void setBootLoaderPath(PackedResource newBootLoaderPath) {
		bootLoaderPath = newBootLoaderPath;
	}

	@Override
	public RemoteTracesDatabase getRemoteTracesDatabase() {
		return remoteTracesDatabase;
	}

	/**
	 * @param newRemoteTracesDatabase
	 *            the remote-trace database, or null
	 */
	public void setRemoteTracesDatabase(RemoteTracesDatabase newRemoteTracesDatabase) {
		remoteTracesDatabase = newRemoteTracesDatabase;
	}

	@Override
	public EList<MemorySymbol> getMemSymbols() {
		return memSymbols;
	}
}
