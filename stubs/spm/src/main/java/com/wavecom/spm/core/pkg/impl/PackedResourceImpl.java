/*
 * Stand-in for the packed resource of the package manager of another product (outside code that no
 * registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.core.pkg.impl;

import com.wavecom.spm.core.pkg.PackedResource;
import com.wavecom.spm.core.pkg.PkgPackage;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Packed Resource</b></em>'. A relative internal path
 * is resolved against the folder of its package, which the reader of the installed folder sets.
 */
public class PackedResourceImpl extends EObjectImpl implements PackedResource {

	protected String internalPath;

	protected IPath packageLocation;

	protected PackedResourceImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return PkgPackage.Literals.PACKED_RESOURCE;
	}

	@Override
	public String getInternalPath() {
		return internalPath;
	}

	@Override
	public void setInternalPath(String newInternalPath) {
		// Unlike a setter that EMF generates, this one sends no change notification to adapters.
		internalPath = newInternalPath;
	}

	/**
	 * @param location
	 *            the folder of the package holding the resource, against which a relative internal
	 *            path is resolved
	 */
	public void setPackageLocation(IPath location) {
		packageLocation = location;
	}

	@Override
	public IPath getAbsolutePath() {
		if (internalPath == null) {
			return null;
		}
		IPath path = Path.fromOSString(internalPath);
		return path.isAbsolute() || packageLocation == null ? path : packageLocation.append(path);
	}
}
