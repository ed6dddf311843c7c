package com.syroto.tm.hlservices.taskstatus;

import java.util.List;

/**
 * Callback to get the result task status string.
 */
public interface IHLTaskStatusCallback {
	
	/**
	 * The callback method to get the decoded task statuses. 
	 * @param list the decoded task statuses
	 */
	public void taskStatusReceived(List<ITaskStatusBean> list); 
	
}
