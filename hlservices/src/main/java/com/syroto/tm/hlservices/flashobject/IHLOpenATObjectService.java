/*
 * Lets callers request partitions and register or remove listeners that receive partition beans.
 */
package com.syroto.tm.hlservices.flashobject;

public interface IHLOpenATObjectService {

	void requestPartitions() ;

	void addOpenATObjectListener(IHLOpenATObjectListener listener);

	void removeOpenATObjectListener(IHLOpenATObjectListener listener);

}
