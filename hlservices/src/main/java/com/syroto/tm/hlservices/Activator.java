package com.syroto.tm.hlservices;

import com.syroto.tm.core.services.at.IAtService;
import com.syroto.tm.core.services.memory.IMemoryService;
import com.syroto.tm.core.services.status.IStatusService;
import com.syroto.tm.core.services.trace.ITraceService;
import com.syroto.tm.hlservices.internal.launcher.HLServicesLauncher;
import com.syroto.tm.hlservices.preferences.HLServicesPreferenceInitializer;
import com.syroto.tm.hlservices.target.IHLTargetService;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends Plugin {

    /** The plug-in ID */
    public static final String PLUGIN_ID = "com.syroto.tm.hlservices"; //$NON-NLS-1$

    /** The shared instance */
    private static Activator plugin;

    /* Dependencies */
    private ServiceTracker atServiceTracker;
    private ServiceTracker hlTargetServiceTracker;
    private ServiceTracker statusServiceTracker;
    private ServiceTracker traceServiceTracker;
    private ServiceTracker memoryServiceTracker;

    /**
     * The constructor
     */
    public Activator() {}

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void start( BundleContext context ) throws Exception {
        // Calls the Plugin start first so the bundle context and log are ready before the shared
        // instance is published.
        super.start( context );
        plugin = this;

        // One launcher is the customizer for all five trackers, so it sees every arrival and
        // departure of these services.
        HLServicesLauncher hlServicesLauncher = HLServicesLauncher.createInstance( context );

        atServiceTracker = new ServiceTracker( context, IAtService.class.getName( ), hlServicesLauncher );
        statusServiceTracker = new ServiceTracker( context, IStatusService.class.getName( ), hlServicesLauncher );
        traceServiceTracker = new ServiceTracker( context, ITraceService.class.getName( ), hlServicesLauncher );
        memoryServiceTracker = new ServiceTracker( context, IMemoryService.class.getName( ), hlServicesLauncher );
        hlTargetServiceTracker = new ServiceTracker( context, IHLTargetService.class.getName( ), hlServicesLauncher );

        // Opening a tracker delivers already registered services to the launcher at once, so
        // trackers are built before any is opened.
        this.atServiceTracker.open( );
        this.statusServiceTracker.open( );
        this.traceServiceTracker.open( );
        this.memoryServiceTracker.open( );
        this.hlTargetServiceTracker.open( );

        // Initiate preferences
        new HLServicesPreferenceInitializer( ).initializeDefaultPreferences( );
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop( BundleContext context ) throws Exception {
        // After this, getDefault returns null and every static log method here throws a
        // NullPointerException if called.
        plugin = null;

        this.atServiceTracker.close( );
        this.hlTargetServiceTracker.close( );
        this.traceServiceTracker.close( );
        this.statusServiceTracker.close( );
        this.memoryServiceTracker.close( );

        super.stop( context );
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static Activator getDefault( ) {
        return plugin;
    }

    /**
     * Logs the status
     *
     * @param status
     *            The status
     */
    public static void log( IStatus status ) {
        // Needs the plug-in started; between stop and the next start getDefault is null.
        getDefault( ).getLog( ).log( status );
    }

    /**
     * Logs a message with given severity
     *
     * @param message
     *            The message to log
     * @param severity
     *            The severity of the message
     */
    public static void log( String message, int severity ) {
        IStatus s = null;
        // The code field is always IStatus.OK; severity alone tells an error from a warning.
        s = new Status( severity, PLUGIN_ID, IStatus.OK, message, null );
        log( s );
    }

    /**
     * Logs a Throwable with ERROR severity
     *
     * @param t
     *            The Throwable to log
     */
    public static void log( Throwable t ) {
        String defaultMsg = "No details available."; //$NON-NLS-1$
        // Falls back to a fixed text, since a Status message taken from a throwable may be null.
        String msg = ( t.getMessage( ) == null ? defaultMsg : t.getMessage( ) );

        IStatus s = new Status( IStatus.ERROR, PLUGIN_ID, IStatus.OK, msg, t );
        getDefault( ).getLog( ).log( s );
    }

    /**
     * Logs a Throwable with ERROR severity
     *
     * @param t
     *            The Throwable to log
     * @param inputMsg
     *            Input message
     */
    public static void log( Throwable t, String inputMsg ) {
        // With a null throwable message the status shows only inputMsg; otherwise "inputMsg:
        // message".
        String msg = ( t.getMessage( ) == null ? inputMsg : inputMsg + ": " + t.getMessage( ) ); //$NON-NLS-1$

        IStatus s = new Status( IStatus.ERROR, PLUGIN_ID, IStatus.OK, msg, t );
        getDefault( ).getLog( ).log( s );
    }

    /**
     * Logs a warning
     *
     * @param t
     *            The Throwable to log as a warning
     */
    public static void logWarning( Throwable t ) {
        String defaultMsg = "No details available."; //$NON-NLS-1$
        String msg = ( ( t.getMessage( ) == null ) ? defaultMsg : t.getMessage( ) );

        IStatus s = new Status( IStatus.WARNING, PLUGIN_ID, IStatus.OK, msg, t );
        getDefault( ).getLog( ).log( s );
    }

    /**
     * Logs a warning
     *
     * @param t
     *            The Throwable to log as a warning
     * @param inputMsg
     *            Input message
     */
    public static void logWarning( Throwable t, String inputMsg ) {
        // Same message rule as log(Throwable, String), but logged at WARNING.
        String msg = ( ( t.getMessage( ) == null ) ? inputMsg : inputMsg + ": " + t.getMessage( ) ); //$NON-NLS-1$

        IStatus s = new Status( IStatus.WARNING, PLUGIN_ID, IStatus.OK, msg, t );
        getDefault( ).getLog( ).log( s );
    }
}
