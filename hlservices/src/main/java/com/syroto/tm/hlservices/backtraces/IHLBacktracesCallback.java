package com.syroto.tm.hlservices.backtraces;

import java.util.List;

/**
 * Callback called by the backtrace service
 * 
 */
public interface IHLBacktracesCallback {

    /**
     * Called when the backtraces are available.
     * 
     * @param backtraces
     *            the decoded backtraces
     */
	public void backtracesReceived( List<? extends IBacktraceBean> backtraces );
	
}
