package com.syroto.tm.model.targetmanagement;

import com.syroto.tm.core.services.at.IAtListener;
import com.syroto.tm.core.services.detection.IDetectionListener;
import com.syroto.tm.core.services.download.IDownloadCallback;
import com.syroto.tm.core.services.memory.IObjectListener;
import com.syroto.tm.core.services.memory.IRamListener;
import com.syroto.tm.core.services.raw.IRawListener;
import com.syroto.tm.core.services.trace.IDumpTraceListener;
import com.syroto.tm.core.services.trace.ISimpleTraceListener;
import com.syroto.tm.hlservices.flashobject.IHLOpenATObjectListener;
import com.syroto.tm.hlservices.target.IHLOatStateCallback;
import com.syroto.tm.hlservices.target.IHLTimeCallback;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A serial port of the computer, and the façade of the services of the target on it.
 * <p>
 * {@link #open()} and {@link #close()} run on the calling thread (the UI thread). While the port is
 * open, the services registered with its name ("port" property) back the operations below; without
 * them an operation does nothing. Listeners added through the port belong to the open session: they
 * are given to each service of their kind that comes during the session (a mode switch brings new
 * trace and memory services) and are dropped when the port closes. Removing a listener on a closed
 * port, or a null listener, does nothing. Service callbacks come on the services' threads.
 */
public interface ComputerPort extends EObject {

	/**
	 * @return the port's name, the key of the port in {@link TargetManager#getComputerPorts()}
	 */
	String getName();

	/**
	 * @return the state, never null
	 */
	PortState getState();

	/**
	 * @return the mode the target was last detected in, kept after close; never null
	 */
	TargetState getLastDetectedTargetState();

	/**
	 * @return SERIAL or USB, never null
	 */
	PortType getType();

	/**
	 * @return the project associated with the port, or null
	 */
	IProject getAssociatedProject();

	/**
	 * @return the target while one answers on the open port (then {@link #getTarget()}), else null
	 */
	Target getConnectedTo();

	/**
	 * @return the target last detected on the port, kept after close; null before any detection
	 */
	Target getTarget();

	/**
	 * @return the baud rate the port opens at ("115200" by default)
	 */
	String getBaudrate();

	/**
	 * @param value
	 *            the baud rate the port opens at, one of {@link #getAvailableBaudrates()}
	 */
	void setBaudrate(String value);

	/**
	 * @param value
	 *            the data bits the port opens with, one of {@link #getAvailableDataBits()}
	 */
	void setDatabit(String value);

	/**
	 * @param value
	 *            the parity the port opens with, one of {@link #getAvailableParities()}
	 */
	void setParity(String value);

	/**
	 * @param value
	 *            the stop bits the port opens with, one of {@link #getAvailableStopBits()}
	 */
	void setStopbit(String value);

	/**
	 * @param value
	 *            the flow control the port opens with, one of {@link #getAvailableFlowControls()}
	 */
	void setFlowControl(String value);

	/**
	 * @return the baud rates a port can open at
	 */
	String[] getAvailableBaudrates();

	/**
	 * @return the data bits a port can open with
	 */
	String[] getAvailableDataBits();

	/**
	 * @return the parities a port can open with
	 */
	String[] getAvailableParities();

	/**
	 * @return the stop bits a port can open with
	 */
	String[] getAvailableStopBits();

	/**
	 * @return the flow controls a port can open with
	 */
	String[] getAvailableFlowControls();

	/**
	 * Opens the closed port with its serial settings, detects the target on it and reads the
	 * target's information (waiting for it 10 s at most): CLOSED, OPENING, then OPENED. Nothing
	 * happens unless the port is CLOSED.
	 * 
	 * @throws IOException
	 *             if the port cannot be opened; it is then CLOSED again (through CLOSING)
	 */
	void open() throws IOException;

	/**
	 * Closes the open port (CLOSING, then CLOSED). A target in development mode is first switched to
	 * production mode when the UI preference MAIN__SWITCH_TO_PROD_ON_CLOSE says so (default true).
	 * Nothing happens unless the port is OPENED.
	 */
	void close();

	/**
	 * Reads the target's information and trace flows again.
	 */
	void requestRefresh();

	/**
	 * Resets the target; it stays in development mode when the UI preference
	 * MAIN__SERIAL_PERSIST_DEV_MODE_ON_RESET (serial ports, default true) or
	 * MAIN__USB_PERSIST_DEV_MODE_ON_RESET (USB ports, default false) says so.
	 */
	void restart();

	/**
	 * Switches the target to development mode; the new mode shows in
	 * {@link #getLastDetectedTargetState()}.
	 */
	void switchToDevMode();

	/**
	 * Switches the target to production mode; the new mode shows in
	 * {@link #getLastDetectedTargetState()}.
	 */
	void switchToProdMode();

	/**
	 * Starts the Open AT application (at+wopen=1).
	 */
	void startAppli();

	/**
	 * Stops the Open AT application (at+wopen=0).
	 */
	void stopAppli();

	/**
	 * @param callback
	 *            receives the target's time, or null on error
	 */
	void getTime(IHLTimeCallback callback);

	/**
	 * @param callback
	 *            receives whether the Open AT application runs
	 */
	void getOatState(IHLOatStateCallback callback);

	/**
	 * @param listener
	 *            receives the AT text the target sends
	 */
	void addAtListener(IAtListener listener);

	/**
	 * @param listener
	 *            a listener added by {@link #addAtListener(IAtListener)}
	 */
	void removeAtListener(IAtListener listener);

	/**
	 * @param command
	 *            the command with its terminator
	 * @param listener
	 *            receives the command's reply, or null
	 */
	void sendAtCommand(String command, IAtListener listener);

	/**
	 * @param listener
	 *            receives the bytes the target sends in production mode
	 */
	void addRawListener(IRawListener listener);

	/**
	 * @param listener
	 *            a listener added by {@link #addRawListener(IRawListener)}
	 */
	void removeRawListener(IRawListener listener);

	/**
	 * @param command
	 *            the bytes to write on the line
	 */
	void sendRawCommand(byte[] command);

	/**
	 * @param listener
	 *            receives the local and remote traces
	 */
	void addSimpleTraceListener(ISimpleTraceListener listener);

	/**
	 * @param listener
	 *            receives the dump traces, while the port is open and again after it reopens
	 */
	void addDumpTraceListener(IDumpTraceListener listener);

	/**
	 * @param listener
	 *            a listener added by {@link #addSimpleTraceListener(ISimpleTraceListener)}
	 */
	void removeTraceListener(ISimpleTraceListener listener);

	/**
	 * @param listener
	 *            a listener added by {@link #addDumpTraceListener(IDumpTraceListener)}, which then
	 *            no longer receives dump traces, even after the port reopens
	 */
	void removeTraceListener(IDumpTraceListener listener);

	/**
	 * Sets the levels of one trace flow on the target; {@link Target#getTraceLevels()} is replaced by
	 * a new map holding them.
	 * 
	 * @param flowId
	 *            the flow id
	 * @param levels
	 *            the flow's levels, index = 0-based level
	 */
	void setTraceLevel(int flowId, List<Boolean> levels);

	/**
	 * Disables every level of every flow on the target; {@link Target#getTraceLevels()} is replaced
	 * by a new map holding them.
	 */
	void resetTraceLevels();

	/**
	 * Erases the backtraces stored on the target.
	 */
	void clearBacktraces();

	/**
	 * @return the first *.symbols file of the associated project, or null
	 */
	IFile getDefaultSymbolsFile();

	/**
	 * @return the first *.axf file of the associated project, or null
	 */
	IFile getDefaultAxfFile();

	/**
	 * @param listener
	 *            receives the RAM read replies
	 */
	void addRamListener(IRamListener listener);

	/**
	 * @param listener
	 *            a listener added by {@link #addRamListener(IRamListener)}, or null
	 */
	void removeRamListener(IRamListener listener);

	/**
	 * @param address
	 *            the first address
	 * @param length
	 *            the number of bytes to read
	 */
	void requestRamValue(int address, int length);

	/**
	 * @param address
	 *            the first address
	 * @param bytes
	 *            the bytes (0-255)
	 * @param size
	 *            the number of bytes to write
	 */
	void writeRam(int address, List<Integer> bytes, int size);

	/**
	 * @param address
	 *            the first address
	 * @param bytes
	 *            the bytes (0-255)
	 * @param size
	 *            the number of bytes to write
	 */
	void writeEeprom(int address, List<Integer> bytes, int size);

	/**
	 * @param listener
	 *            receives the flash-object replies
	 */
	void addObjectListener(IObjectListener listener);

	/**
	 * @param listener
	 *            a listener added by {@link #addObjectListener(IObjectListener)}
	 */
	void removeObjectListener(IObjectListener listener);

	/**
	 * @param address
	 *            the id of the flash object to read
	 */
	void requestObjectValue(Number address);

	/**
	 * @param address
	 *            the object id
	 * @param bytes
	 *            the bytes (0-255)
	 * @param size
	 *            the number of bytes to write
	 */
	void writeObject(int address, List<Integer> bytes, int size);

	/**
	 * @param address
	 *            the id of the flash object to delete
	 */
	void deleteObject(Number address);

	/**
	 * Asks for the Open AT flash partitions.
	 */
	void requestOpenATPartitions();

	/**
	 * @param listener
	 *            receives the Open AT flash partitions
	 */
	void addOpenATObjectListener(IHLOpenATObjectListener listener);

	/**
	 * @param listener
	 *            a listener added by {@link #addOpenATObjectListener(IHLOpenATObjectListener)}
	 */
	void removeOpenATObjectListener(IHLOpenATObjectListener listener);

	/**
	 * @param baudRates
	 *            the baud rates {@link #startPollingForConnection()} polls at
	 */
	void setDetectedBaudRates(EList<String> baudRates);

	/**
	 * @param listener
	 *            told when a target answers the polling; it may remove itself from its callback
	 */
	void addConnectionListener(IDetectionListener listener);

	/**
	 * @param listener
	 *            a listener added by {@link #addConnectionListener(IDetectionListener)}
	 */
	void removeConnectionListener(IDetectionListener listener);

	/**
	 * Polls the target until it answers.
	 */
	void startPollingForConnection();

	/**
	 * Stops polling; it may be called from any thread.
	 */
	void stopPolling();

	/**
	 * Downloads a .dwl file to the target; without a download service the callback gets onError.
	 * 
	 * @param path
	 *            the absolute path of the file
	 * @param switchToDownloadMode
	 *            true to send at+wdwl first
	 * @param reboot
	 *            true to reset the target once the file is sent
	 * @param callback
	 *            follows the download, on the download thread
	 */
	void downloadFile(String path, boolean switchToDownloadMode, boolean reboot, IDownloadCallback callback);

	/**
	 * Cancels the running download: its callback gets onCancel.
	 */
	void cancelDownload();
}
