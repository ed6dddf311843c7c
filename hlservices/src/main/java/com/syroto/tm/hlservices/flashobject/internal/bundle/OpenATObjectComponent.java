/*
 * Builds the partition map for one port by chaining memory-service reads. requestPartitions asks
 * for all object ids, onAllObjectsId stores them and reads the partition descriptor, and onObject
 * turns the descriptor reply into empty partition beans before reading the partitions one at a
 * time. Each partition reply is decoded by a helper loaded from a Clojure script, gets the objects
 * whose addresses fall in its id range, triggers the read of the next partition, and is handed to
 * the listeners. setMemoryService must be called before activate, because activate registers this
 * component as the memory object listener.
 */
package com.syroto.tm.hlservices.flashobject.internal.bundle;

import clojure.lang.RT;
import clojure.lang.Var;

import com.syroto.tm.core.services.memory.IMemoryService;
import com.syroto.tm.core.services.memory.IObjectListener;
import com.syroto.tm.hlservices.Activator;
import com.syroto.tm.hlservices.flashobject.IHLOpenATObjectListener;
import com.syroto.tm.hlservices.flashobject.IHLOpenATObjectService;
import com.syroto.tm.hlservices.flashobject.IPartitionBean;
import com.syroto.tm.hlservices.flashobject.MemValue;
import com.syroto.tm.hlservices.flashobject.MemoryUtils;
import com.syroto.tm.hlservices.flashobject.internal.IHLFlashObjectHelper;
import com.syroto.tm.hlservices.flashobject.internal.PartitionBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class OpenATObjectComponent implements IHLOpenATObjectService, IObjectListener {
	/**
	 * Read once at class load, so changing the debug option later has no effect.
	 */
	private final static boolean DEBUG_MODE = Activator.getDefault().isDebugging();

	private String portId;

	public OpenATObjectComponent(String portId) {
		this.portId = portId;
	}

	// Clojure elements
	private static final String CLOJURE_FLASHOBJECT_NAMESPACE = "com.syroto.tm.hlservices.flashobject.internal.hl-flash-object-helper";
	/**
	 * Resource path handed to RT.load; the namespace constant above is what RT.var resolves the
	 * factory function in.
	 */
	private static final String CLOJURE_FLASHOBJECT_SCRIPT_NAME = "com/syroto/tm/hlservices/flashobject/internal/hl_flash_object_helper";
	private static final Var CREATE_FLASHOBJECT_HELPER = RT.var(CLOJURE_FLASHOBJECT_NAMESPACE, "create-flashobject-helper");
	/**
	 * Static and shared by every component instance; it is created by the first activate that
	 * finds it null.
	 */
	private static IHLFlashObjectHelper flashObjectServicerHelper = null;

	private List<IHLOpenATObjectListener> listeners = new ArrayList<IHLOpenATObjectListener>();

	// Related to IMemoryService
	private IMemoryService memoryService;

	/**
	 * Set by onAllObjectsId, and read in onObject both to choose partition addresses and to find
	 * each partition's objects.
	 */
	private List<Number> allAddresses;

	/**
	 * Partition addresses still to be read; one is removed each time a read is issued.
	 */
	Collection<Number> partitionsToRequest;

	/**
	 * onObject compares each reply address with this value to tell the descriptor apart from a
	 * partition.
	 */
	private static long PARTITIONS_DESCRIPTOR_ADDRESS = 0x100AFFFF;

	// The map of all partitions
	private Map<Number, IPartitionBean> partitions;
	private int partitionsCount;

	/**
	 * Load the services from Clojure
	 */
	public void activate() {
		try{
			// Loads the script only once, even when several port components are activated.
			if (flashObjectServicerHelper == null) {
				RT.load(CLOJURE_FLASHOBJECT_SCRIPT_NAME);
				flashObjectServicerHelper = (IHLFlashObjectHelper) CREATE_FLASHOBJECT_HELPER.invoke();
			}

			// A fresh map on every activate, so partitions from an earlier activation are dropped.
			partitions = MapUtils.synchronizedMap(new HashMap<Number, IPartitionBean>());

			// Activate the object service listener
			memoryService.addObjectListener(this);
		}catch(Exception e){
			// Failures are logged and not rethrown, so a failed activate can leave the component
			// unregistered as a listener.
			Activator.log(e);
		}
	}

	public void deactivate() {
		try{
			memoryService.removeObjectListener(this);
		}catch(Exception e){
			Activator.log(e);
		}
	}

	/**
	 * Request the memories information
	 */
	@Override
	public void requestPartitions() {
		// The reply comes back through onAllObjectsId, which starts the chain of reads.
		memoryService.readAllObject();
	}

	@Override
	public void addOpenATObjectListener(IHLOpenATObjectListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeOpenATObjectListener(IHLOpenATObjectListener listener) {
		listeners.remove(listener);
	}

	public void setMemoryService(IMemoryService service) {
		this.memoryService = service;
	}

	public void unsetMemoryService(IMemoryService service) {
		// Only clears the reference when it is the same service, so unbinding an old service after
		// a new one is bound keeps the new one.
		if (memoryService == service) {
			memoryService = null;
		}
	}

	public void onAllObjectsId(List<Number> value) {
		// Set the whole list of all addresses
		allAddresses = value;

		if (DEBUG_MODE) {
			System.out.println(new StringBuilder("OpenATObjectComponent.onAllObjectsId()").append("#ALL_ADDRESSES=").append(value).toString());
		}

		// Begin with the partition descriptor
		memoryService.readObject(PARTITIONS_DESCRIPTOR_ADDRESS);
	}

	/**
	 * Synchronized so replies are handled one at a time; the address decides whether this is the
	 * descriptor or a partition.
	 */
	public synchronized void onObject(Number address, List<Integer> value, Integer totalSize, Integer offsetBlock) {
		if (address.longValue() == PARTITIONS_DESCRIPTOR_ADDRESS) {
			// The partition descriptor, extract useful information
			partitions.clear();

			// The partition count
			partitionsCount = flashObjectServicerHelper.getPartitionsCount(value);

			List<Number> partitionAddresses = flashObjectServicerHelper.getPartitionAddresses(allAddresses, partitionsCount);

			// A copy, so that removing requested addresses does not alter the list iterated below.
			partitionsToRequest = new ArrayList<Number>(partitionAddresses);

			for (Number partAddress : partitionAddresses) {
				// Update the partition into the hashmap
				PartitionBean partitionBean = new PartitionBean(partAddress);
				partitionBean.setPortId(portId);
				partitions.put(partAddress, partitionBean);
			}

			// Request the first partition infos; each reply requests the next one
			requestNextPartitionDetail();
		} else {
			// A partition
			if (partitions.get(address) != null) {
				// Replies for addresses that are not in the map are ignored.
				IPartitionBean partitionBean = partitions.get(address);

				// Update the partition with information from binary data
				flashObjectServicerHelper.feedPartitionWith(partitionBean, value);

				if (DEBUG_MODE) {
					System.out.println(new StringBuilder("Partition#address=").append(address).append("#name=").append(partitionBean.getName())
							.append("#startId=").append(partitionBean.getStartId()).append("#endId=").append(partitionBean.getEndId()).append(" #size=").append(
									partitionBean.getSize()).toString());
				}

				// Register each Open AT object belonging to this partition
				List<Number> openatObjectAddresses = MemoryUtils.filterParameters(allAddresses, partitionBean.getStartId(), partitionBean.getEndId());

				// Each object's id is its offset from the partition start; for example, start
				// 0x2000 and address 0x2003 give id 3.
				for (Number openatAddress : openatObjectAddresses) {
					MemValue memValue = new MemValue(openatAddress);
					// Update Open AT object Id
					long id = openatAddress.longValue() - partitionBean.getStartId();
					if (DEBUG_MODE) {
						System.out.println(new StringBuilder("Partition#address=").append(address).append("#object_address=").append(openatAddress).append(
								"#object_id=").append(id).toString());
					}
					memValue.setId(id);
					// The bean's set drops objects at an address it already holds, so reading the
					// same partition again adds no duplicates.
					partitionBean.getOpenATObjects().add(memValue);
				}

				// Request the next partition
				requestNextPartitionDetail();

				// Notify listeners
				for (IHLOpenATObjectListener lst : listeners) {
					// Listeners run after the next partition read has been issued.
					lst.onPartition(partitionBean);
				}
			}
		}
	}

	public void onDeleteObject(Number address) {

	}

	private void requestNextPartitionDetail() {
		if ((partitionsToRequest != null) && (partitionsToRequest.isEmpty() == false)) {
			// Takes the first remaining address, so partitions are read in the order the helper
			// returned them.
			Number partitionAddress = partitionsToRequest.iterator().next();
			if (DEBUG_MODE) {
				System.out.println(this + "Requesting value for partition_address=" + partitionAddress + "...");
			}
			memoryService.readObject(partitionAddress);
			partitionsToRequest.remove(partitionAddress);
		}
	}

	public void onObjectWritten(Number address) {
		// Nothing to do here
	}

	public void onObjectWriteRequest(Number address) {
		// Nothing to do here
	}
}
