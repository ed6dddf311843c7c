package com.syroto.tm.hlservices.backtraces.internal;

import com.syroto.tm.hlservices.backtraces.IBacktraceBean;

import java.util.List;

/**
 * Backtrace container. This class is a data holder for the backtraces. It provides a basic set/get methods for its attributes.
 * 
 */
public class BacktraceBean implements IBacktraceBean {

    /**
     * Label is the last local trace formatted before this backtrace arrived, or null if none came
     * first.
     */
    private String backtraceLabel;
    private List<String> backtraces;
    /**
     * Raw bytes are filled when captured; the decoded list is set only after unwinding.
     */
    private byte[] rawBacktraces;

    public BacktraceBean() {
        super();
    }

    public String getBacktraceLabel() {
        return backtraceLabel;
    }

    /**
     * Returns null until the unwinder has decoded the raw bytes.
     */
    public List<String> getBacktraces() {
        return backtraces;
    }

    public void setBacktraceLabel( String backtraceLabel ) {
        this.backtraceLabel = backtraceLabel;
    }

    public void setBacktraces( List<String> backtraces ) {
        this.backtraces = backtraces;
    }

    /**
     * Returns the backtraces not decoded yet.
     * 
     * @return an array of bytes
     */
    public byte[] getRawBacktraces() {
        return rawBacktraces;
    }

    /**
     * Sets the backtraces not decoded yet.
     * 
     * @param rawBacktraces
     *            an array of bytes
     */
    public void setRawBacktraces( byte[] rawBacktraces ) {
        this.rawBacktraces = rawBacktraces;
    }

}
