package com.syroto.tm.hlservices.target;

/**
 * Receives the OAT state requested through IHLTargetService.getOatState.
 */
public interface IHLOatStateCallback {

	/**
	 * Notify that the OAT state has been retrieved
	 * @param oatEnabled the retrieved OAT state 
	 */
	void stateReceived( boolean oatEnabled );
}
