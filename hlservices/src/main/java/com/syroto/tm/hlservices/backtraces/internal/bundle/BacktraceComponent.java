/*
 * Collects and decodes target backtraces asynchronously. getBacktraces registers a local-trace
 * listener and a backtrace listener on the trace service, asks it to dump backtraces, then starts
 * a thread that waits a fixed time. After the wait, that thread decodes whatever raw backtraces
 * arrived, using an unwinder built from the application AXF file and the firmware's debug file,
 * and passes the result to the callback. The listener fields are replaced on every call. The trace
 * service must be bound through setTraceService before getBacktraces or clearBacktraces is called.
 */
package com.syroto.tm.hlservices.backtraces.internal.bundle;

import com.syroto.tm.core.services.status.IStatusService;
import com.syroto.tm.core.services.trace.IBacktraceListener;
import com.syroto.tm.core.services.trace.ISimpleTraceListener;
import com.syroto.tm.core.services.trace.ITraceService;
import com.syroto.tm.hlservices.Activator;
import com.syroto.tm.hlservices.backtraces.IHLBacktraceService;
import com.syroto.tm.hlservices.backtraces.IHLBacktracesCallback;
import com.syroto.tm.hlservices.backtraces.internal.BacktraceBean;
import com.syroto.tm.hlservices.traces.TracesFormatter;
import com.syroto.tm.unwinder.Unwinder;
import com.syroto.tm.unwinder.UnwinderFactory;
import com.wavecom.spm.core.pkg.PackedResource;
import com.wavecom.spm.model.wpkg.BaseBandConfig;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.util.SPMHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;

public class BacktraceComponent implements IHLBacktraceService {

    /**
     * Wait in milliseconds between requesting backtraces and decoding whatever has arrived by
     * then.
     */
    private static long TIMEOUT_BACKTRACES_RESPONSE = 1000L;

    /* Dependencies */
    protected ITraceService traceService;
    protected IStatusService statusService;
	/**
	 * Cached across calls and shared by every timeout thread; it is rebuilt only when the AXF file
	 * changes.
	 */
	private Unwinder unwinder;
    
    /**
     * The AXF file the cached unwinder was built from. It is compared by reference, so a new File
     * object for the same path still triggers a rebuild.
     */
    private File lastAxfFile= null ;

	/**
	 * The listeners of the latest call; each timeout thread keeps those of its own call to remove.
	 */
	private ISimpleTraceListener simpleTraceListener;

	private IBacktraceListener backtraceListener;

	/**
     * Retrieves the backtraces due to the dumping of available backtraces
     */
    public void getBacktraces( final IHLBacktracesCallback callback, final File appAXFFile, final Firmware firmware, final String wcpuType, final IProgressMonitor monitor ) {

    	// Firmware is required because the baseband config lookup below depends on it; wcpuType is
    	// not checked here.
    	if(firmware==null){
    		throw new IllegalArgumentException("Firmware must be not null");
    	}
		BaseBandConfig basebandConfigFromWcpuID = SPMHelper.getBasebandConfigFromWcpuID(firmware, wcpuType);
		// This debug file is given to the unwinder factory together with the AXF file.
		final PackedResource debugFile = basebandConfigFromWcpuID.getDebugFile();

		// Synchronized because onLocalTrace appends to it on the trace delivery thread while
		// onBacktrace reads its last element.
		final List<String> traces= Collections.synchronizedList( new ArrayList<String>( ) );
    	// Filled on the trace thread while the timeout thread reads it.
    	final List<BacktraceBean> backtraces= new CopyOnWriteArrayList<BacktraceBean>( );
        
		// Each raw dump becomes a bean labelled with the latest local trace. For example, if
		// traces "A" and then "B" arrived first, the label is "B"; with no traces the label stays
		// null. Dumps are dropped when the monitor is null or canceled.
		backtraceListener = new IBacktraceListener() {
			public void onBacktrace(byte[] data) {
				if(monitor!=null&& !monitor.isCanceled()){
					BacktraceBean backtraceBean = new BacktraceBean();
					backtraceBean.setRawBacktraces( data );
					if(traces.size()>0){
						backtraceBean.setBacktraceLabel(traces.get(traces.size()-1));
					}
					backtraces.add(backtraceBean);
				}
			}
		};

		simpleTraceListener = new ISimpleTraceListener() {

			// Remote traces play no part in labelling.
			public void onRemoteTrace( long timestamp, Integer traceId, Integer level, Integer msgId, List<Number> args, boolean isFromRTE ) {
				// NOT USED
			}

			public void onLocalTrace( long timestamp, Integer traceId, Integer level, String msg, List<Number> args, boolean isFromRTE ) {
				traces.add( TracesFormatter.getInstance( ).formatMessage( msg, args ) );
			}
		};

		// add listeners
        traceService.addSimpleTraceListener( simpleTraceListener );
        // Both listeners are registered before the request, so replies that arrive immediately are
        // not lost.
        traceService.addBacktraceListener( backtraceListener );
        

        // request traces 
        if ( monitor != null ) {
        	monitor.subTask("Requesting the backtraces");
        }
		// getBacktraces returns right after this call; all waiting and decoding happen on the
		// timeout thread.
		traceService.requestBacktraces();
        

	
        // wait for a response
        // Currently, it just waits a defined period of time
        TimeoutBacktraces timeout = new TimeoutBacktraces( callback, backtraces , appAXFFile, debugFile, monitor);
        // The callback is invoked later on this thread, not on the caller's thread.
        timeout.start();

    }
    
