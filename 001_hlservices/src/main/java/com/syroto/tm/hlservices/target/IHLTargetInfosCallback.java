package com.syroto.tm.hlservices.target;

import com.wavecom.spm.model.wpkg.Firmware;

/**
 * Receives the combined result of IHLTargetService.getTargetInfos in a single call, rather than
 * one call per value.
 */
public interface IHLTargetInfosCallback {

	/**
	 * Notify that the target infos have been retrieved
	 * 
	 * @param softwareInfosBean The Software information bean for the
	 *            target
	 * @param imei The target IMEI number
	 * @param serialNumber The target serial number
	 * @param hardware The target hardware
	 */
	void targetInfosReceived(SoftwareInfosBean softwareInfosBean, String imei, String serialNumber,Firmware hardware);

}
