package com.syroto.tm.model.listeners;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.TargetManager;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;

/**
 * Told when ports are added to or removed from {@link TargetManager#getComputerPorts()}, on the UI
 * thread (when a workbench runs): {@link #portListModified()} first, then the port(s) added or
 * removed. Override the callbacks needed; they do nothing by default.
 */
public abstract class PortListModificationListener extends AdapterImpl {

	/**
	 * Starts listening to the target manager.
	 */
	public void startListening() {
		// Notifications come on the thread that changes the map; the UI thread is only ensured
		// when the workbench changes it there.
		TargetManager.eINSTANCE.eAdapters().add(this);
	}

	/**
	 * Stops listening to the target manager.
	 */
	public void stopListening() {
		TargetManager.eINSTANCE.eAdapters().remove(this);
	}

	@Override
	public void notifyChanged(Notification msg) {
		// Touch notifications change nothing, and other features of the target manager are
		// ignored. Identity comparison works because the package literals are singletons.
		if (msg.isTouch() || msg.getFeature() != TargetmanagementPackage.Literals.TARGET_MANAGER__COMPUTER_PORTS) {
			return;
		}
		switch (msg.getEventType()) {
		// portListModified() always runs before the specific callback, so list-wide state is
		// updated first.
		case Notification.ADD:
			portListModified();
			portAdded(port(msg.getNewValue()));
			break;
		case Notification.ADD_MANY:
			portListModified();
			portsAdded(ports(msg.getNewValue()));
			break;
		case Notification.REMOVE:
			portListModified();
			portRemoved(port(msg.getOldValue()));
			break;
		case Notification.REMOVE_MANY:
			portListModified();
			portsRemoved(ports(msg.getOldValue()));
			break;
		// Other event types, SET and MOVE included, call nothing.
		default:
			break;
		}
	}

	private static ComputerPort port(Object entry) {
		// The ports are a map feature keyed by name, so notification values are map entries and
		// the port is the entry's value.
		return (ComputerPort) ((Map.Entry<?, ?>) entry).getValue();
	}

	private static List<ComputerPort> ports(Object entries) {
		List<ComputerPort> ports = new ArrayList<ComputerPort>();
		for (Object entry : (Collection<?>) entries) {
			ports.add(port(entry));
		}
		return ports;
	}

	/**
	 * The list of ports changed.
	 */
	public void portListModified() {
	}

	/**
	 * @param port
	 *            a port added
	 */
	public void portAdded(ComputerPort port) {
	}

	/**
	 * @param ports
	 *            the ports added, at least two
	 */
	public void portsAdded(List<ComputerPort> ports) {
	}

	/**
	 * @param port
	 *            a port removed
	 */
	public void portRemoved(ComputerPort port) {
	}

	/**
	 * @param ports
	 *            the ports removed, at least two
	 */
	public void portsRemoved(List<ComputerPort> ports) {
	}
}
