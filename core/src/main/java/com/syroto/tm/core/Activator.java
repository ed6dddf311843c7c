package com.syroto.tm.core;

import com.syroto.tm.core.internal.PortManager;
import com.syroto.tm.core.services.portmanager.IPortManagerService;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The core bundle: registers the port manager when it starts, closes every open port when it stops.
 */
public class Activator extends Plugin {

	/** The plug-in ID */
	public static final String PLUGIN_ID = "com.syroto.tm.core"; //$NON-NLS-1$

	/** The shared instance */
	private static Activator plugin;

	private PortManager portManager;

	private ServiceRegistration<?> registration;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		portManager = new PortManager(context);
		registration = context.registerService(IPortManagerService.class.getName(), portManager, null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		registration.unregister();
		portManager.closeAll();
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return the shared instance, null while the bundle is stopped
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Logs a message with given severity
	 * 
	 * @param message
	 *            the message to log
	 * @param severity
	 *            the severity of the message
	 */
	public static void log(String message, int severity) {
		log(new Status(severity, PLUGIN_ID, IStatus.OK, message, null));
	}

	/**
	 * Logs a Throwable with ERROR severity
	 * 
	 * @param t
	 *            the Throwable to log
	 */
	public static void log(Throwable t) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, t.getMessage() == null ? "No details available." : t.getMessage(), t)); //$NON-NLS-1$
	}

	private static void log(IStatus status) {
		Activator activator = plugin;
		if (activator != null) {
			activator.getLog().log(status);
		}
	}
}
