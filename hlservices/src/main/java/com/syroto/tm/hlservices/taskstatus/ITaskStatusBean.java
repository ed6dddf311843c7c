/*
 * Read-only view of one decoded task status, with every field returned as a string.
 */
package com.syroto.tm.hlservices.taskstatus;

public interface ITaskStatusBean {
	
	String getTaskId();

	String getFunctionName();

	String getLinks();

	String getBlockSize();

	String getTimestamp();

	String getBlockAddress();

}
