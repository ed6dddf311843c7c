package com.syroto.tm.hlservices.heapstatus;

import com.wavecom.spm.model.wpkg.Firmware;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Requests a heap status dump from the target and decodes it through the Firmware file.
 */
public interface IHLHeapStatusService {

	/**
	 * Request the heap status Any previously activated traces are deactivated
	 * then re-activated after the GET HEAP STATUS request.
	 * 
	 * @param listener
	 *            listener will contain the decoded heap status
	 * @param decodingFile
	 *            the Firmware file used for decoding (file function names)
	 * @param levelsToRestore
	 *            the previously activated trace levels that must be reactivated
	 *            (as computed using enableTraceLevels)
	 * @param entities
	 *            the entity names (used only for task id decoding)
	 * @param firmware
	 *            the firmware from the SPM service
	 */
	void getHeapStatus(IHLHeapStatusCallback listener, File decodingFile, Map<Integer, List<Boolean>> levelsToRestore, Map<Integer, String> entities,
			Firmware firmware);
}
