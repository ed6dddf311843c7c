package com.syroto.tm.core.services.trace;

import java.util.List;
import java.util.Map;

/**
 * Traces of one port's target in development mode. Registered in the OSGi registry under this
 * interface name, with the String property "port" = the port name. Listeners are called on the
 * link's thread; a listener may remove itself, or send a request, from inside its callback.
 */
public interface ITraceService {

	/**
	 * @param listener
	 *            receives every local and remote trace
	 */
	void addSimpleTraceListener(ISimpleTraceListener listener);

	/**
	 * @param listener
	 *            a listener added by {@link #addSimpleTraceListener(ISimpleTraceListener)}
	 */
	void removeTraceListener(ISimpleTraceListener listener);

	/**
	 * @param listener
	 *            receives every dump trace
	 */
	void addDumpTraceListener(IDumpTraceListener listener);

	/**
	 * @param listener
	 *            a listener added by {@link #addDumpTraceListener(IDumpTraceListener)}
	 */
	void removeTraceListener(IDumpTraceListener listener);

	/**
	 * @param listener
	 *            receives the stored backtrace records
	 */
	void addBacktraceListener(IBacktraceListener listener);

	/**
	 * @param listener
	 *            a listener added by {@link #addBacktraceListener(IBacktraceListener)}
	 */
	void removeBacktraceListener(IBacktraceListener listener);

	/**
	 * Sets all the levels of one trace flow on the target.
	 * 
	 * @param flowId
	 *            the flow id
	 * @param levels
	 *            32 values, index i = level i+1
	 */
	void setTraceLevel(Integer flowId, Boolean[] levels);

	/**
	 * Disables every level of every flow on the target.
	 */
	void resetTraceLevels();

	/**
	 * @return the target's trace flows, id to name, known once the service is registered
	 */
	Map<Integer, String> getTraceLabels();

	/**
	 * @return the target's current levels, flow id to 32 values (index = 0-based level); a new map
	 *         at each call
	 */
	Map<Integer, List<Boolean>> getTraceLevels();

	/**
	 * Asks the target for its RTK status: it answers with local traces, a start marker, one line of
	 * six numbers per heap block or task, and an end marker, on the flows the caller enabled.
	 */
	void requestRtkStatus();

	/**
	 * Asks the target for its stored backtrace records; each one comes to the backtrace listeners,
	 * preceded by a local trace naming the exception.
	 */
	void requestBacktraces();

	/**
	 * Erases the target's stored backtrace records.
	 */
	void clearBacktraces();
}
