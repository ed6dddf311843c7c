package com.syroto.tm.model.targetmanagement;

import com.syroto.tm.hlservices.backtraces.IHLBacktracesCallback;
import com.syroto.tm.hlservices.heapstatus.IHLHeapStatusCallback;
import com.syroto.tm.hlservices.taskstatus.IHLTaskStatusCallback;
import com.wavecom.spm.model.wpkg.CoreTargetPlatform;
import com.wavecom.spm.model.wpkg.RemoteTracesDatabase;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The target detected on a port: what it told about itself, its trace flows and levels, and the
 * files the user chose to decode what it sends. Its used firmware (inherited) is the installed
 * firmware package matching the target's firmware, or null.
 */
public interface Target extends CoreTargetPlatform {

	/**
	 * @return the wireless CPU type, or null
	 */
	String getWCPUType();

	/**
	 * @return the serial number, or null
	 */
	String getSerialNumber();

	/**
	 * @return the IMEI, or null
	 */
	String getIMEI();

	/**
	 * @return the RAM size in bytes, 0 if unknown
	 */
	int getTotalRamSize();

	/**
	 * @return the flash size in bytes, 0 if unknown
	 */
	int getTotalFlashSize();

	/**
	 * @return the size of the Open AT application area in bytes, 0 if unknown
	 */
	int getMaxOatAppFlashSize();

	/**
	 * @return the size of the A&amp;D area in bytes, 0 if unknown
	 */
	int getMaxADFlashSize();

	/**
	 * @return the target's port the computer talks to: 0 none, below 10 a physical port (3 USB),
	 *         else a DLC channel
	 */
	int getLocalPortID();

	/**
	 * @return the bootloader, or null
	 */
	EmbeddedBinary getBootloaderBinary();

	/**
	 * @return the firmware, or null
	 */
	EmbeddedBinary getFirmwareBinary();

	/**
	 * @return the Open AT application, or null
	 */
	OpenAtApplicationBinary getOpenatAppBinary();

	/**
	 * @param flowId
	 *            a trace flow id
	 * @return the flow's name, or the id when the flow is unknown; never null
	 */
	String getTraceLabel(int flowId);

	/**
	 * @return the trace levels, flow id to 32 values (index = 0-based level), or null before the
	 *         first development session; a new map at each change
	 */
	Map<Integer, List<Boolean>> getTraceLevels();

	/**
	 * @return the database decoding remote traces, or null
	 */
	RemoteTracesDatabase getCsvFile();

	/**
	 * @param value
	 *            the database decoding remote traces, or null
	 */
	void setCsvFile(RemoteTracesDatabase value);

	/**
	 * @return the application's symbols file, or null
	 */
	File getSymbolsFile();

	/**
	 * @param value
	 *            the application's symbols file, or null
	 */
	void setSymbolsFile(File value);

	/**
	 * @return the application's AXF file, or null
	 */
	File getAxfFile();

	/**
	 * @param value
	 *            the application's AXF file, or null
	 */
	void setAxfFile(File value);

	/**
	 * Asks the port's heap status service for the heap blocks, decoded with the symbols file, the
	 * trace levels and labels and the used firmware. Nothing happens without the service.
	 * 
	 * @param callback
	 *            receives the blocks, off the UI thread
	 */
	void getHeapStatus(IHLHeapStatusCallback callback);

	/**
	 * Asks the port's task status service for the tasks, decoded as for
	 * {@link #getHeapStatus(IHLHeapStatusCallback)}. Nothing happens without the service.
	 * 
	 * @param callback
	 *            receives the tasks, off the UI thread
	 */
	void getTaskStatus(IHLTaskStatusCallback callback);

	/**
	 * Asks the port's backtrace service for the stored backtraces, decoded with the AXF file, the
	 * used firmware and the WCPU type. The callback is always called: with an empty list when the
	 * service is missing or fails.
	 * 
	 * @param callback
	 *            receives the backtraces, off the UI thread
	 * @param monitor
	 *            the progress monitor, not null
	 */
	void getBacktraces(IHLBacktracesCallback callback, IProgressMonitor monitor);
}
