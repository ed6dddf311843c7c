/*
 * Read-only view of a partition: its name, address, size, id range, port, population flag and
 * MemValue objects.
 */
package com.syroto.tm.hlservices.flashobject;

import java.util.Collection;

public interface IPartitionBean {

	public String getName() ;

	public Number getAddress();

	public int getSize();

	public long getEndId();

	public long getStartId();

	public Collection<MemValue> getOpenATObjects();

	
	public String getPortId();

	public boolean isPopulated();

}
