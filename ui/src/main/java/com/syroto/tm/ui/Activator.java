package com.syroto.tm.ui;

import com.syroto.tm.core.services.portmanager.IPortManagerService;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.targetmanagement.TargetManager;
import com.syroto.tm.ui.console.TMConsoleManager;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	/** Plugin id. */
	public static final String PLUGIN_ID = "com.syroto.tm.ui"; //$NON-NLS-1$

	// The shared instance.
	private static Activator plugin;

	/**
	 * Port manager.
	 */
	private IPortManagerService portService = null;

	/**
	 * Service tracker for port manager.
	 */
	private ServiceTracker tracker;

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void start(final BundleContext context) throws Exception {
		// The superclass must start first so getLog() and the image registry are usable by
		// anything logged or loaded below.
		super.start(context);
		// Set before the tracker opens, because the customizer logs through getDefault() and
		// addingService can run inside open().
		plugin = this;

		// The service is looked up by interface name; only the latest added reference is kept in
		// portService.
		tracker = new ServiceTracker(context, IPortManagerService.class.getCanonicalName(),
				new ServiceTrackerCustomizer() {

					@Override
					public void removedService(ServiceReference reference, Object service) {
						// Any removal clears portService, even if another matching service is
						// still registered.
						log("REMOVE: " + reference.toString(), IStatus.INFO); //$NON-NLS-1$

						portService = null;
					}

					@Override
					public void modifiedService(ServiceReference reference, Object service) {
						log("MODIFY: " + reference.toString(), IStatus.INFO); //$NON-NLS-1$

					}

					@Override
					public Object addingService(ServiceReference reference) {
						log("ADD: " + reference.toString(), IStatus.INFO); //$NON-NLS-1$

						// Overwrites portService with each added reference, so with several
						// services the last one added wins.
						portService = (IPortManagerService) context.getService(reference);

						// force refresh
						Display.getDefault().syncExec(new Runnable() {
							@Override
							public void run() {
								TargetManager.eINSTANCE.requestRefresh();

							}
						});

						// Returning the service makes the tracker track it; returning null would
						// make the tracker ignore this reference.
						return portService;
					}
				});
		// Until open() is called no callbacks fire, so portService stays null.
		tracker.open();

		// Console setup and listener registration touch workbench UI and must run on the display
		// thread.
		Display.getDefault().syncExec(new Runnable() {
			
			@Override
			public void run() {
				TMConsoleManager.getInstance().init();
			
				PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener() {

					@Override
					public boolean preShutdown(IWorkbench workbench, boolean forced) {
						// Ports still open at shutdown are closed here so the workbench does not
						// exit holding them.
						for (ComputerPort port : TargetManager.eINSTANCE.getComputerPorts().values()) {
							if(PortState.OPENED.equals(port.getState())) {
								// A failure on one port is logged and the loop goes on to the
								// remaining ports.
								try {
									// close the port now
									port.close();
								} catch (Exception e) {
									// display error
									log(e, "Error trying to close port during shutdown"); //$NON-NLS-1$
								}
							}
						}
						// Always allows shutdown, whether or not every port closed.
						return true;
					}

					@Override
					public void postShutdown(IWorkbench workbench) {
					}
				});
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Console is disposed before plugin is cleared so its teardown can still log through
		// getDefault().
		TMConsoleManager.getInstance().dispose();
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static Activator getDefault() {
		// Null before start() and after stop(); every static log and image helper then throws
		// NullPointerException.
		return plugin;
	}

	/**
	 * Add a message to the plugin error log.
	 * 
	 * @param status
	 *            Status to log.
	 */
	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}

	/**
	 * Log a message with severity info, warning, or error.
	 * 
	 * @param text
	 *            Text to place into the log.
	 * @param severity
	 *            Set to IStatus.INFO, IStatus.WARNING, or IStatus.ERROR
	 */
	public static void log(String text, int severity) {
		IStatus status = null;

		status = new Status(severity, PLUGIN_ID, 0, text, null);
		log(status);
	}

	/**
	 * Add a usually non-fatal exception to the log of the workspace.
	 * 
	 * @param thr
	 *            Throwable object.
	 */
	public static void log(Throwable thr) {
		String msg = "No details available."; //$NON-NLS-1$

		// Falls back to a fixed text when the throwable has no message.
		msg = (thr.getMessage() == null) ? msg : thr.getMessage();

		IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, 0, msg, thr);
		getDefault().getLog().log(status);
	}

	/**
	 * Add a usually non-fatal exception to the log of the workspace
	 * 
	 * @param thr
	 *            Throwable object.
	 * @param sMsg
	 *            Additional message text.
	 */
	public static void log(Throwable thr, String sMsg) {
		String msg = sMsg;
		// With no throwable message, only sMsg is logged; otherwise "sMsg: message", for example
		// "Error trying to close port during shutdown: Access denied".
		msg = (thr.getMessage() == null) ? msg : sMsg + ": " + thr.getMessage(); //$NON-NLS-1$

		IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, 0, msg, thr);
		getDefault().getLog().log(status);
	}

	/**
	 * Add a usually non-fatal exception to the log of the workspace
	 * 
	 * @param thr
	 *            Throwable object.
	 */
	public static void logWarning(Throwable thr) {
		String msg = "No details available."; //$NON-NLS-1$

		msg = (thr.getMessage() == null) ? msg : thr.getMessage();

		IStatus status = new Status(IStatus.WARNING, PLUGIN_ID, 0, msg, thr);
		getDefault().getLog().log(status);
	}

	/**
	 * Add a usually non-fatal exception to the log of the workspace
	 * 
	 * @param thr
	 *            Throwable object.
	 * @param sMsg
	 *            Additional message text.
	 */
	public static void logWarning(Throwable thr, String sMsg) {
		String msg = sMsg;

		msg = (thr.getMessage() == null) ? msg : sMsg + ": " + thr.getMessage(); //$NON-NLS-1$

		IStatus status = new Status(IStatus.WARNING, PLUGIN_ID, 0, msg, thr);
		getDefault().getLog().log(status);
	}

	/**
	 * Returns an image given a file name. The image is registered in the
	 * plugin image registry.
	 * 
	 * @param path
	 * @return The image
	 */
	public static Image getImage(String path) {

		final ImageRegistry ir = getDefault().getImageRegistry();
		Image returnedImage = ir.get(path);
		// Images are created once per path and then shared from the registry, which owns and
		// disposes them; callers must not dispose them.
		if (returnedImage == null) {

			final ImageDescriptor imgDesc = getImageDescriptor(path);

			// If the descriptor is null, the registry may hold no image and null is returned.
			ir.put(path, imgDesc);
			returnedImage = ir.get(path);

		}
		return returnedImage;

	}

	/**
	 * Returns an image descriptor for a given file name.
	 * 
	 * @param path
	 * @return Image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Returns an image corresponding to an already existing descriptor.
	 * Image is registered in the image registry.
	 * 
	 * @param id
	 * @param imgDesc
	 * @return The image
	 */
	public static Image getImageFromDescriptor(String id, ImageDescriptor imgDesc) {

		final ImageRegistry ir = getDefault().getImageRegistry();
		Image returnedImage = ir.get(id);
		// The id is the cache key, so a second descriptor passed with an existing id is ignored.
		if (returnedImage == null) {
			ir.put(id, imgDesc);
			returnedImage = ir.get(id);
		}
		return returnedImage;

	}
}
