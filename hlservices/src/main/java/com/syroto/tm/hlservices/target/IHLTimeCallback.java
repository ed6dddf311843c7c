package com.syroto.tm.hlservices.target;

/**
 * Receives the time requested through IHLTargetService.getTime, passed as a string.
 */
public interface IHLTimeCallback {

	/**
	 * Notify that the device time has been retrieved
	 * @param time the retrieved time 
	 */
	void timeReceived(String time);
	
}
