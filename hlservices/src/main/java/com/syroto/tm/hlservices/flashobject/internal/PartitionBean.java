/*
 * Holds one partition's decoded fields and the memory objects lying in it, identified by the
 * partition's address. The fields are filled through setters after construction. The object
 * collection starts empty and synchronized, and is kept ordered by numeric address, so toString
 * and isPopulated walk the objects in ascending address order.
 */
package com.syroto.tm.hlservices.flashobject.internal;

import com.syroto.tm.hlservices.flashobject.IPartitionBean;
import com.syroto.tm.hlservices.flashobject.MemValue;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;

public class PartitionBean implements IPartitionBean {
	private Number address;

	private String name;

	private int size;

	private long startId;

	private long endId;

	private String portId;
	
	Collection<MemValue> openATObjects;

	public PartitionBean(Number address) {
		super();
		this.address = address;

		// TreeSet treats two MemValues with the same address as equal, so adding an object whose
		// address is already present is ignored; for example, two values at 0x10 leave one entry.
		openATObjects = CollectionUtils.synchronizedCollection(new TreeSet<>(new Comparator<MemValue>() {
			@Override
			public int compare(MemValue o1, MemValue o2) {
				// Addresses are compared as long values because Number itself is not Comparable.
				Long index1 = new Long(o1.getAddress().longValue());
				Long index2 = new Long(o2.getAddress().longValue());
				return index1.compareTo(index2);
			}
		}));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public Number getAddress() {
		return address;
	}

	public void setAddress(Number address) {
		this.address = address;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public long getStartId() {
		return startId;
	}

	public void setStartId(long startId) {
		this.startId = startId;
	}

	@Override
	public long getEndId() {
		return endId;
	}

	public void setEndId(long endId) {
		this.endId = endId;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer("Partition#");
		buf.append("id=");
		buf.append(address);
		buf.append("#name=");
		buf.append(name);
		buf.append("#size=");
		buf.append(size);
		buf.append("#startAddr=");
		buf.append(startId);
		buf.append("#endAddr=");
		buf.append(endId);

		// Each object is appended on its own tab-indented line after the header fields.
		for (MemValue memValue : openATObjects) {
			buf.append("\n\t#object=");
			buf.append(memValue);
		}
		buf.append("\n");
		return buf.toString();
	}

	@Override
	public Collection<MemValue> getOpenATObjects() {
		return openATObjects;
	}

	@Override
	public String getPortId() {
		return portId;
	}

	public void setPortId(String portId) {
		this.portId = portId;
	}

	@Override
	public boolean isPopulated() {
		// Returns false as soon as any object still has a null value; an empty collection counts
		// as populated.
		for (MemValue memval : openATObjects) {
			if (memval.getValue() == null) {
				return false;
			}
		}
		return true;
	}
}
