/*
 * Keeps one port's EMF features and sends its operations to the services of a PortSession, which
 * exists only between open and close. open() moves the port to OPENING, builds the session and
 * copies the kept dump listeners into it, then opens the line through the port manager. It then
 * asks the status service for the mode and passes that mode through modeChanged, which creates the
 * target on first detection and starts reading its information. open() waits up to ten seconds for
 * that information, sets OPENED and only then sets connectedTo. The session's callbacks
 * (modeChanged, serviceAdded, serviceRemoved, replies) carry the session they belong to and do
 * nothing once it is no longer the current one. Every notification is handed to ModelThread.exec,
 * while the field values change at once on the calling thread.
 */
package com.syroto.tm.model.targetmanagement.impl;

import com.syroto.tm.core.services.at.IAtListener;
import com.syroto.tm.core.services.at.IAtService;
import com.syroto.tm.core.services.detection.IDetectionListener;
import com.syroto.tm.core.services.detection.IDetectionService;
import com.syroto.tm.core.services.download.IDownloadCallback;
import com.syroto.tm.core.services.download.IDownloadService;
import com.syroto.tm.core.services.memory.IMemoryService;
import com.syroto.tm.core.services.memory.IObjectListener;
import com.syroto.tm.core.services.memory.IRamListener;
import com.syroto.tm.core.services.portmanager.IPortManagerService;
import com.syroto.tm.core.services.raw.IRawListener;
import com.syroto.tm.core.services.raw.IRawService;
import com.syroto.tm.core.services.status.IStatusService;
import com.syroto.tm.core.services.status.ITargetModeListener;
import com.syroto.tm.core.services.status.TargetMode;
import com.syroto.tm.core.services.trace.IDumpTraceListener;
import com.syroto.tm.core.services.trace.ISimpleTraceListener;
import com.syroto.tm.core.services.trace.ITraceService;
import com.syroto.tm.hlservices.backtraces.IHLBacktraceService;
import com.syroto.tm.hlservices.flashobject.IHLOpenATObjectListener;
import com.syroto.tm.hlservices.flashobject.IHLOpenATObjectService;
import com.syroto.tm.hlservices.target.IHLOatStateCallback;
import com.syroto.tm.hlservices.target.IHLTargetInfosCallback;
import com.syroto.tm.hlservices.target.IHLTargetService;
import com.syroto.tm.hlservices.target.IHLTimeCallback;
import com.syroto.tm.hlservices.target.SoftwareInfosBean;
import com.syroto.tm.model.Activator;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.targetmanagement.PortType;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.model.targetmanagement.TargetState;
import com.syroto.tm.model.targetmanagement.TargetmanagementFactory;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.wavecom.spm.model.wpkg.Firmware;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * A serial port of the computer and the façade of its services. The model's own changes happen on
 * the UI thread (see {@link ModelThread}); service callbacks handed in by callers stay on the
 * services' threads.
 */
public class ComputerPortImpl extends EObjectImpl implements ComputerPort {

	/** UI preference: switch the target to production mode when its port closes. */
	static final String SWITCH_TO_PROD_ON_CLOSE = "MAIN__SWITCH_TO_PROD_ON_CLOSE"; //$NON-NLS-1$

	/** UI preference: a serial port's target stays in development mode across a reset. */
	static final String SERIAL_PERSIST_DEV_MODE_ON_RESET = "MAIN__SERIAL_PERSIST_DEV_MODE_ON_RESET"; //$NON-NLS-1$

	/** UI preference: a USB port's target stays in development mode across a reset. */
	static final String USB_PERSIST_DEV_MODE_ON_RESET = "MAIN__USB_PERSIST_DEV_MODE_ON_RESET"; //$NON-NLS-1$

	/** How long close() waits for the target to switch to production mode, in ms. */
	private static final long SWITCH_TIMEOUT = 5000;

	/** How long open() waits for the target's information, in ms. */
	private static final long INFOS_TIMEOUT = 10000;

	/**
	 * Initial serial settings. eIsSet and eUnset use the default declared by the EClass, not these
	 * constants, so the two must agree for an untouched port to read as unset.
	 */
	static final String BAUDRATE_EDEFAULT = "115200"; //$NON-NLS-1$

	static final String DATABIT_EDEFAULT = "8"; //$NON-NLS-1$

	static final String PARITY_EDEFAULT = "none"; //$NON-NLS-1$

	static final String STOPBIT_EDEFAULT = "1"; //$NON-NLS-1$

	static final String FLOW_CONTROL_EDEFAULT = "hardware"; //$NON-NLS-1$

