/*
 * Turns collected rows of numeric trace arguments into task status beans, using the given decoding
 * file.
 */
package com.syroto.tm.hlservices.taskstatus.internal;

import com.syroto.tm.hlservices.taskstatus.ITaskStatusBean;

import java.io.File;
import java.util.List;

public interface IHLTaskStatusHelper {

	public List<ITaskStatusBean> decodeTaskStatus(List<List<Number>> rawTasks,
			File decodingFile);

}
