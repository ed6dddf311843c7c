/*
 * Holds the model root's map of computer ports, keyed by port name, and keeps it in step with the
 * port manager service. The map is created lazily as an EMF map whose entries this object
 * contains. requestRefresh closes and drops ports the service no longer reports, and adds a new
 * port for each newly reported name. getDefaultPort chooses from the map in natural name order.
 * Every notification this object sends goes through ModelThread.exec, and the reflective eGet,
 * eSet, eUnset, eIsSet and eInverseRemove route the computerPorts feature id to the map and any
 * other id to the superclass.
 */
package com.syroto.tm.model.targetmanagement.impl;

import com.syroto.tm.core.services.portmanager.IPortManagerService;
import com.syroto.tm.model.Activator;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.targetmanagement.TargetManager;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.model.util.ComputerPortComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * The root of the model.
 */
public class TargetManagerImpl extends EObjectImpl implements TargetManager {

	/**
	 * Stays null until getComputerPorts first runs; eIsSet reads the field directly so that
	 * testing it never creates the map.
	 */
	protected EMap<String, ComputerPort> computerPorts;

	protected TargetManagerImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return TargetmanagementPackage.eINSTANCE.getTargetManager();
	}

	public EMap<String, ComputerPort> getComputerPorts() {
		if (computerPorts == null) {
			// Entries are StringToComputerPortMapEntryImpl objects owned by this object under
			// TARGET_MANAGER__COMPUTER_PORTS, so adding or removing entries notifies through this
			// object's eNotify.
			computerPorts = new EcoreEMap<String, ComputerPort>(TargetmanagementPackage.eINSTANCE.getStringToComputerPortMapEntry(),
					StringToComputerPortMapEntryImpl.class, this, TargetmanagementPackage.TARGET_MANAGER__COMPUTER_PORTS);
		}
		return computerPorts;
	}

	public ComputerPort getDefaultPort() {
		// Copies the values so that sorting reorders the copy and leaves the map's own order
		// alone.
		List<ComputerPort> ports = new ArrayList<ComputerPort>(getComputerPorts().values());
		if (ports.isEmpty()) {
			return null;
		}
		// Natural order puts COM2, COM10, COM3 as COM2, COM3, COM10; the first OPENED port in that
		// order wins, so with COM2 closed and COM10 opened COM10 is returned, and with none opened
		// COM2 is.
		Collections.sort(ports, new ComputerPortComparator());
		for (ComputerPort port : ports) {
			if (port.getState() == PortState.OPENED) {
				return port;
			}
		}
		return ports.get(0);
	}

	/**
	 * Removes the ports gone (closing them first) in one notification (REMOVE or REMOVE_MANY), then
	 * adds the new ones in one (ADD or ADD_MANY); the other ports stay as they are.
	 */
	public void requestRefresh() {
		IPortManagerService manager = Activator.getPortManager();
		// Without a port manager service the map is left exactly as it is.
		if (manager == null) {
			return;
		}
		List<String> names = Arrays.asList(manager.getPortNames());
		EMap<String, ComputerPort> ports = getComputerPorts();
		List<Map.Entry<String, ComputerPort>> gone = new ArrayList<Map.Entry<String, ComputerPort>>();
		// Entries are only collected here and removed after the loop, so the map is not changed
		// while it is being iterated; each gone port is closed before it leaves the model.
		for (Map.Entry<String, ComputerPort> entry : ports) {
			if (!names.contains(entry.getKey())) {
				entry.getValue().close();
				gone.add(entry);
			}
		}
		if (!gone.isEmpty()) {
			// A single removeAll gives listeners one removal notification rather than one per
			// port.
			ports.removeAll(gone);
		}
		List<Map.Entry<String, ComputerPort>> added = new ArrayList<Map.Entry<String, ComputerPort>>();
		for (String name : names) {
			// Tested after the removals, so only names not already present get a new entry.
			if (!ports.containsKey(name)) {
				StringToComputerPortMapEntryImpl entry = new StringToComputerPortMapEntryImpl();
				entry.setKey(name);
				// The port is built with the same name that keys its entry.
				entry.setValue(new ComputerPortImpl(name));
				added.add(entry);
			}
		}
		if (!added.isEmpty()) {
			// Like the removal, all new entries arrive in one add notification.
			ports.addAll(added);
		}
	}

	@Override
	public void eNotify(final Notification notification) {
		// The notification parameter is final so the lambda can capture it; delivery to adapters
		// happens inside ModelThread.exec, not directly on the caller's stack.
		ModelThread.exec(() -> super.eNotify(notification));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case TargetmanagementPackage.TARGET_MANAGER__COMPUTER_PORTS:
			// basicRemove takes the entry out without a further inverse call and adds its
			// notification to msgs.
			return ((InternalEList<?>) getComputerPorts()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case TargetmanagementPackage.TARGET_MANAGER__COMPUTER_PORTS:
			// Core-type callers get the EMap itself; others get its java.util.Map view.
			if (coreType) {
				return getComputerPorts();
			}
			return getComputerPorts().map();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		// The map's Setting replaces all of its entries with those of newValue.
		case TargetmanagementPackage.TARGET_MANAGER__COMPUTER_PORTS:
			((EStructuralFeature.Setting) getComputerPorts()).set(newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case TargetmanagementPackage.TARGET_MANAGER__COMPUTER_PORTS:
			// Unsetting empties the map but keeps the map object.
			getComputerPorts().clear();
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case TargetmanagementPackage.TARGET_MANAGER__COMPUTER_PORTS:
			// Set only when the map exists and holds at least one entry; a never-created map
			// counts as unset.
			return computerPorts != null && !computerPorts.isEmpty();
		}
		return super.eIsSet(featureID);
	}
}
