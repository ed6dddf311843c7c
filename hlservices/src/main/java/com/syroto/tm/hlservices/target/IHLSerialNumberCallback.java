package com.syroto.tm.hlservices.target;

/**
 * Receives the serial number requested through IHLTargetService.getSerialNumber.
 */
public interface IHLSerialNumberCallback {
	/**
	 * Notify that the SN has been retrieved
	 * @param serialNumber the SN 
	 */
	void serialNumberReceived(String serialNumber);
}
