/*
 * Base for components that set trace levels through an injected trace service and also hold a
 * status service. enableTraceLevels resolves each flow name to its id through getFlowId, copies
 * that flow's current levels, switches on the requested ones and sends the copy to the trace
 * service. The set and unset methods inject the services, and unset only clears a reference it
 * still holds.
 */
package com.syroto.tm.hlservices.internal.rtkstatus;

import com.syroto.tm.core.services.status.IStatusService;
import com.syroto.tm.core.services.trace.ITraceService;
import com.wavecom.spm.model.wpkg.Firmware;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract public class AbstractRtkStatusComponent implements IHLRtkStatusHelper {
	protected static final String RTK_BEGIN_PATTERN = "================== RTK STATUS start ================== ";
	protected static final String RTK_END_PATTERN = "================== RTK STATUS end ================== ";
	protected static IHLRtkStatusHelper rtkServicerHelper = null;
	
	protected ITraceService traceService;
	protected IStatusService statusService;
	
	public void activate() {
    }

    public Map<Integer, List<Boolean>> enableTraceLevels(
			Map<String, List<Integer>> levelsToActivate,
			Map<Integer, List<Boolean>> currentLevels, 
			Map<Integer, String> entities) {
		
    	// push the requested levels (1-based) of each flow to the trace service
		Set<String> flows = levelsToActivate.keySet();
		for (String currentFlow : flows) {
			List<Integer> traceLevels = levelsToActivate.get(currentFlow);
			Integer flowId = getFlowId(currentFlow, entities);
			List<Boolean> workingCopyLevels = new ArrayList<Boolean>();
			// Works on a copy, so the lists in currentLevels stay unchanged.
			workingCopyLevels.addAll(currentLevels.get(flowId));
			for (Integer currentTraceLevel : traceLevels) {
				// Levels are 1-based: requesting [1, 3] on [false, false, false, false] gives
				// [true, false, true, false].
				workingCopyLevels.set(currentTraceLevel-1, Boolean.TRUE);
			}
			traceService.setTraceLevel(flowId, workingCopyLevels.toArray(new Boolean[workingCopyLevels.size()]));
		}
		
		// Returns the caller's map as it was passed in, not the copies sent to the trace service.
		return currentLevels;
	}
	
	private Integer getFlowId(String flow, Map<Integer,String> entities) {
		Set<Integer> flowIds = entities.keySet();
		for (Iterator iterator = flowIds.iterator(); iterator.hasNext();) {
			Integer currentFlowId = (Integer) iterator.next();
			// Linear scan over the ids, returning the first id whose name equals the flow, or null
			// when no id matches.
			if(flow.equals(entities.get(currentFlowId))) return currentFlowId;
		}
		return null;
	}
	
	public void setTraceService(ITraceService traceService) {
		this.traceService = traceService;
	}
	
	public void unsetTraceService(ITraceService traceService) {
		// Checks identity, so unsetting a service that has already been replaced keeps the newer
		// one.
		if (this.traceService == traceService)
			this.traceService = null;
	}
	
	abstract protected Map<String, List<Integer>> getAffectedTraceLevels(Firmware firmware);

	public void setStatusService(IStatusService statusService) {
		this.statusService = statusService;
	}

	public void unsetStatusService(IStatusService statusService) {
		if (this.statusService == statusService)
			this.statusService = null;
	}
}
