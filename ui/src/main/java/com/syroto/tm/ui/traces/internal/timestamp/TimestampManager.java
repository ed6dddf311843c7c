package com.syroto.tm.ui.traces.internal.timestamp;

import com.syroto.tm.ui.traces.internal.FormattedTrace;

/**
 * This class manage the duplicated timestamps. So it will
 * distinguish two messages having the same timestamp. </br> The used key is an
 * timestamp
 */
public class TimestampManager {
	/**
	 * Starts at -1 so the first trace normally gets ID 1.
	 */
	private volatile long lastTimestamp = -1;
	private volatile long currentTimestampId = 1;

	/**
	 * Generate an ID for a given timestamp Check equality of the last and the
	 * current timestamp, to add a local counter
	 * 
	 * @param trace
	 *            trace to be timed
	 */
	public synchronized void generateTraceTimestampIDForAGivenTime(
			FormattedTrace trace) {
		final long currentTimestamp = trace.getTimestamp();
		// The counter only runs over consecutive traces sharing a timestamp, e.g. timestamps 5, 5,
		// 7, 5 get IDs 1, 2, 1, 1.
		if (lastTimestamp == currentTimestamp) {
			currentTimestampId++;
			trace.setTimestampID(currentTimestampId);
		} else {
			currentTimestampId = 1;
			trace.setTimestampID(currentTimestampId);
		}
		lastTimestamp = currentTimestamp;
	}
}