    /**
     * Stops and rise an event when the timeout occur.
     */
    private class TimeoutBacktraces extends Thread {

    	private File appAXFFile;
    	private PackedResource debugFile;
    	private List<BacktraceBean> backtraces;
        private IHLBacktracesCallback callback;
		private IProgressMonitor monitor;
		/**
		 * These field initializers capture the listeners of the call that created this thread, so
		 * a later getBacktraces call that overwrites the outer fields does not change which
		 * listeners are removed here.
		 */
		private ISimpleTraceListener simpleTraceListener = BacktraceComponent.this.simpleTraceListener;
		private IBacktraceListener backtraceListener = BacktraceComponent.this.backtraceListener;

        /**
         * Mandatory constructor
         * 
         * @param callback
         * @param appAXFFile 
         * @param monitor 
         */
        public TimeoutBacktraces( IHLBacktracesCallback callback, List<BacktraceBean> backtraces, 
        		File appAXFFile, PackedResource debugFile, IProgressMonitor monitor ) {
            super();
			this.appAXFFile  = appAXFFile;
			this.debugFile = debugFile;
            this.backtraces = backtraces;
            this.callback = callback;
			this.monitor  = monitor;
        }

        @Override
        public void run( ) {
            // Sleeps first, then decodes if anything arrived and the monitor is not canceled. The
            // callback receives null when nothing arrived or the monitor was canceled.
            try {

                // Sleeps for given period of time
                Thread.sleep( TIMEOUT_BACKTRACES_RESPONSE );
                
                // decodes the backtraces
				if ( !backtraces.isEmpty( )&& !monitor.isCanceled() ) {

					// init unwinder, recreated when the App AXF file changes
					if ( unwinder == null || (appAXFFile != lastAxfFile) ) {
						// The unwinder is built from absolute paths of the AXF and debug files,
						// and the monitor is passed for progress.
						unwinder = UnwinderFactory.getInstance( ).createUnwinder( appAXFFile.getAbsolutePath( ).toString( ), debugFile.getAbsolutePath( ).toString( ), monitor );
						lastAxfFile = appAXFFile;
					}

					monitor.subTask("Decoding the backtraces");
					for ( BacktraceBean backtraceBean : backtraces ) {
						// Cancellation is checked before each bean. On cancel the callback gets
						// null, the remaining beans stay undecoded, and the finally block still
						// removes the listeners.
						if (monitor==null || monitor.isCanceled()) {
							this.callback.backtracesReceived( null );
							return;
						}
						// decode
						List<String> decodedBacktraces = unwinder.unwind( backtraceBean.getRawBacktraces( ) );
						backtraceBean.setBacktraces( decodedBacktraces );
					}

					// The same list is passed back, now with decoded lines set on each bean.
					this.callback.backtracesReceived( backtraces );
				} else {
					this.callback.backtracesReceived( null );
				}
            } catch ( InterruptedException e ) {
				// On interrupt the callback is never called; the exception is only logged.
				Activator.log( e );
            } finally {
            	// remove listeners
            	traceService.removeBacktraceListener( backtraceListener );
            	// The listeners are removed whether the run ended normally, early or by interrupt.
            	traceService.removeTraceListener( simpleTraceListener );
            }
            super.run( );
        }
    }
    

    /**
     * @param traceService
     */
    public void setTraceService( ITraceService traceService ) {
        this.traceService = traceService;
    }

    /**
     * @param traceService
     */
    public void unsetTraceService( ITraceService traceService ) {
        // Clears the field only if it still holds this instance, so unbinding an old service after
        // a new one was bound keeps the new one.
        if ( this.traceService == traceService ) {
            this.traceService = null;
        }
    }

    /**
     * @param statusService
     */
    public void setStatusService( IStatusService statusService ) {
        this.statusService = statusService;
    }

    /**
     * @param statusService
     */
    public void unsetStatusService( IStatusService statusService ) {
        if ( this.statusService == statusService ) {
            this.statusService = null;
        }
    }

    public void clearBacktraces( ) {
        // Delegates straight to the trace service, which must be bound.
        this.traceService.clearBacktraces( );        
    }
}
