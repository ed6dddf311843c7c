package com.syroto.tm.hlservices.heapstatus.internal.bundle;

import clojure.lang.RT;
import clojure.lang.Var;

import com.syroto.tm.core.services.trace.ISimpleTraceListener;
import com.syroto.tm.hlservices.Activator;
import com.syroto.tm.hlservices.heapstatus.IHLHeapStatusCallback;
import com.syroto.tm.hlservices.heapstatus.IHLHeapStatusService;
import com.syroto.tm.hlservices.heapstatus.IHeapStatusBean;
import com.syroto.tm.hlservices.heapstatus.internal.IHLHeapStatusHelper;
import com.syroto.tm.hlservices.internal.rtkstatus.AbstractRtkStatusComponent;
import com.wavecom.spm.model.wpkg.DebugTraceStatus;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.HeapDebugTraceStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * Component which requests the heap status. The heap status is custom type in
 * the Tracer. We just have to register a listener for all traces, request the
 * heap status and then map the binary dump received to human readable infos.
 */
public class HeapStatusComponent extends AbstractRtkStatusComponent implements IHLHeapStatusService {

	// Clojure elements
	private static final String CLOJURE_HEAPSTATUS_NAMESPACE = "com.syroto.tm.hlservices.heapstatus.internal.hl-heap-status-helper";
	private static final String CLOJURE_HEAPSTATUS_SCRIPT_NAME = "com/syroto/tm/hlservices/heapstatus/internal/hl_heap_status_helper";
	private static final Var CREATE_HEAP_HELPER = RT.var(CLOJURE_HEAPSTATUS_NAMESPACE, "create-heapstatus-helper");
	private static IHLHeapStatusHelper heapServicerHelper = null;

	@Override
	public void activate() {

		try {
			super.activate();

			if (heapServicerHelper == null) {
				RT.load(CLOJURE_HEAPSTATUS_SCRIPT_NAME);
				heapServicerHelper = (IHLHeapStatusHelper) CREATE_HEAP_HELPER.invoke();
			}

		} catch (Exception e) {
			Activator.log(e);
		}
	}

	@Override
	protected Map<String, List<Integer>> getAffectedTraceLevels(Firmware firmware) {
		Map<String, List<Integer>> traceLevelsToActivate = new HashMap<String, List<Integer>>();

		// Guard case: we need the firmware to know what to activate...
		if (firmware == null) {
			Activator.log("The firmware cannot be null: ensure the SPM package is installed", IStatus.ERROR);
			throw new IllegalArgumentException("The firmware cannot be null: ensure the SPM package is installed");
		}

		List<DebugTraceStatus> traceStatus = firmware.getDebugTraceStatus();

		for (DebugTraceStatus debugTraceStatus : traceStatus) {
			if (debugTraceStatus instanceof HeapDebugTraceStatus) {
				// Prepare data (entity_id) to enable
				String traceFlowToActivate = debugTraceStatus.getTraceFlow();

				// Prepare data (levels) to enable
				List<String> traceLevelToActivate = debugTraceStatus.getTraceLevel();
				List<Integer> traceLevelsIntToActivate = new ArrayList<Integer>();
				for (String string : traceLevelToActivate) {
					// Throws NumberFormatException if a level string is not a decimal integer.
					traceLevelsIntToActivate.add(new Integer(string));
				}

				traceLevelsToActivate.put(traceFlowToActivate, traceLevelsIntToActivate);
			}
		}

		return traceLevelsToActivate;
	}

	@Override
	public void getHeapStatus(IHLHeapStatusCallback listener, File decodingFile, Map<Integer, List<Boolean>> levelsToRestore, Map<Integer, String> entities,
			Firmware firmware) {
		// Guard case: we need the firmware to know what to activate...
		if (firmware == null) {
			throw new IllegalArgumentException("Firmware must be not null");
		}

		// Get the affected trace levels
		Map<String, List<Integer>> traceLevelsToActivate = getAffectedTraceLevels(firmware);

		// Enable trace levels
		// Retrieve the old values in order to re-enable the trace levels after
		Map<Integer, List<Boolean>> oldValues = enableTraceLevels(traceLevelsToActivate, levelsToRestore, entities);

		// Add an inner listener to get heap status
		ISimpleTraceListener traceListener = new ISimpleTraceListener() {

			// Lines before the start marker are ignored, and both markers must match exactly,
			// trailing space included.
			private boolean response_started = false;
			private List<List<Number>> response = new ArrayList<List<Number>>();

			public void onRemoteTrace(long timestamp, Integer traceId, Integer level, Integer msgId, List<Number> args, boolean isFromRTE) {
				// Don't trace RTE
			}

			public void onLocalTrace(long timestamp, Integer traceId, Integer level, String msg, List<Number> args, boolean isFromRTE) {
				if ("================== RTK STATUS start ================== ".equals(msg)) {
					response_started = true;
				}
				
				// Only lines with exactly six arguments after the start marker are kept as heap
				// blocks.
				if (response_started && args.size() == 6) {
					response.add(args);
				}
				
				// The listener removes itself here, so it collects a single dump; nothing is
				// decoded if the end marker never comes.
				if ("================== RTK STATUS end ================== ".equals(msg)) {
					// Decode the heap status
					List<IHeapStatusBean> decodedHeap = heapServicerHelper.decodeHeapStatus(response, decodingFile);

					// Notify the caller listener
					listener.heapStatusReceived(decodedHeap);

					// Remove this listener
					traceService.removeTraceListener(this);

					// Activate again trace levels as before
					if (oldValues != null) {
						for (Integer flowId : oldValues.keySet()) {
							List<Boolean> list = oldValues.get(flowId);
							traceService.setTraceLevel(flowId, list.toArray(new Boolean[list.size()]));
						}
					}

				}
			}
		};

		// Add the listener
		traceService.addSimpleTraceListener(traceListener);

		// Request the RTK_STATUS
		traceService.requestRtkStatus();
	}
}
