/*
 * Callback that receives partition descriptions, one IPartitionBean per call.
 */
package com.syroto.tm.hlservices.flashobject;

public interface IHLOpenATObjectListener {

	void onPartition(IPartitionBean partition);

}
