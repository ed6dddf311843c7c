package com.syroto.tm.hlservices.target;

/**
 * Receives the IMEI requested through IHLTargetService.getIMEI.
 */
public interface IHLIMEICallback {
	/**
	 * Notify that the IMEI has been retrieved
	 * @param imei the retrieved IMEI 
	 */
	void imeiReceived(String imei);
}
