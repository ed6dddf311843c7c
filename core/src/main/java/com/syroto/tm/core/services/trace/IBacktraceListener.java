package com.syroto.tm.core.services.trace;

/**
 * Receives the target's stored backtrace records.
 */
public interface IBacktraceListener {

	/**
	 * @param data
	 *            one raw record: the call stack's return addresses, 32-bit big-endian, innermost
	 *            first, as the unwinder decodes it
	 */
	void onBacktrace(byte[] data);
}
