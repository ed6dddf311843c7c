package com.syroto.tm.unwinder;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Creates the unwinders that decode the target's backtrace records.
 */
public final class UnwinderFactory {

	private static final UnwinderFactory INSTANCE = new UnwinderFactory();

	private UnwinderFactory() {
	}

	/**
	 * @return the factory
	 */
	public static UnwinderFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates an unwinder that looks addresses up in the application first, then in the firmware.
	 * 
	 * @param appAxfPath
	 *            the application's AXF (ELF with debug information)
	 * @param firmwareDebugFilePath
	 *            the firmware's debug ELF
	 * @param monitor
	 *            the progress monitor of the caller, or null
	 * @return the unwinder
	 */
	public Unwinder createUnwinder(String appAxfPath, String firmwareDebugFilePath, IProgressMonitor monitor) {
		if (monitor != null) {
			// This only names the step. No file is read here; addr2line runs at each unwind.
			monitor.subTask("Reading the debug files"); //$NON-NLS-1$
		}
		// The argument order sets the lookup order. A null path is skipped by unwind.
		return new Unwinder(appAxfPath, firmwareDebugFilePath);
	}
}
