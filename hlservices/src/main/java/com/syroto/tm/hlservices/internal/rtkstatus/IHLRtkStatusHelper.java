package com.syroto.tm.hlservices.internal.rtkstatus;

import java.util.List;
import java.util.Map;

/**
 * Implementations add levels to what is already on and never turn any off.
 */
public interface IHLRtkStatusHelper {
	
	/**
	 * Enables the requested trace levels on top of the existing trace levels of each flow.
	 * 
	 * @param levelsToActivate the trace levels to activate, by flow name
	 * @param currentLevels the current trace levels, by flow id
	 * @param entities the flow names, by flow id
	 * @return the trace levels
	 */
	Map<Integer, List<Boolean>> enableTraceLevels(Map<String, List<Integer>> levelsToActivate,
			Map<Integer, List<Boolean>> currentLevels, Map<Integer, String> entities);
}
