package com.syroto.tm.hlservices.backtraces;

import com.wavecom.spm.model.wpkg.Firmware;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * High-level backtrace service.
 * <p>
 * Provides methods to retrieve backtraces and manage backtraces cache.
 */
public interface IHLBacktraceService {

    /**
     * Retrieves the backtraces due to the dumping of available backtraces
     *
     * @param callback
     *            when the backtraces are received and decoded, the callback is called back informing then that backtraces are available
     * @param appAXFFile
     *            the application AXF file. Needed to decode backtraces
     * @param firmware
     *            the current firmware. Needed to decode backtraces
     * @param wcpuType
     *            the current wcpu type. Needed to decode backtraces
     * @param monitor
     *            the progress monitor
     */
    public void getBacktraces( IHLBacktracesCallback callback, File appAXFFile, Firmware firmware, String wcpuType, IProgressMonitor monitor );

    /**
     * Clears local cache of backtraces
     */
    public void clearBacktraces( );

}
