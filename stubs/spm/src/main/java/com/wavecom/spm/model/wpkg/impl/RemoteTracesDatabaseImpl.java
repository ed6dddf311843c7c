/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.syroto.tm.stubs.spm.internal.Log;
import com.wavecom.spm.core.pkg.impl.PackedResourceImpl;
import com.wavecom.spm.model.wpkg.RemoteTracesDatabase;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Remote Traces Database</b></em>': its CSV file
 * (layout in {@link InstalledFolderReader}) is read on the first look-up after its path is set.
 */
public class RemoteTracesDatabaseImpl extends PackedResourceImpl implements RemoteTracesDatabase {

	/** Format strings by message id; null until read. */
	private Map<Integer, String> messages;

	protected RemoteTracesDatabaseImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return WpkgPackage.Literals.REMOTE_TRACES_DATABASE;
	}

	@Override
	public synchronized void setInternalPath(String newInternalPath) {
		super.setInternalPath(newInternalPath);
		messages = null;
	}

	@Override
	public synchronized void setPackageLocation(IPath location) {
		super.setPackageLocation(location);
		messages = null;
	}

	@Override
	public synchronized String retrieveRemoteMessage(Integer msgId) {
		if (messages == null) {
			messages = new HashMap<Integer, String>();
			IPath path = getAbsolutePath();
			try {
				for (String line : InstalledFolderReader.readLines(path == null ? null : path.toFile())) {
					int comma = line.indexOf(',');
					if (comma < 0) {
						throw new IOException(path + ": no ',' in \"" + line + '"'); //-NLS-1$
					}
					messages.put(Integer.valueOf(line.substring(0, comma).trim()), line.substring(comma + 1));
				}
			} catch (IOException | NumberFormatException e) {
				Log.warning("Cannot read the remote-trace database " + path, e); //-NLS-1$
			}
		}
		return messages.get(msgId);
	}
}
