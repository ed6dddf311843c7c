package com.syroto.tm.model.listeners;

import com.syroto.tm.model.Activator;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage.Literals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * The status of a port with respect to the features of {@link #getMonitoredFeatures()}, read at each
 * use (so the set may be null, or grow). While listening, {@link #statusChanged(ComputerPort)} is
 * called on every real change of a monitored feature, or of an object on its path (a feature of the
 * target is watched on the port's current target); on the UI thread when a workbench runs. Starting
 * to listen calls nothing; stopping is safe from inside {@link #statusChanged(ComputerPort)}.
 */
public abstract class StatusListener implements IStatusListener {

	/** One (object, feature) pair whose change is watched. */
	private static final class Watched {

		/**
		 * The notifier and feature are compared by identity in isWatched().
		 */
		final Notifier notifier;

		final Object feature;

		Watched(Notifier notifier, Object feature) {
			this.notifier = notifier;
			this.feature = feature;
		}
	}

	private final ComputerPort port;

	/**
	 * One adapter serves every watched notifier; watch() adds it to a notifier at most once.
	 */
	private final Adapter adapter = new AdapterImpl() {
		@Override
		public void notifyChanged(Notification msg) {
			changed(msg);
		}
	};

	private final List<Watched> watched = new ArrayList<Watched>();

	private boolean listening;

	/**
	 * @param port
	 *            the port, or null when {@link #getPort()} is overridden
	 */
	public StatusListener(ComputerPort port) {
		this.port = port;
	}

	/**
	 * @return the port whose status this is; read at each use
	 */
	protected ComputerPort getPort() {
		return port;
	}

	/**
	 * Starts listening to the changes of the monitored features.
	 */
	public void startListening() {
		// The guard keeps a second start from binding twice and duplicating watched pairs.
		if (!listening) {
			listening = true;
			bind();
		}
	}

	/**
	 * Stops listening; it may be called more than once, and from inside
	 * {@link #statusChanged(ComputerPort)}.
	 */
	public void stopListening() {
		// The flag is cleared before unbinding, so changed() ignores anything delivered meanwhile.
		// After a call from statusChanged() nothing else runs.
		listening = false;
		unbind();
	}

	/**
	 * Listens to the current port and features again (the port may have changed), then calls
	 * {@link #statusChanged(ComputerPort)}.
	 */
	public void refreshStatus() {
		if (listening) {
			unbind();
			bind();
		}
		// This is called even when not listening.
		statusChanged(getPort());
	}

	/**
	 * @return OK when every monitored feature is set; else the highest severity of the features not
	 *         set, with a message naming the first of them
	 */
	public IStatus getStatus() {
		ComputerPort current = getPort();
		if (current == null) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "No port"); //$NON-NLS-1$
		}
		MonitoredFeatures features = getMonitoredFeatures();
		MonitoredFeature worst = null;
		if (features != null) {
			for (MonitoredFeature feature : features.getFeatures()) {
				// Strict ">" keeps the first added feature among equal severities. For example,
				// with STATE (ERROR) and CONNECTED_TO (WARNING) both unset, the result is ERROR
				// with "The port is not open".
				if (!isSatisfied(current, feature) && (worst == null || feature.getSeverity() > worst.getSeverity())) {
					worst = feature;
				}
			}
		}
		if (worst == null) {
			return Status.OK_STATUS;
		}
		return new Status(worst.getSeverity(), Activator.PLUGIN_ID, message(current, worst));
	}

	/**
	 * @return true when the feature is set for the port (the port's state: when OPENED)
	 */
	private static boolean isSatisfied(ComputerPort port, MonitoredFeature feature) {
		EStructuralFeature[] path = feature.getPath();
		// The root is null for a missing target or a foreign class. An intermediate value that is
		// not an EObject also makes the feature unsatisfied.
		EObject object = root(port, path[0]);
		for (int i = 0; object != null && i < path.length - 1; i++) {
			Object value = object.eGet(path[i]);
			object = value instanceof EObject ? (EObject) value : null;
		}
		if (object == null) {
			return false;
		}
		EStructuralFeature last = path[path.length - 1];
		// The state is judged by its value and is satisfied only when OPENED.
		if (last == Literals.COMPUTER_PORT__STATE) {
			return object.eGet(last) == PortState.OPENED;
		}
		// eIsSet: a single-valued feature differs from its default; a many-valued one is
		// non-empty.
		return object.eIsSet(last);
	}

	/**
	 * @return the object a path starts from: the port for a port's feature, its target for a
	 *         target's (inherited ones included), else null
	 */
	private static EObject root(ComputerPort port, EStructuralFeature first) {
		if (first.getEContainingClass().isSuperTypeOf(port.eClass())) {
			return port;
		}
		// Features of the target's supertypes, such as the firmware package feature, also start
		// from the target, which may be null.
		if (first.getEContainingClass().isSuperTypeOf(TargetmanagementPackage.eINSTANCE.getTarget())) {
			return port.getTarget();
		}
		return null;
	}

	private static String message(ComputerPort port, MonitoredFeature feature) {
		EStructuralFeature[] path = feature.getPath();
		EStructuralFeature last = path[path.length - 1];
		if (last == Literals.COMPUTER_PORT__STATE) {
			return "The port is not open"; //$NON-NLS-1$
		}
		// A null root, meaning no target yet, reads as a missing target too.
		if (last == Literals.COMPUTER_PORT__CONNECTED_TO || root(port, path[0]) == null) {
			return "No target detected on the port"; //$NON-NLS-1$
		}
		return "Not available: " + last.getName(); //$NON-NLS-1$
	}

	/**
	 * Watches every object on the monitored paths, and the port's target itself for the paths
	 * starting from it.
	 */
	private void bind() {
		ComputerPort current = getPort();
		MonitoredFeatures features = getMonitoredFeatures();
		if (current == null || features == null) {
			return;
		}
		for (MonitoredFeature feature : features.getFeatures()) {
			EStructuralFeature[] path = feature.getPath();
			EObject object = root(current, path[0]);
			// For paths that do not start at the port, the port's target reference is watched. A
			// target that is detected or replaced then triggers a rebind, even while the root is
			// still null.
			if (object != current) {
				watch(current, TargetmanagementPackage.eINSTANCE.getComputerPort().getEStructuralFeature(TargetmanagementPackage.COMPUTER_PORT__TARGET));
			}
			// Every step is watched, the last feature included, so replacing an intermediate
			// object is noticed.
			for (int i = 0; object != null && i < path.length; i++) {
				watch(object, path[i]);
				Object value = object.eGet(path[i]);
				object = value instanceof EObject ? (EObject) value : null;
			}
		}
	}

	private void watch(Notifier notifier, Object feature) {
		watched.add(new Watched(notifier, feature));
		// One notifier may appear in several pairs, but it carries the adapter once. unbind()
		// removing it again does nothing.
		if (!notifier.eAdapters().contains(adapter)) {
			notifier.eAdapters().add(adapter);
		}
	}

	private void unbind() {
		for (Watched pair : watched) {
			pair.notifier.eAdapters().remove(adapter);
		}
		watched.clear();
	}

	private void changed(Notification msg) {
		// Touch notifications, which leave the value as it was, and unwatched pairs are ignored.
		if (!listening || msg.isTouch() || !isWatched(msg)) {
			return;
		}
		// Rebinding comes before the callback, because the objects on the paths may have changed.
		unbind();
		bind();
		statusChanged(getPort());
	}

	private boolean isWatched(Notification msg) {
		for (Watched pair : watched) {
			if (pair.notifier == msg.getNotifier() && pair.feature == msg.getFeature()) {
				return true;
			}
		}
		return false;
	}
}
