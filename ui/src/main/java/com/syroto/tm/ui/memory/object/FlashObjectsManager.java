package com.syroto.tm.ui.memory.object;

import com.syroto.tm.core.services.memory.IObjectListener;
import com.syroto.tm.core.services.memory.ObjectListenerAdapter;
import com.syroto.tm.hlservices.flashobject.MemValue;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.Activator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.progress.IElementCollector;

/**
 * Class FlashObjectsManager : Class in charge of manipulating the received value for an Open AT object 
 * 
 * <br>
 * For this, it updates the corresponding MemValue.</br>
 * 
 */
public class FlashObjectsManager extends ObjectListenerAdapter implements IObjectListener {
	
	/**
	 * One manager per port name; a new manager for the same name replaces the earlier one in this
	 * map.
	 */
	private static Map<String, FlashObjectsManager> instances = new HashMap<String, FlashObjectsManager>();

	private final static boolean DEBUG_MODE = Activator.getDefault().isDebugging();
	private ComputerPort computerPort;

	Map<MemValue, IElementCollector> collectors = new HashMap<MemValue, IElementCollector>();
	Collection<MemValue> objectsToRequest = new ArrayList<MemValue>();
	
	public FlashObjectsManager(ComputerPort port) {
		this.computerPort = port;
		instances.put(this.computerPort.getName(), this);
	}
	
	public static FlashObjectsManager getInstance(String port)
	{
		return instances.get(port);
	}
	
	@Override
	public void onObject(Number address, final List<Integer> value, final Integer totalSize, final Integer offsetBlock) {

		MemValue memValue = getOpenATObject(address);
		if (memValue != null) {
			if (DEBUG_MODE) System.out.println(this + "#onObject(address=" + address + "#memvalue.address=" + memValue.getAddress() + "#totalSize=" + totalSize + "#offsetBlock=" + offsetBlock + "#memvalue.id=" + memValue.getId() + "#memvalue.currentvalue=" + value + ")");
			if (memValue.getValue() == null) {
				List<Integer> values = new ArrayList<Integer>();
				values.addAll(value);
				memValue.setValue(values);
				memValue.setTotalSize(totalSize);
			} else {
				// The first block starts a new read of the object, so the old bytes are cleared and
				// the total size, which may have changed, is taken again.
				if (offsetBlock == 0) {
					// a new FlashObject comes
					memValue.getValue().clear();
					memValue.setTotalSize(totalSize);
				}
				memValue.getValue().addAll(value);
			}

			// Last block received: pass the full value to its collector, then request the next
			// pending object, so objects are read one after another.
			if (totalSize - 256 <= offsetBlock) {
				// Every key in collectors has a collector, since getOpenATObject only returns keys
				// of this map.
				collectors.get(memValue).add(memValue, new NullProgressMonitor());
				requestNextObject();
			}
		}
	}

	
	/**
	 * Send a command for requesting value of a collected {@link MemValue}
	 */
	void requestNextObject() {
		// Takes one object, requests it and removes it from the queue; later objects are requested
		// as each one completes in onObject. The queue is shared with the fetches, under the lock
		// of collectors.
		synchronized (collectors) {
		if (objectsToRequest != null && !objectsToRequest.isEmpty()) {
			MemValue memValue = objectsToRequest.iterator().next();
			if (DEBUG_MODE) System.out.println(this + "Requesting value for object_address=" + memValue.getAddress() + "#object_id=" + memValue.getId() + "...");
			this.computerPort.requestObjectValue(memValue.getAddress());
			objectsToRequest.remove(memValue);
		}
		}
	}

	
	/**
	 * Get the {@link MemValue} object matching at the given address if it exists
	 * @param address
	 * @return found object in the collection, null if not found
	 */
	private synchronized MemValue getOpenATObject(Number address) {
		// Finds by address with a linear scan, since MemValue is the map key and not the address.
		synchronized (collectors) {
		Set<MemValue> openATObjects = collectors.keySet();
		for (MemValue memValue : openATObjects) {
			if (memValue.getAddress().equals(address)) {
				return memValue;
			}
		}
		}
		return null;
	}

	
	/**
	 * Reset objects collection
	 */
	void reset() {
		collectors.clear();
	}

	@Override
	public void onObjectWritten(Number address) {
		if (DEBUG_MODE) System.out.println(this + "Object writen: Requesting value for object_address=" + address);
		// After a write the value is read again so the shown data matches the target.
		this.computerPort.requestObjectValue(address);
	}
}
