/*
 * Part of the stand-in for the package manager of another product (outside code that no registry
 * serves): its own logging, to the Eclipse log inside the framework, to the standard error outside.
 */
package com.syroto.tm.stubs.spm.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Logs the problems of the package-manager stand-in.
 */
public final class Log {

	private Log() {
	}

	/**
	 * Logs a warning.
	 * 
	 * @param message
	 *            what went wrong
	 * @param e
	 *            the cause, or null
	 */
	public static void warning(String message, Throwable e) {
		Bundle bundle = FrameworkUtil.getBundle(Log.class);
		if (bundle != null) {
			Platform.getLog(bundle).log(new Status(IStatus.WARNING, bundle.getSymbolicName(), message, e));
		} else {
			System.err.println(message);
			if (e != null) {
				e.printStackTrace();
			}
		}
	}
}
