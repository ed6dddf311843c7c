package com.syroto.tm.hlservices.target;

/**
 * Queries the target device; each method reports its result through the given callback instead of
 * returning it, so results arrive through the callback.
 */
public interface IHLTargetService {
	
	/**
	 * Get the target information
	 * @param callback the callback to notify
	 */
	void getTargetInfos(IHLTargetInfosCallback callback);

	/**
	 * Get the device IMEI
	 * @param callback the callback to notify
	 */
	void getIMEI(IHLIMEICallback callback);
	
	/**
	 * Get the device SN
	 * @param callback the callback to notify
	 */
	void getSerialNumber(IHLSerialNumberCallback callback);

	/**
	 * Get the device current time
	 * @param callback the callback to notify
	 */
	void getTime(IHLTimeCallback callback);
	
	/**
	 * Get the device OAT state
	 * @param callback the callback to notify
	 */
	void getOatState(IHLOatStateCallback callback);

}
