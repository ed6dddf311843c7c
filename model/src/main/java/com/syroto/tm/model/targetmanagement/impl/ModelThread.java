package com.syroto.tm.model.targetmanagement.impl;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Where the model works and notifies: on the workbench's UI thread when a workbench runs, so adapters
 * may touch widgets; on the calling thread otherwise (tests, no display).
 */
public final class ModelThread {

	private ModelThread() {
	}

	/**
	 * Runs a task on the UI thread: now when called on it (or when there is no workbench display),
	 * later ({@link Display#asyncExec(Runnable)}) from another thread. Never waits for the UI thread,
	 * so a link thread cannot block on it.
	 * 
	 * @param task
	 *            the task
	 */
	public static void exec(Runnable task) {
		Display display = null;
		// On any UI thread, the workbench's or another, the task runs at once.
		if (Display.getCurrent() == null && PlatformUI.isWorkbenchRunning()) {
			display = PlatformUI.getWorkbench().getDisplay();
		}
		// After the display is disposed, tasks run on the caller's thread instead of being
		// dropped.
		if (display == null || display.isDisposed()) {
			task.run();
		} else {
			display.asyncExec(task);
		}
	}
}
