package com.syroto.tm.core.internal;

import com.syroto.tm.core.internal.Port.LinkMode;
import com.syroto.tm.core.services.status.IStatusService;
import com.syroto.tm.core.services.status.ITargetModeListener;
import com.syroto.tm.core.services.status.TargetMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The mode of one port's target and its switches. A switch runs on its own thread: the AT command
 * (at+tmmode=1, at+tmmode=0 or the reset at+cfun=1), the link's new mode right after its OK, then
 * the services of the new mode and the listeners.
 */
public class StatusService implements IStatusService {

	private final Port port;

	private final List<ITargetModeListener> listeners = new CopyOnWriteArrayList<ITargetModeListener>();

	private volatile TargetMode mode = TargetMode.NONE;

	StatusService(Port port) {
		this.port = port;
	}

	public TargetMode getTargetMode() {
		return mode;
	}

	public void addTargetModeListener(ITargetModeListener listener) {
		listeners.add(listener);
	}

	public void removeTargetModeListener(ITargetModeListener listener) {
		listeners.remove(listener);
	}

	public void switchToDevMode() {
		job(this::toDevMode);
	}

	public void switchToProdMode() {
		job(() -> {
			// Null means no OK: error, timeout or link loss. The mode then stays as it was.
			if (port.at.call("at+tmmode=0\r", AtService.TIMEOUT, () -> port.setLinkMode(LinkMode.PRODUCTION)) != null) { //$NON-NLS-1$
				port.applyMode(TargetMode.PRODUCTION);
			}
		});
	}

	public void restart(final boolean keepDevMode) {
		job(() -> {
			// Read before the reset, which moves the mode to NONE.
			boolean wasDev = mode == TargetMode.DEVELOPMENT;
			if (port.at.call("at+cfun=1\r", AtService.TIMEOUT, () -> port.setLinkMode(LinkMode.PRODUCTION)) == null) { //$NON-NLS-1$
				return;
			}
			port.applyMode(TargetMode.NONE);
			TargetMode newMode = port.waitForTarget();
			// A target back in production goes back to development only if asked and it was in
			// development before the reset.
			if (keepDevMode && wasDev && newMode == TargetMode.PRODUCTION) {
				toDevMode();
			} else {
				port.applyMode(newMode);
			}
		});
	}

	private void toDevMode() {
		if (port.at.call("at+tmmode=1\r", AtService.TIMEOUT, () -> port.setLinkMode(LinkMode.DEVELOPMENT)) != null) { //$NON-NLS-1$
			port.applyMode(TargetMode.DEVELOPMENT);
		}
	}

	private void job(Runnable task) {
		// A daemon thread, so a command waiting on a silent target does not keep the JVM running.
		Thread thread = new Thread(task, "TM mode " + port.name); //$NON-NLS-1$
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Tells the listeners when the mode changes.
	 */
	void setMode(TargetMode newMode) {
		// The compare and set share the lock so one change is told once; listeners are called
		// outside it.
		synchronized (this) {
			if (newMode == mode) {
				return;
			}
			mode = newMode;
		}
		Listeners.tell(listeners, l -> l.targetModeChanged(newMode));
	}
}
