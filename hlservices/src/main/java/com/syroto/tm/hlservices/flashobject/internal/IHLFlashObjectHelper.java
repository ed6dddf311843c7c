/*
 * Contract for decoding raw partition data: counting partitions, filling a partition bean, and
 * picking partition addresses from all object addresses.
 */
package com.syroto.tm.hlservices.flashobject.internal;

import com.syroto.tm.hlservices.flashobject.IPartitionBean;

import java.util.List;

public interface IHLFlashObjectHelper {
	int getPartitionsCount(List<Integer> rawDescriptor);

	void feedPartitionWith(IPartitionBean partitionBean, List<Integer> rawPartition);

	List<Number> getPartitionAddresses(List<Number> allAddresses, int partitionsCount);
}
