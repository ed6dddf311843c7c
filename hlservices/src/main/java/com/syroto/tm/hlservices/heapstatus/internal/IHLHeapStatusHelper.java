/*
 * Turns raw heap status argument rows into heap block beans, using a decoding file.
 */
package com.syroto.tm.hlservices.heapstatus.internal;

import com.syroto.tm.hlservices.heapstatus.IHeapStatusBean;

import java.io.File;
import java.util.List;

public interface IHLHeapStatusHelper {

	List<IHeapStatusBean> decodeHeapStatus(List<List<Number>> response, File decodingFile);
}
