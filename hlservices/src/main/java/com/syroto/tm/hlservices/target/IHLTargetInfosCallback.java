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
	 * @param productType The target product type
	 * @param wcpuType The target wcpu type
	 * @param firmware The target firmware
	 */
	void targetInfosReceived(SoftwareInfosBean softwareInfosBean, String productType, String wcpuType,Firmware firmware);

}
