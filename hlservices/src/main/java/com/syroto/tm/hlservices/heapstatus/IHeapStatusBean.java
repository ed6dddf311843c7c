/*
 * Read-only view of one decoded heap block: size, links, task, timestamp, address, function.
 */
package com.syroto.tm.hlservices.heapstatus;

public interface IHeapStatusBean {

	public Integer getBlockSize();

	public Integer getLinks();

	public Integer getTaskId();

	public Integer getTimestamp();

	public Integer getBlockAddress();

	public String getFunctionName();
}
