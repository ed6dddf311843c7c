/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg;

import com.wavecom.spm.core.pkg.PackedResource;

/**
 * A remote-trace database: a CSV file mapping the message ids of remote traces to their format
 * strings (layout in {@link com.wavecom.spm.model.wpkg.impl.InstalledFolderReader}).
 * 
 * @model
 */
public interface RemoteTracesDatabase extends PackedResource {

	/**
	 * Thread-safe; the file is read once, on the first call after its path is set.
	 * 
	 * @param msgId
	 *            the message id of a remote trace
	 * @return the printf-style format of that message, or null when the database does not know it
	 */
	String retrieveRemoteMessage(Integer msgId);
}
