/*
 * Stand-in for the packed resource of the package manager of another product (outside code that no
 * registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.core.pkg;

import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.ecore.EObject;

/**
 * A file or folder inside an installed package.
 * 
 * @model
 */
public interface PackedResource extends EObject {

	/**
	 * @return the path inside the package ('/' separated), or an absolute path of the file system
	 */
	String getInternalPath();

	/**
	 * @param value
	 *            the path inside the package, or an absolute path of the file system
	 */
	void setInternalPath(String value);

	/**
	 * @return the absolute path of the resource: the internal path itself when it is absolute, else
	 *         the internal path resolved against the folder of its package; null without a path
	 */
	IPath getAbsolutePath();
}
