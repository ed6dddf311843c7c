package com.syroto.tm.hlservices.taskstatus.internal.bundle;

import clojure.lang.RT;
import clojure.lang.Var;

import com.syroto.tm.core.services.trace.ISimpleTraceListener;
import com.syroto.tm.hlservices.Activator;
import com.syroto.tm.hlservices.internal.rtkstatus.AbstractRtkStatusComponent;
import com.syroto.tm.hlservices.taskstatus.IHLTaskStatusCallback;
import com.syroto.tm.hlservices.taskstatus.IHLTaskStatusService;
import com.syroto.tm.hlservices.taskstatus.ITaskStatusBean;
import com.syroto.tm.hlservices.taskstatus.internal.IHLTaskStatusHelper;
import com.wavecom.spm.model.wpkg.DebugTraceStatus;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.TasksDebugTraceStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TaskStatusComponent
        extends AbstractRtkStatusComponent
        implements IHLTaskStatusService {

    /** The Clojure name space. */
    private static final String CLOJURE_TASKSTATUS_NAMESPACE = "com.syroto.tm.hlservices.taskstatus.internal.hl-task-status-helper";
    /** The Clojure script resource path. **/
    private static final String CLOJURE_TASKSTATUS_SCRIPT_NAME = "com/syroto/tm/hlservices/taskstatus/internal/hl_task_status_helper";
    /** The Clojure function creating the task status helper. */
    private static final Var CREATE_TASK_SERVICE = RT.var(CLOJURE_TASKSTATUS_NAMESPACE, "create-taskstatus-service"); 
    private static IHLTaskStatusHelper taskHelperInstance = null;
    
	@Override
	public void activate() {
		super.activate();
		try {
			// The helper is static and created once per class, so later activations reuse the
			// first instance; if loading fails it stays null and is retried on the next
			// activation.
			if (taskHelperInstance == null) {
				RT.load(CLOJURE_TASKSTATUS_SCRIPT_NAME);
				// The Clojure factory receives the trace service field as set when activate runs.
				taskHelperInstance = (IHLTaskStatusHelper) CREATE_TASK_SERVICE
						.invoke(traceService);
			}
		} catch (Exception e) {
			Activator.log(e);
		}
	}

	@Override
	public void getTaskStatus(final IHLTaskStatusCallback listener,
			final File decodingFile,
			Map<Integer, List<Boolean>> levelsToRestore,
			final Map<Integer, String> entities, Firmware fw) {

		Map<String, List<Integer>> traceLevelsToActivate = getAffectedTraceLevels(fw);
		// activate trace levels
		final Map<Integer, List<Boolean>> traceLevelsToRestore = enableTraceLevels(
				traceLevelsToActivate, levelsToRestore, entities);

		// we must add a listener to be capable to extract trace lines we are
		// interested in
		this.traceService.addSimpleTraceListener(new ISimpleTraceListener() {

			// Lines are only collected between the start and end markers; the marker strings must
			// match exactly, trailing space included.
			private boolean response_started = false;
			private List<List<Number>> response = new ArrayList<List<Number>>();

			public void onRemoteTrace(long timestamp, Integer traceId, Integer level,
					Integer msgId, List<Number> args, boolean isFromRTE) {
			}

			/*
			 * Must listen to all RTK Status related trace lines to extract RTK
			 * Status info in order to build a task status bean for each
			 * task
			 */
			public void onLocalTrace(long timestamp, Integer traceId, Integer level,
					String msg, List<Number> args, boolean isFromRTE) {
				if ("================== RTK STATUS start ================== "
						.equals(msg)) {
					response_started = true;
				}

				// Collect the RTK status lines
				if (response_started && args.size() == 6) {
					response.add(args);
				}

				if ("================== RTK STATUS end ================== "
						.equals(msg)) {
					// Removed before decoding so no further traces reach this one-shot listener.
					TaskStatusComponent.this.traceService
							.removeTraceListener(this);
					List<ITaskStatusBean> decodedTasks = taskHelperInstance.decodeTaskStatus(response, decodingFile);
					listener.taskStatusReceived(decodedTasks);
							// return to the previous state of the trace
							// levels

							if (traceLevelsToRestore != null) {
								// Each saved flow gets its previous level flags back after the
								// callback, so the levels enabled for this request do not stay on.
								Iterator<Integer> flowIdIterator = traceLevelsToRestore
										.keySet().iterator();
								while (flowIdIterator.hasNext()) {
									Integer flowId = flowIdIterator.next();
									List<Boolean> list = traceLevelsToRestore
											.get(flowId);
									TaskStatusComponent.this.traceService
											.setTraceLevel(flowId, list
													.toArray(new Boolean[list
															.size()]));
								}

							}
						}
					}
				});
		// Requested only after the listener is registered so the start marker cannot be missed.
		this.traceService.requestRtkStatus();
	}

	/**
	 * Returns, for each trace flow declared by the firmware's task debug
	 * trace statuses, the trace levels to activate to get all of the task
	 * status entries.
	 */
	@Override
	protected Map<String, List<Integer>> getAffectedTraceLevels(Firmware firmware) {
		// the trace levels to activate, per trace flow
		Map<String, List<Integer>> traceLevelsToActivate = new HashMap<String, List<Integer>>();
		List<DebugTraceStatus> traceStatus = firmware.getDebugTraceStatus();

		// Only task debug trace statuses count; a flow listed twice keeps the levels of its last
		// entry.
		for (DebugTraceStatus debugTraceStatus : traceStatus) {
			if (debugTraceStatus instanceof TasksDebugTraceStatus) {
				String traceFlowToActivate = debugTraceStatus.getTraceFlow();
				List<String> traceLevelToActivate = debugTraceStatus
						.getTraceLevel();
				List<Integer> traceLevelsIntToActivate = new ArrayList<Integer>();
				for (String string : traceLevelToActivate) {
					// Each level string must be a decimal integer, otherwise a
					// NumberFormatException escapes.
					traceLevelsIntToActivate.add(new Integer(string));
				}
				traceLevelsToActivate.put(traceFlowToActivate,
						traceLevelsIntToActivate);
			}
		}
		return traceLevelsToActivate;
	}

}
