/*
 * Stand-in for the package manager of another product (outside code that no registry serves): only
 * the members TM calls. It reads the installed packages from a folder of plain files.
 */
package com.wavecom.spm.model.wpkg;

import com.syroto.tm.stubs.spm.internal.Log;
import com.wavecom.spm.model.wpkg.impl.InstalledFolderReader;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The package manager: the packages installed in the folder named by the system property
 * {@value #PACKAGES_FOLDER_PROPERTY}, by default the sample folder shipped in this bundle
 * (<code>sample/</code>). The folder is read once, when the class is first used, so the same
 * package objects are returned by every look-up. Its layout and formats are described in
 * {@link InstalledFolderReader}.
 */
public class WPackageManager {

	/** The system property naming the folder of the installed packages. */
	public static final String PACKAGES_FOLDER_PROPERTY = "tm.spm.packages"; //$NON-NLS-1$

	/** The package manager. */
	public static final WPackageManager instance = new WPackageManager();

	private final InstalledRepository installedRepository;

	private WPackageManager() {
		installedRepository = InstalledFolderReader.read(packagesFolder());
	}

	/**
	 * @return the installed packages
	 */
	public InstalledRepository getInstalledRepository() {
		return installedRepository;
	}

	/**
	 * @return the folder named by the system property, else the bundle's sample folder as a real
	 *         folder, else null
	 */
	private static File packagesFolder() {
		String folder = System.getProperty(PACKAGES_FOLDER_PROPERTY);
		if (folder != null && folder.length() > 0) {
			return new File(folder);
		}
		Bundle bundle = FrameworkUtil.getBundle(WPackageManager.class);
		URL sample = bundle == null ? null : bundle.getEntry("sample/"); //$NON-NLS-1$
		if (sample != null) {
			try {
				return new File(FileLocator.toFileURL(sample).getPath());
			} catch (IOException e) {
				Log.warning("Cannot extract the sample packages of " + bundle.getSymbolicName(), e); //$NON-NLS-1$
			}
		}
		return null;
	}
}