	/**
	 * The allowed values; the getAvailable methods return clones, so callers cannot change these
	 * shared arrays.
	 */
	private static final String[] BAUDRATES = { "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400", "460800", "921600" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$

	private static final String[] DATA_BITS = { "5", "6", "7", "8" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private static final String[] PARITIES = { "none", "odd", "even", "mark", "space" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	private static final String[] STOP_BITS = { "1", "1.5", "2" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private static final String[] FLOW_CONTROLS = { "none", "hardware", "xon/xoff" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Key of the port in the manager's map; set only by the constructor or eSet, as no public
	 * setter exists.
	 */
	protected String name;

	/**
	 * Moved only through setState, which turns null into CLOSED; open() and close() check it to
	 * decide whether to act.
	 */
	protected PortState state = PortState.CLOSED;

	/**
	 * Survives close(): it is updated by modeChanged and by a successful switch to production mode
	 * in close(), never reset.
	 */
	protected TargetState lastDetectedTargetState = TargetState.UNKNOWN;

	/**
	 * Derived from the name by the constructor; otherwise changed only through eSet.
	 */
	protected PortType type = PortType.SERIAL;

	protected IProject associatedProject;

	/**
	 * The same object as target while a target answers on the OPENED port, and null otherwise; not
	 * a containment, so changing it leaves the target's container alone.
	 */
	protected Target connectedTo;

	/**
	 * Contained target, created at the first detection and reused by every later session and mode
	 * change.
	 */
	protected Target target;

	/**
	 * Read only by open(), which passes the settings to the port manager; changing them on an open
	 * port affects the next open only.
	 */
	protected String baudrate = BAUDRATE_EDEFAULT;

	protected String databit = DATABIT_EDEFAULT;

	protected String parity = PARITY_EDEFAULT;

	protected String stopbit = STOPBIT_EDEFAULT;

	protected String flowControl = FLOW_CONTROL_EDEFAULT;

	/** The open session, null while the port is not open. */
	private volatile PortSession session;

	/**
	 * The dump trace listeners: unlike the others they stay until removed, given to each session
	 * (the Traces page adds its own while its port is open).
	 */
	private final List<IDumpTraceListener> dumpTraceListeners = new ArrayList<IDumpTraceListener>();

	/**
	 * Leaves name null and type SERIAL.
	 */
	protected ComputerPortImpl() {
		super();
	}

	/**
	 * @param name
	 *            the port's name; "USB" or "ACM" in it makes a USB port
	 */
	ComputerPortImpl(String name) {
		this.name = name;
		// The name must be non-null. For example, "/dev/ttyUSB0" and "/dev/ttyacm0" (upper-cased
		// to contain ACM) both give USB, while "COM3" gives SERIAL.
		String upper = name.toUpperCase();
		this.type = upper.contains("USB") || upper.contains("ACM") ? PortType.USB : PortType.SERIAL; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected EClass eStaticClass() {
		// The ComputerPort class of the registered package, whose feature ids the switches below
		// follow.
		return TargetmanagementPackage.eINSTANCE.getComputerPort();
	}

	/* ------------------------------------------------------------------ features */

	public String getName() {
		return name;
	}

	public PortState getState() {
		return state;
	}

	public void setState(PortState newState) {
		PortState old = state;
		// A SET notification goes out even when the state does not change, as notifySet does not
		// compare the old and new values.
		state = newState == null ? PortState.CLOSED : newState;
		notifySet(TargetmanagementPackage.COMPUTER_PORT__STATE, old, state);
	}

	public TargetState getLastDetectedTargetState() {
		return lastDetectedTargetState;
	}

	public void setLastDetectedTargetState(TargetState newState) {
		TargetState old = lastDetectedTargetState;
		// Null becomes UNKNOWN, whose empty literal shows no mode.
		lastDetectedTargetState = newState == null ? TargetState.UNKNOWN : newState;
		notifySet(TargetmanagementPackage.COMPUTER_PORT__LAST_DETECTED_TARGET_STATE, old, lastDetectedTargetState);
	}

	public PortType getType() {
		return type;
	}

	public IProject getAssociatedProject() {
		return associatedProject;
	}

	public void setAssociatedProject(IProject newAssociatedProject) {
		IProject old = associatedProject;
		associatedProject = newAssociatedProject;
		notifySet(TargetmanagementPackage.COMPUTER_PORT__ASSOCIATED_PROJECT, old, associatedProject);
	}

	public Target getConnectedTo() {
		return connectedTo;
	}

	public void setConnectedTo(Target newConnectedTo) {
		Target old = connectedTo;
		connectedTo = newConnectedTo;
		notifySet(TargetmanagementPackage.COMPUTER_PORT__CONNECTED_TO, old, connectedTo);
	}

	public Target getTarget() {
		return target;
	}

	/**
	 * Sets the contained target as EMF does: the old one leaves, the new one enters.
	 */
	public void setTarget(Target newTarget) {
		// The same instance again: no inverse calls and no notification.
		if (newTarget == target) {
			return;
		}
		NotificationChain msgs = null;
		if (target != null) {
			// EOPPOSITE_FEATURE_BASE minus the feature id is EMF's id for a containment without an
			// opposite. It clears the old target's container link, and the next call sets the new
			// target's container link to this port.
			msgs = ((InternalEObject) target).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - TargetmanagementPackage.COMPUTER_PORT__TARGET, null, msgs);
		}
		if (newTarget != null) {
			msgs = ((InternalEObject) newTarget).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - TargetmanagementPackage.COMPUTER_PORT__TARGET, null, msgs);
		}
		// The field changes only after both inverse calls, and the chain is dispatched once, so
		// listeners get the container and SET notifications together; dispatch goes through this
		// object's eNotify, that is, through ModelThread.
		msgs = basicSetTarget(newTarget, msgs);
		if (msgs != null) {
			msgs.dispatch();
		}
	}

	private NotificationChain basicSetTarget(Target newTarget, NotificationChain msgs) {
		Target old = target;
		target = newTarget;
		// The notification is built only when adapters are attached; with none, msgs may stay null
		// and nothing is dispatched.
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, TargetmanagementPackage.COMPUTER_PORT__TARGET, old, newTarget);
			if (msgs == null) {
				msgs = notification;
			} else {
				msgs.add(notification);
			}
		}
		return msgs;
	}

	public String getBaudrate() {
		return baudrate;
	}

	public void setBaudrate(String newBaudrate) {
		String old = baudrate;
		baudrate = newBaudrate;
		notifySet(TargetmanagementPackage.COMPUTER_PORT__BAUDRATE, old, baudrate);
	}

	public String getDatabit() {
		return databit;
	}

	public void setDatabit(String newDatabit) {
		String old = databit;
		databit = newDatabit;
		notifySet(TargetmanagementPackage.COMPUTER_PORT__DATABIT, old, databit);
	}

	public String getParity() {
		return parity;
	}

	public void setParity(String newParity) {
		String old = parity;
		parity = newParity;
		notifySet(TargetmanagementPackage.COMPUTER_PORT__PARITY, old, parity);
	}

	public String getStopbit() {
		return stopbit;
	}

	public void setStopbit(String newStopbit) {
		String old = stopbit;
		stopbit = newStopbit;
		notifySet(TargetmanagementPackage.COMPUTER_PORT__STOPBIT, old, stopbit);
	}

	public String getFlowControl() {
		return flowControl;
	}

	public void setFlowControl(String newFlowControl) {
		String old = flowControl;
		flowControl = newFlowControl;
		notifySet(TargetmanagementPackage.COMPUTER_PORT__FLOW_CONTROL, old, flowControl);
	}

	public String[] getAvailableBaudrates() {
		// A copy, so a caller editing the array leaves BAUDRATES intact.
		return BAUDRATES.clone();
	}

	public String[] getAvailableDataBits() {
		return DATA_BITS.clone();
	}

	public String[] getAvailableParities() {
		return PARITIES.clone();
	}

	public String[] getAvailableStopBits() {
		return STOP_BITS.clone();
	}

	public String[] getAvailableFlowControls() {
		return FLOW_CONTROLS.clone();
	}

	/* ------------------------------------------------------------------ life cycle */

	public void open() throws IOException {
		// OPENING, OPENED and CLOSING return at once, so a second open() during opening does
		// nothing and throws nothing.
		if (state != PortState.CLOSED) {
			return;
		}
		// OPENING is set before anything can fail, so every failure goes OPENING, CLOSING, CLOSED.
		setState(PortState.OPENING);
		IPortManagerService manager = Activator.getPortManager();
		PortSession newSession = null;
		try {
			// A missing port manager is reported like a line that fails to open: it is caught
			// below, and the IOException reaches the caller after the port is CLOSED.
			if (manager == null) {
				throw new IOException("No port manager to open " + name); //$NON-NLS-1$
			}
			newSession = new PortSession(this, Activator.getContext());
			// The dump listeners kept across sessions are copied in before the session is
			// published and opened.
			for (IDumpTraceListener listener : dumpTraceListeners) {
				newSession.dumpTrace.add(listener);
			}
			// The session is made current before it opens, because every callback compares its
			// session with the current one; set later, callbacks made while it opens would be
			// dropped as stale.
			session = newSession;
			newSession.open();
			// The line opens with the settings of the moment; later setter calls do not reach it.
			manager.openPort(name, baudrate, databit, parity, stopbit, flowControl);
		} catch (IOException | RuntimeException e) {
			// The session is cleared before it is closed, so anything it reports while closing
			// counts as stale, and the original exception is rethrown unchanged.
			session = null;
			if (newSession != null) {
				newSession.close();
			}
			setState(PortState.CLOSING);
			setState(PortState.CLOSED);
			throw e;
		}
		// Without a status service the mode counts as NONE: the port still becomes OPENED, but
		// with no target connected.
		IStatusService status = newSession.get(IStatusService.class);
		TargetMode mode = status == null ? TargetMode.NONE : status.getTargetMode();
		// Called directly, because the status service is asked once here and not told again;
		// modeChanged returns a reader only when a target appears and a target service exists.
		InfosReader infos = modeChanged(newSession, mode);
		if (infos != null) {
			// callers use the target's information as soon as the port is OPENED (download checks)
			try {
				// On timeout the port opens without the information, and the reader's own
				// ModelThread call applies it when it comes, as long as the session is still
				// current. On interruption the flag is restored and opening continues.
				if (infos.received.await(INFOS_TIMEOUT, TimeUnit.MILLISECONDS)) {
					// Applied here on the calling thread; the reader's applied flag then makes its
					// later ModelThread call do nothing.
					infos.apply();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		setState(PortState.OPENED);
		// a target is connected once its port is OPENED: what watches the connection finds the port
		// open (the Traces page then listens again)
		if (mode != TargetMode.NONE && session == newSession) {
			setConnectedTo(target);
		}
	}

	public void close() {
		// The volatile field is read once, so the checks and the shutdown below all work on the
		// same session.
		PortSession oldSession = session;
		// Only an OPENED port with a session closes; during OPENING or CLOSING this does nothing.
		if (state != PortState.OPENED || oldSession == null) {
			return;
		}
		setState(PortState.CLOSING);
		IStatusService status = oldSession.get(IStatusService.class);
		// All four conditions must hold: a status service, development mode, the preference (true
		// when unset) and an answer within SWITCH_TIMEOUT. On timeout the last detected mode stays
		// DEVELOPMENT.
		if (status != null && status.getTargetMode() == TargetMode.DEVELOPMENT && Activator.getUiPreference(SWITCH_TO_PROD_ON_CLOSE, true)
				&& switchToProduction(status)) {
			setLastDetectedTargetState(TargetState.PRODUCTION);
		}
		// The session stops being current before the line closes, so the status service going away
		// as the port closes does not start serviceRemoved's shutdown a second time.
		session = null;
		IPortManagerService manager = Activator.getPortManager();
		if (manager != null) {
			manager.closePort(name);
		}
		// The session is closed after the port manager has closed the line.
		oldSession.close();
		setConnectedTo(null);
		setState(PortState.CLOSED);
	}

	/**
	 * Switches the target to production mode and waits for it (mode listeners are told on the
	 * link's thread, so this does not need the UI thread).
	 * 
	 * @return true once the target answers in production mode
	 */
	private static boolean switchToProduction(IStatusService status) {
		// Counted down by the first PRODUCTION report; DEVELOPMENT or NONE reports leave it
		// untouched.
		final CountDownLatch switched = new CountDownLatch(1);
		ITargetModeListener listener = mode -> {
			if (mode == TargetMode.PRODUCTION) {
				switched.countDown();
			}
		};
		// The listener is added before the switch is asked for, so a report that comes at once is
		// not missed, and the finally block removes it whatever happens.
		status.addTargetModeListener(listener);
		try {
			status.switchToProdMode();
			// False when no PRODUCTION report comes within 5000 ms; the caller then leaves the
			// last detected mode as it was.
			return switched.await(SWITCH_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		} finally {
			status.removeTargetModeListener(listener);
		}
	}

	/**
	 * The target's mode as the status service tells it: a target answering is the port's target
	 * (created at the first detection), read again when it appears; NONE leaves the port without
	 * target. A switch between production and development mode brings or takes the services of the
	 * development mode, so the port is briefly without target (its information is not read again):
	 * what watches the connection asks again. Stale sessions are ignored.
	 * 
	 * @return the reading of the target's information started, or null
	 */
	InfosReader modeChanged(PortSession from, TargetMode mode) {
		// A session that is no longer current, whether closed or failed to open, changes nothing
		// and starts no reading.
		if (from != session) {
			return null;
		}
		// The target object stays in place; only the connection is cleared.
		if (mode == TargetMode.NONE) {
			setConnectedTo(null);
			return null;
		}
		TargetState state = mode == TargetMode.DEVELOPMENT ? TargetState.DEVELOPMENT : TargetState.PRODUCTION;
		// Computed before the connection is cleared below. For an OPENED port in production mode
		// that reports DEVELOPMENT, appeared is false: connectedTo goes to null and back to the
		// target, the traces are read, and no information reader is returned. While the port is
		// OPENING, connectedTo is still null, so appeared is true and the information is read.
		boolean appeared = connectedTo == null;
		// Clearing the connection gives watchers a disconnect and reconnect across a mode switch.
		if (!appeared && state != lastDetectedTargetState) {
			setConnectedTo(null);
		}
		setLastDetectedTargetState(state);
		// Created once per port; every later session fills the same target.
		if (target == null) {
			setTarget(TargetmanagementFactory.eINSTANCE.createTarget());
		}
		// while the port opens, open() tells of the target once the port is OPENED
		if (this.state == PortState.OPENED) {
			setConnectedTo(target);
		}
		// Runs for every mode, but does nothing without a trace service.
		readTraces(from);
		return appeared ? readTargetInfos(from) : null;
	}

	/**
	 * A service of the open port came. While the port opens, {@link #open()} reads what it needs
	 * itself; once it is open, a trace service brings the flows, a target service the target's
	 * information.
	 */
	void serviceAdded(PortSession from, Object service) {
		// During OPENING open() does its own reading, so service arrivals are ignored until
		// OPENED.
		if (from != session || state != PortState.OPENED) {
			return;
		}
		if (service instanceof ITraceService) {
			readTraces(from);
		}
		// A target service that comes while no target is connected waits for the next modeChanged
		// to read the information.
		if (service instanceof IHLTargetService && connectedTo != null) {
			readTargetInfos(from);
		}
	}

	/**
	 * A service of the open port went. The status service going while the port is OPENED means the
	 * port was lost: it closes.
	 */
	void serviceRemoved(PortSession from, Object service) {
		// Only losing the status service on an OPENED port counts as a lost line; other services,
		// or any loss during OPENING or CLOSING, are ignored.
		if (from != session || state != PortState.OPENED || !(service instanceof IStatusService)) {
			return;
		}
		// Unlike close(), this neither switches the target to production mode nor asks the port
		// manager to close the line. The states go CLOSING then CLOSED, so watchers see the same
		// sequence.
		session = null;
		from.close();
		setConnectedTo(null);
		setState(PortState.CLOSING);
		setState(PortState.CLOSED);
	}

	/**
	 * The target's information, as it comes (on the link's thread), and its setting into the
	 * target, once (on the UI thread, or by {@link ComputerPortImpl#open()} waiting for it).
	 */
	private final class InfosReader implements IHLTargetInfosCallback {

		/**
		 * open() waits on it; it is counted down after the fields are stored.
		 */
		final CountDownLatch received = new CountDownLatch(1);

		private final PortSession from;

		private final TargetImpl into;

		/**
		 * Written on the link's thread in a block synchronized on this reader and read in the
		 * synchronized apply(), so apply sees a complete set.
		 */
		private SoftwareInfosBean bean;

		private String wcpuType;

		private Firmware firmware;

		/**
		 * Makes setInfos run at most once, whichever of open() and the ModelThread call gets there
		 * first.
		 */
		private boolean applied;

		InfosReader(PortSession from, TargetImpl into) {
			this.from = from;
			this.into = into;
		}

		/**
		 * The parameters are (bean, product type, WCPU type, firmware), as the target service calls
		 * it, whatever their names in IHLTargetInfosCallback.
		 */
		public void targetInfosReceived(SoftwareInfosBean newBean, String productType, String newWcpuType, Firmware newFirmware) {
			synchronized (this) {
				bean = newBean;
				wcpuType = newWcpuType;
				firmware = newFirmware;
			}
			// Counted down outside the lock, after the fields are stored, so open() wakes up to
			// complete data.
			received.countDown();
			// Also queued for the model thread, so information that comes after open() has stopped
			// waiting still reaches the target.
			ModelThread.exec(this::apply);
		}

		synchronized void apply() {
			// The volatile session is read at apply time: information from a session closed in the
			// meantime is dropped.
			if (!applied && from == session) {
				applied = true;
				into.setInfos(bean, wcpuType, firmware);
			}
		}
	}

	/**
	 * Reads the target's information, IMEI and serial number into the target.
	 * 
	 * @return the reading, or null without target service
	 */
	private InfosReader readTargetInfos(final PortSession from) {
		// A null return means there is nothing to wait for; open() then moves straight to OPENED.
		IHLTargetService service = from.get(IHLTargetService.class);
		if (service == null || target == null) {
			return null;
		}
		// Relies on the target being a TargetImpl, as the factory's createTarget gives.
		final TargetImpl into = (TargetImpl) target;
		InfosReader infos = new InfosReader(from, into);
		service.getTargetInfos(infos);
		// The IMEI and serial number are applied separately on the model thread, each only if the
		// session is still current. They are not part of the latch, so open() does not wait for
		// them.
		service.getIMEI(imei -> ModelThread.exec(() -> {
			if (from == session) {
				into.setIMEI(imei);
			}
		}));
		service.getSerialNumber(serialNumber -> ModelThread.exec(() -> {
			if (from == session) {
				into.setSerialNumber(serialNumber);
			}
		}));
		return infos;
	}

	/**
	 * Reads the trace flows' names and levels into the target, in development mode.
	 */
	private void readTraces(PortSession from) {
		ITraceService service = from.get(ITraceService.class);
		if (service != null && target != null) {
			TargetImpl into = (TargetImpl) target;
			// The labels are copied into a new map, while the levels go in as the service returns
			// them.
			into.setTraceLabels(new HashMap<Integer, String>(service.getTraceLabels()));
			into.setTraceLevels(service.getTraceLevels());
		}
	}

	/**
	 * @return a service of the open port, or null
	 */
	<S> S service(Class<S> type) {
		// One volatile read, so the null check and the lookup use the same session.
		PortSession current = session;
		return current == null ? null : current.get(type);
	}

	public void requestRefresh() {
		PortSession current = session;
		// Does nothing unless a target is connected on an open port.
		if (current != null && connectedTo != null) {
			readTargetInfos(current);
			readTraces(current);
		}
	}

	public void restart() {
		IStatusService status = service(IStatusService.class);
		if (status != null) {
			boolean usb = type == PortType.USB;
			// The preference key depends on the port type, and an unset preference defaults to
			// !usb: true for serial ports, false for USB.
			status.restart(Activator.getUiPreference(usb ? USB_PERSIST_DEV_MODE_ON_RESET : SERIAL_PERSIST_DEV_MODE_ON_RESET, !usb));
		}
	}

	public void switchToDevMode() {
		IStatusService status = service(IStatusService.class);
		if (status != null) {
			status.switchToDevMode();
		}
	}

	public void switchToProdMode() {
		IStatusService status = service(IStatusService.class);
		if (status != null) {
			status.switchToProdMode();
		}
	}

	public void startAppli() {
		runAppli(true);
	}

	public void stopAppli() {
		runAppli(false);
	}

	/**
	 * Starts or stops the Open AT application; once the target accepts, the application binary
	 * shows it.
	 */
	private void runAppli(final boolean start) {
		// The session at send time; a reply that comes after the port closed or reopened updates
		// nothing.
		final PortSession from = session;
		IAtService at = service(IAtService.class);
		if (at == null) {
			return;
		}
		at.sendAtCommand(start ? "at+wopen=1\r" : "at+wopen=0\r", new IAtListener() { //$NON-NLS-1$ //$NON-NLS-2$
			public void onATMessage(String value) {
				ModelThread.exec(() -> {
					// Any AT text in reply counts as accepted, and the flag is set only when the
					// target has an application binary.
					if (from == session && target != null && target.getOpenatAppBinary() != null) {
						target.getOpenatAppBinary().setStarted(start);
					}
				});
			}

			public void onError() {
				// the state stays as it was
			}
		});
	}

	public void getTime(IHLTimeCallback callback) {
		IHLTargetService service = service(IHLTargetService.class);
		if (service != null) {
			service.getTime(callback);
		} else {
			// Without a target service the callback gets null at once, on the caller's thread;
			// getOatState below makes no call at all in that case.
			callback.timeReceived(null);
		}
	}

	public void getOatState(IHLOatStateCallback callback) {
		IHLTargetService service = service(IHLTargetService.class);
		if (service != null) {
			service.getOatState(callback);
		}
	}

	/* ------------------------------------------------------------------ AT and raw */

	public void addAtListener(IAtListener listener) {
		PortSession current = session;
		if (current != null) {
			// Added only to the current session's set; a listener added while the port is closed
			// is not kept for a later open, unlike the dump listeners.
			current.at.add(listener);
		}
	}

	public void removeAtListener(IAtListener listener) {
		PortSession current = session;
		if (current != null) {
			current.at.remove(listener);
		}
	}

	public void sendAtCommand(String command, IAtListener listener) {
		IAtService at = service(IAtService.class);
		if (at != null) {
			at.sendAtCommand(command, listener);
		}
	}

	public void addRawListener(IRawListener listener) {
		PortSession current = session;
		if (current != null) {
			current.raw.add(listener);
		}
	}

	public void removeRawListener(IRawListener listener) {
		PortSession current = session;
		if (current != null) {
			current.raw.remove(listener);
		}
	}

	public void sendRawCommand(byte[] command) {
		IRawService raw = service(IRawService.class);
		if (raw != null) {
			raw.sendRawCommand(command);
		}
	}

	/* ------------------------------------------------------------------ traces */

	public void addSimpleTraceListener(ISimpleTraceListener listener) {
		PortSession current = session;
		if (current != null) {
			current.simpleTrace.add(listener);
		}
	}

	public void addDumpTraceListener(IDumpTraceListener listener) {
		// Kept in the port's own list first, so later sessions get it too; the list allows
		// duplicates, and a listener added twice is added twice.
		dumpTraceListeners.add(listener);
		PortSession current = session;
		if (current != null) {
			current.dumpTrace.add(listener);
		}
	}

	public void removeTraceListener(ISimpleTraceListener listener) {
		PortSession current = session;
		if (current != null) {
			current.simpleTrace.remove(listener);
		}
	}

	public void removeTraceListener(IDumpTraceListener listener) {
		// Removing it from the kept list stops later sessions from getting it; ArrayList.remove
		// drops only the first copy.
		dumpTraceListeners.remove(listener);
		PortSession current = session;
		if (current != null) {
			current.dumpTrace.remove(listener);
		}
	}

	public void setTraceLevel(int flowId, List<Boolean> levels) {
		ITraceService trace = service(ITraceService.class);
		if (trace == null) {
			return;
		}
		// The levels go to the target first. A null list throws here, before the service is
		// called.
		trace.setTraceLevel(flowId, levels.toArray(new Boolean[levels.size()]));
		if (target != null) {
			// A null map, before the first development session, starts empty; otherwise it is
			// copied, so adapters get a SET between two distinct maps. For example, {1=[...]} with
			// flow 5 set becomes a new map holding flows 1 and 5.
			Map<Integer, List<Boolean>> newLevels = target.getTraceLevels() == null ? new HashMap<Integer, List<Boolean>>()
					: new HashMap<Integer, List<Boolean>>(target.getTraceLevels());
			newLevels.put(flowId, new ArrayList<Boolean>(levels));
			((TargetImpl) target).setTraceLevels(newLevels);
		}
	}

	public void resetTraceLevels() {
		ITraceService trace = service(ITraceService.class);
		if (trace == null) {
			return;
		}
		trace.resetTraceLevels();
		// Only flows already in the model are rewritten, each as falses of its own length: a flow
		// with 32 levels becomes 32 FALSE. With a null map the target is reset but the model is
		// left as it is.
		if (target != null && target.getTraceLevels() != null) {
			Map<Integer, List<Boolean>> newLevels = new HashMap<Integer, List<Boolean>>();
			for (Map.Entry<Integer, List<Boolean>> flow : target.getTraceLevels().entrySet()) {
				newLevels.put(flow.getKey(), new ArrayList<Boolean>(Collections.nCopies(flow.getValue().size(), Boolean.FALSE)));
			}
			((TargetImpl) target).setTraceLevels(newLevels);
		}
	}

	public void clearBacktraces() {
		IHLBacktraceService backtraces = service(IHLBacktraceService.class);
		if (backtraces != null) {
			backtraces.clearBacktraces();
		}
	}

	public IFile getDefaultSymbolsFile() {
		return findProjectFile("symbols"); //$NON-NLS-1$
	}

	public IFile getDefaultAxfFile() {
		return findProjectFile("axf"); //$NON-NLS-1$
	}

	/**
	 * @return the first file with this extension in the associated project, or null
	 */
	private IFile findProjectFile(final String extension) {
		// No project, or a closed one, gives null without any traversal.
		if (associatedProject == null || !associatedProject.isAccessible()) {
			return null;
		}
		final IFile[] found = new IFile[1];
		try {
			associatedProject.accept(resource -> {
				// equalsIgnoreCase matches "AXF" as well as "axf". A resource without an extension
				// gives null, which never matches.
				if (found[0] == null && resource.getType() == IResource.FILE && extension.equalsIgnoreCase(resource.getFileExtension())) {
					found[0] = (IFile) resource;
				}
				// Returning false once a file is found stops the visitor from going into children,
				// so the first file in visit order wins.
				return found[0] == null;
			});
		} catch (CoreException e) {
			// The error is logged, and whatever was found before it, or null, is returned.
			Activator.log(e);
		}
		return found[0];
	}

	/* ------------------------------------------------------------------ memory */

	public void addRamListener(IRamListener listener) {
		PortSession current = session;
		if (current != null) {
			current.ram.add(listener);
		}
	}

	public void removeRamListener(IRamListener listener) {
		PortSession current = session;
		if (current != null) {
			current.ram.remove(listener);
		}
	}

	public void requestRamValue(int address, int length) {
		IMemoryService memory = service(IMemoryService.class);
		if (memory != null) {
			memory.requestRamValue(address, length);
		}
	}

	public void writeRam(int address, List<Integer> bytes, int size) {
		IMemoryService memory = service(IMemoryService.class);
		if (memory != null) {
			memory.writeRam(address, bytes, size);
		}
	}

	public void writeEeprom(int address, List<Integer> bytes, int size) {
		IMemoryService memory = service(IMemoryService.class);
		if (memory != null) {
			memory.writeEeprom(address, bytes, size);
		}
	}

	public void addObjectListener(IObjectListener listener) {
		PortSession current = session;
		if (current != null) {
			current.object.add(listener);
		}
	}

	public void removeObjectListener(IObjectListener listener) {
		PortSession current = session;
		if (current != null) {
			current.object.remove(listener);
		}
	}

	public void requestObjectValue(Number address) {
		IMemoryService memory = service(IMemoryService.class);
		if (memory != null) {
			// The object id goes to readObject; the reply reaches the listeners added through
			// addObjectListener.
			memory.readObject(address);
		}
	}

	public void writeObject(int address, List<Integer> bytes, int size) {
		IMemoryService memory = service(IMemoryService.class);
		if (memory != null) {
			memory.writeObject(address, bytes, size);
		}
	}

	public void deleteObject(Number address) {
		IMemoryService memory = service(IMemoryService.class);
		if (memory != null) {
			memory.deleteObject(address);
		}
	}

	public void requestOpenATPartitions() {
		IHLOpenATObjectService objects = service(IHLOpenATObjectService.class);
		if (objects != null) {
			objects.requestPartitions();
		}
	}

	public void addOpenATObjectListener(IHLOpenATObjectListener listener) {
		PortSession current = session;
		if (current != null) {
			current.openATObject.add(listener);
		}
	}

	public void removeOpenATObjectListener(IHLOpenATObjectListener listener) {
		PortSession current = session;
		if (current != null) {
			current.openATObject.remove(listener);
		}
	}

	/* ------------------------------------------------------------------ detection and download */

	public void setDetectedBaudRates(EList<String> baudRates) {
		IDetectionService detection = service(IDetectionService.class);
		if (detection != null) {
			// Forwarded only while a detection service exists in the open session; otherwise the
			// list is not kept.
			detection.setDetectedBaudRates(baudRates);
		}
	}

	public void addConnectionListener(IDetectionListener listener) {
		PortSession current = session;
		if (current != null) {
			current.connection.add(listener);
		}
	}

	public void removeConnectionListener(IDetectionListener listener) {
		PortSession current = session;
		if (current != null) {
			current.connection.remove(listener);
		}
	}

	public void startPollingForConnection() {
		IDetectionService detection = service(IDetectionService.class);
		if (detection != null) {
			detection.startPollingForConnection();
		}
	}

	public void stopPolling() {
		IDetectionService detection = service(IDetectionService.class);
		if (detection != null) {
			detection.stopPolling();
		}
	}

	public void downloadFile(String path, boolean switchToDownloadMode, boolean reboot, IDownloadCallback callback) {
		IDownloadService download = service(IDownloadService.class);
		if (download != null) {
			download.downloadFile(path, switchToDownloadMode, reboot, callback);
		} else {
			// Without a download service onError is called at once, on the caller's thread and not
			// the download thread.
			callback.onError();
		}
	}

	public void cancelDownload() {
		IDownloadService download = service(IDownloadService.class);
		if (download != null) {
			download.cancelDownload();
		}
	}

	/* ------------------------------------------------------------------ EMF */

	/**
	 * Sends a SET notification when adapters listen.
	 */
	private void notifySet(int featureID, Object oldValue, Object newValue) {
		// Built only when adapters are attached, and sent without comparing the old and new
		// values.
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, featureID, oldValue, newValue));
		}
	}

	@Override
	public void eNotify(final Notification notification) {
		// Every notification, including the chains dispatched by setTarget, reaches adapters
		// through ModelThread.exec; the field has already changed when the notification is queued.
		ModelThread.exec(() -> super.eNotify(notification));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// Called when EMF moves the target to another container: the field is cleared with a SET
		// notification and no further inverse call.
		switch (featureID) {
		case TargetmanagementPackage.COMPUTER_PORT__TARGET:
			return basicSetTarget(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		// The resolve and coreType flags are not used, as none of these features is a proxy
		// reference.
		switch (featureID) {
		case TargetmanagementPackage.COMPUTER_PORT__NAME:
			return getName();
		case TargetmanagementPackage.COMPUTER_PORT__STATE:
			return getState();
		case TargetmanagementPackage.COMPUTER_PORT__LAST_DETECTED_TARGET_STATE:
			return getLastDetectedTargetState();
		case TargetmanagementPackage.COMPUTER_PORT__TYPE:
			return getType();
		case TargetmanagementPackage.COMPUTER_PORT__ASSOCIATED_PROJECT:
			return getAssociatedProject();
		case TargetmanagementPackage.COMPUTER_PORT__CONNECTED_TO:
			return getConnectedTo();
		case TargetmanagementPackage.COMPUTER_PORT__TARGET:
			return getTarget();
		case TargetmanagementPackage.COMPUTER_PORT__BAUDRATE:
			return getBaudrate();
		case TargetmanagementPackage.COMPUTER_PORT__DATABIT:
			return getDatabit();
		case TargetmanagementPackage.COMPUTER_PORT__PARITY:
			return getParity();
		case TargetmanagementPackage.COMPUTER_PORT__STOPBIT:
			return getStopbit();
		case TargetmanagementPackage.COMPUTER_PORT__FLOW_CONTROL:
			return getFlowControl();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		// Name and type can be changed only here or in the constructor; a null type becomes
		// SERIAL.
		case TargetmanagementPackage.COMPUTER_PORT__NAME:
			String old = name;
			name = (String) newValue;
			notifySet(featureID, old, name);
			return;
		case TargetmanagementPackage.COMPUTER_PORT__STATE:
			setState((PortState) newValue);
			return;
		case TargetmanagementPackage.COMPUTER_PORT__LAST_DETECTED_TARGET_STATE:
			setLastDetectedTargetState((TargetState) newValue);
			return;
		case TargetmanagementPackage.COMPUTER_PORT__TYPE:
			PortType oldType = type;
			type = newValue == null ? PortType.SERIAL : (PortType) newValue;
			notifySet(featureID, oldType, type);
			return;
		case TargetmanagementPackage.COMPUTER_PORT__ASSOCIATED_PROJECT:
			setAssociatedProject((IProject) newValue);
			return;
		case TargetmanagementPackage.COMPUTER_PORT__CONNECTED_TO:
			setConnectedTo((Target) newValue);
			return;
		case TargetmanagementPackage.COMPUTER_PORT__TARGET:
			setTarget((Target) newValue);
			return;
		case TargetmanagementPackage.COMPUTER_PORT__BAUDRATE:
			setBaudrate((String) newValue);
			return;
		case TargetmanagementPackage.COMPUTER_PORT__DATABIT:
			setDatabit((String) newValue);
			return;
		case TargetmanagementPackage.COMPUTER_PORT__PARITY:
			setParity((String) newValue);
			return;
		case TargetmanagementPackage.COMPUTER_PORT__STOPBIT:
			setStopbit((String) newValue);
			return;
		case TargetmanagementPackage.COMPUTER_PORT__FLOW_CONTROL:
			setFlowControl((String) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		// Writes the EClass's default value through eSet: for state, a null default becomes CLOSED
		// in setState; for target, a null default removes the contained target.
		eSet(featureID, eClass().getEStructuralFeature(featureID).getDefaultValue());
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case TargetmanagementPackage.COMPUTER_PORT__NAME:
		case TargetmanagementPackage.COMPUTER_PORT__STATE:
		case TargetmanagementPackage.COMPUTER_PORT__LAST_DETECTED_TARGET_STATE:
		case TargetmanagementPackage.COMPUTER_PORT__TYPE:
		case TargetmanagementPackage.COMPUTER_PORT__ASSOCIATED_PROJECT:
		case TargetmanagementPackage.COMPUTER_PORT__CONNECTED_TO:
		case TargetmanagementPackage.COMPUTER_PORT__TARGET:
		case TargetmanagementPackage.COMPUTER_PORT__BAUDRATE:
		case TargetmanagementPackage.COMPUTER_PORT__DATABIT:
		case TargetmanagementPackage.COMPUTER_PORT__PARITY:
		case TargetmanagementPackage.COMPUTER_PORT__STOPBIT:
		case TargetmanagementPackage.COMPUTER_PORT__FLOW_CONTROL:
			// Compares against the EClass default: with a declared default of "115200", a port at
			// 115200 reads as unset and one at 9600 as set. A feature without a default reads as
			// set whenever its value is non-null.
			Object value = eGet(featureID, false, false);
			Object defaultValue = eClass().getEStructuralFeature(featureID).getDefaultValue();
			return defaultValue == null ? value != null : !defaultValue.equals(value);
		}
		return super.eIsSet(featureID);
	}
}
