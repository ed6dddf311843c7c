package com.syroto.tm.hlservices.backtraces;

import java.util.List;

/**
 * Backtrace container
 */
public interface IBacktraceBean {

    /**
     * Gets a title that can be used to indicate what this backtrace belongs to.
     *
     * @return a human readable string
     */
    public String getBacktraceLabel( );

    /**
     * Gets the decoded backtraces
     *
     * @return a list a strings representing the backtrace
     */
    public List<String> getBacktraces( );
}
