/*
 * Requests task statuses for a firmware, and the void method hands the decoded list to the
 * callback instead of returning it.
 */
package com.syroto.tm.hlservices.taskstatus;

import com.wavecom.spm.model.wpkg.Firmware;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface IHLTaskStatusService {

	public void getTaskStatus(IHLTaskStatusCallback listener,
			File decodingFile,
			Map<Integer, List<Boolean>> levelsToRestore,
			Map<Integer, String> entities, Firmware fw);
}
