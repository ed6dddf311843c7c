package com.syroto.tm.core.services.trace;

import java.util.List;

/**
 * Receives local and remote traces.
 */
public interface ISimpleTraceListener {

	/**
	 * A remote (compressed) trace: its text is found on the PC from its message id.
	 * 
	 * @param timestamp
	 *            ms since the epoch
	 * @param traceId
	 *            the flow id
	 * @param level
	 *            the 0-based level
	 * @param msgId
	 *            the message id
	 * @param args
	 *            the numeric arguments, never null
	 * @param isFromRTE
	 *            true when sent by the remote task environment
	 */
	void onRemoteTrace(long timestamp, Integer traceId, Integer level, Integer msgId, List<Number> args, boolean isFromRTE);

	/**
	 * A local trace: its printf-style format comes with it.
	 * 
	 * @param timestamp
	 *            ms since the epoch
	 * @param traceId
	 *            the flow id
	 * @param level
	 *            the 0-based level
	 * @param msg
	 *            the format string
	 * @param args
	 *            the numeric arguments, never null
	 * @param isFromRTE
	 *            true when sent by the remote task environment
	 */
	void onLocalTrace(long timestamp, Integer traceId, Integer level, String msg, List<Number> args, boolean isFromRTE);
}
