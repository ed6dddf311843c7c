package com.syroto.tm.core.services.trace;

import java.util.List;

/**
 * Receives dump traces.
 */
public interface IDumpTraceListener {

	/**
	 * @param timestamp
	 *            ms since the epoch
	 * @param traceId
	 *            the flow id
	 * @param line
	 *            the line number of the dump
	 * @param msg
	 *            the format string
	 * @param args
	 *            the numeric arguments, never null
	 */
	void onDumpTrace(long timestamp, Integer traceId, Integer line, String msg, List<Number> args);
}
