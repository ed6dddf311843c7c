package com.syroto.tm.model;

import com.syroto.tm.core.services.portmanager.IPortManagerService;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The model bundle: tracks the port manager for {@code TargetManager.requestRefresh()}; each open
 * port tracks its own services (see {@code ComputerPortImpl.open()}). Started on the first use of a
 * model class.
 */
public class Activator extends Plugin {

	/** The plug-in ID */
	public static final String PLUGIN_ID = "com.syroto.tm.model"; //$NON-NLS-1$

	/** The node of the UI preferences the model reads (switch to production on close...). */
	public static final String UI_PREFERENCES = "com.syroto.tm.ui"; //$NON-NLS-1$

	/** The shared instance */
	private static Activator plugin;

	private ServiceTracker<IPortManagerService, IPortManagerService> portManagerTracker;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		portManagerTracker = new ServiceTracker<IPortManagerService, IPortManagerService>(context, IPortManagerService.class, null);
		portManagerTracker.open();
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		portManagerTracker.close();
		super.stop(context);
	}

	/**
	 * @return the shared instance, null while the bundle is stopped
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * @return the bundle's context, null while the bundle is stopped
	 */
	public static BundleContext getContext() {
		Activator activator = plugin;
		return activator == null ? null : activator.getBundle().getBundleContext();
	}

	/**
	 * @return the port manager, null when none is registered
	 */
	public static IPortManagerService getPortManager() {
		Activator activator = plugin;
		return activator == null ? null : activator.portManagerTracker.getService();
	}

	/**
	 * Reads a boolean preference of the UI (instance scope, then default scope).
	 * 
	 * @param key
	 *            the preference key
	 * @param defaultValue
	 *            the value the UI documents when the preference is unset
	 * @return the preference
	 */
	public static boolean getUiPreference(String key, boolean defaultValue) {
		return Platform.getPreferencesService().getBoolean(UI_PREFERENCES, key, defaultValue, null);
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
