/*
 * Pairs a port name with a ComputerPort it contains, as an EMF map entry of the TargetManager's
 * port map. setValue keeps the containment consistent both ways. The old port is told it leaves,
 * the new port is told this entry is its container, and basicSetValue stores the value. All the
 * resulting SET notifications are gathered in one chain and dispatched together at the end.
 * eInverseRemove is the path by which a port leaving for another container clears this entry's
 * value without calling back. Notifications are delivered through ModelThread.exec.
 */
package com.syroto.tm.model.targetmanagement.impl;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An entry of TargetManager.computerPorts: the port's name, and the port it contains.
 */
public class StringToComputerPortMapEntryImpl extends EObjectImpl implements BasicEMap.Entry<String, ComputerPort> {

	protected String key;

	protected ComputerPort value;

	/**
	 * -1 means not yet computed; getHash fills it from the key on its first call.
	 */
	protected int hash = -1;

	protected StringToComputerPortMapEntryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return TargetmanagementPackage.eINSTANCE.getStringToComputerPortMapEntry();
	}

	public String getKey() {
		return key;
	}

	public void setKey(String newKey) {
		String oldKey = key;
		key = newKey;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, TargetmanagementPackage.STRING_TO_COMPUTER_PORT_MAP_ENTRY__KEY, oldKey, key));
		}
	}

	public ComputerPort getValue() {
		return value;
	}

	public ComputerPort setValue(ComputerPort newValue) {
		ComputerPort oldValue = value;
		if (newValue != value) {
			NotificationChain msgs = null;
			if (value != null) {
				// EOPPOSITE_FEATURE_BASE minus the feature ID is how EMF names a containment with
				// no opposite feature; the old port drops this entry as its container.
				msgs = ((InternalEObject) value).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - TargetmanagementPackage.STRING_TO_COMPUTER_PORT_MAP_ENTRY__VALUE, null, msgs);
			}
			if (newValue != null) {
				// This entry becomes the new port's container; EMF first takes the port out of any
				// container it already has.
				msgs = ((InternalEObject) newValue).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - TargetmanagementPackage.STRING_TO_COMPUTER_PORT_MAP_ENTRY__VALUE, null, msgs);
			}
			msgs = basicSetValue(newValue, msgs);
			if (msgs != null) {
				// Dispatched only after the value is stored, so adapters see the entry already
				// changed.
				msgs.dispatch();
			}
		} else if (eNotificationRequired()) {
			// Same port again: there is no containment change, only a notification with equal old
			// and new values.
			eNotify(new ENotificationImpl(this, Notification.SET, TargetmanagementPackage.STRING_TO_COMPUTER_PORT_MAP_ENTRY__VALUE, newValue, newValue));
		}
		return oldValue;
	}

	private NotificationChain basicSetValue(ComputerPort newValue, NotificationChain msgs) {
		ComputerPort oldValue = value;
		value = newValue;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, TargetmanagementPackage.STRING_TO_COMPUTER_PORT_MAP_ENTRY__VALUE, oldValue, newValue);
			if (msgs == null) {
				msgs = notification;
			} else {
				msgs.add(notification);
			}
		}
		return msgs;
	}

	public int getHash() {
		if (hash == -1) {
			// A null key hashes to 0; a key whose hashCode is -1 is recomputed on every call,
			// because -1 marks the not-computed state.
			hash = key == null ? 0 : key.hashCode();
		}
		return hash;
	}

	public void setHash(int hash) {
		this.hash = hash;
	}

	/**
	 * @return the map holding this entry
	 */
	@SuppressWarnings("unchecked")
	public EMap<String, ComputerPort> getEMap() {
		EObject container = eContainer();
		// Null when the entry is in no container; otherwise the container's value for the feature
		// holding this entry, cast to an EMap.
		return container == null ? null : (EMap<String, ComputerPort>) container.eGet(eContainmentFeature());
	}

	@Override
	public void eNotify(final Notification notification) {
		ModelThread.exec(() -> super.eNotify(notification));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case TargetmanagementPackage.STRING_TO_COMPUTER_PORT_MAP_ENTRY__VALUE:
			// The port is leaving this entry, so only the field changes and no inverse call goes
			// back to the port.
			return basicSetValue(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case TargetmanagementPackage.STRING_TO_COMPUTER_PORT_MAP_ENTRY__KEY:
			return getKey();
		case TargetmanagementPackage.STRING_TO_COMPUTER_PORT_MAP_ENTRY__VALUE:
			return getValue();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case TargetmanagementPackage.STRING_TO_COMPUTER_PORT_MAP_ENTRY__KEY:
			setKey((String) newValue);
			return;
		case TargetmanagementPackage.STRING_TO_COMPUTER_PORT_MAP_ENTRY__VALUE:
			setValue((ComputerPort) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case TargetmanagementPackage.STRING_TO_COMPUTER_PORT_MAP_ENTRY__KEY:
			setKey(null);
			return;
		case TargetmanagementPackage.STRING_TO_COMPUTER_PORT_MAP_ENTRY__VALUE:
			setValue(null);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case TargetmanagementPackage.STRING_TO_COMPUTER_PORT_MAP_ENTRY__KEY:
			// Key and value each count as set only when non-null.
			return key != null;
		case TargetmanagementPackage.STRING_TO_COMPUTER_PORT_MAP_ENTRY__VALUE:
			return value != null;
		}
		return super.eIsSet(featureID);
	}
}
