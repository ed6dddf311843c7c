/*
 * Receives the decoded heap blocks once a heap status request completes.
 */
package com.syroto.tm.hlservices.heapstatus;

import java.util.List;

public interface IHLHeapStatusCallback {
	void heapStatusReceived(List<IHeapStatusBean> heapStatusBeans);
}
