/*
 * Tests the core trace service on a target that is opened once for the whole class and switched to
 * development mode: per-flow trace levels, the RTK status request and the backtrace requests. Each
 * test registers listeners whose callbacks complete a CompletableFuture or fill a concurrent
 * collection, and the test thread waits on it with TargetStandIn.await. A target answer of "OK" to
 * "AT\r" is used as the point by which the effect of earlier commands, and the output they caused,
 * has reached the listeners. Tests that change levels reset them afterwards so that the next test
 * starts from the defaults.
 */
package com.syroto.tm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syroto.tm.core.services.trace.IBacktraceListener;
import com.syroto.tm.core.services.trace.ISimpleTraceListener;
import com.syroto.tm.core.services.trace.ITraceService;
import com.syroto.tm.testing.OsgiTestRunner;
import com.syroto.tm.testing.TargetStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The trace service of a target in development mode.
 */
@RunWith(OsgiTestRunner.class)
public class TraceServiceTest {

	/**
	 * Compared with equals against each local trace message, so the trailing space is part of the
	 * match; RTK_END works the same way.
	 */
	private static final String RTK_START = "================== RTK STATUS start ================== "; //$NON-NLS-1$

	private static final String RTK_END = "================== RTK STATUS end ================== "; //$NON-NLS-1$

	/**
	 * Shared by every test: set once in open() and closed in close().
	 */
	private static Target target;

	private static ITraceService trace;

	@BeforeClass
	public static void open() throws Exception {
		// Order matters: the target must be in development mode before the trace service is looked
		// up.
		target = Target.open();
		target.toDevelopmentMode();
		trace = target.service(ITraceService.class);
	}

	@AfterClass
	public static void close() {
		target.close();
	}

	/** Traces of every flow arrive; once a flow's levels are all off, it sends no more. */
	@Test
	public void tracesArriveAndALevelChangeStopsAFlow() throws Exception {
		// The first two keys, in the map's iteration order, become the flow to switch off and the
		// flow left running, so at least two flows are needed.
		Map<Integer, String> labels = trace.getTraceLabels();
		assertTrue(labels.toString(), labels.size() >= 2);
		List<Integer> flows = new ArrayList<Integer>(labels.keySet());
		Integer stopped = flows.get(0);
		Integer running = flows.get(1);
		// Entries look like "local 5" or "remote 5"; the listener adds to it while the test thread
		// reads and clears it.
		Set<String> seen = ConcurrentHashMap.newKeySet();
		AtomicInteger runningTraces = new AtomicInteger();
		CompletableFuture<Void> both = new CompletableFuture<Void>();
		ISimpleTraceListener listener = new ISimpleTraceListener() {

			public void onRemoteTrace(long timestamp, Integer traceId, Integer level, Integer msgId, List<Number> args, boolean isFromRTE) {
				seen.add("remote " + traceId); //$NON-NLS-1$
			}

			public void onLocalTrace(long timestamp, Integer traceId, Integer level, String msg, List<Number> args, boolean isFromRTE) {
				seen.add("local " + traceId); //$NON-NLS-1$
				if (traceId.equals(running)) {
					runningTraces.incrementAndGet();
				}
				// Completes once there is a local trace from both flows and a remote trace from
				// the running flow; a remote trace from the stopped flow is not required.
				if (seen.containsAll(Arrays.asList("local " + stopped, "local " + running, "remote " + running))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					both.complete(null);
				}
			}
		};
		// 32 levels, all off; first is a copy with only level 0 on, so each flow sends at its
		// lowest level only.
		Boolean[] off = new Boolean[32];
		Arrays.fill(off, Boolean.FALSE);
		Boolean[] first = off.clone();
		first[0] = Boolean.TRUE;
		trace.setTraceLevel(stopped, first);
		trace.setTraceLevel(running, first);
		// The levels are set before the listener is added, so the first traces it sees are already
		// filtered.
		trace.addSimpleTraceListener(listener);
		try {
			TargetStandIn.await(both);
			trace.setTraceLevel(stopped, off);
			assertEquals(Arrays.asList(off), trace.getTraceLevels().get(stopped));
			// the target has the new levels once it answered a later command
			assertEquals("OK", target.at("AT\r")); //$NON-NLS-1$ //$NON-NLS-2$
			// Cleared only after the "OK" answer, so traces sent before the level change cannot
			// fail the check below.
			seen.clear();
			runningTraces.set(0);
			// Polls for up to WAIT milliseconds until the running flow has sent three more traces;
			// this gives the stopped flow time to show up if it still sends. A timeout is not an
			// error here.
			long end = System.currentTimeMillis() + TargetStandIn.WAIT;
			while (runningTraces.get() < 3 && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertFalse(seen.toString(), seen.contains("local " + stopped) || seen.contains("remote " + stopped)); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// In finally, so a failed assertion still leaves no listener behind and the default
			// levels in place.
			trace.removeTraceListener(listener);
			trace.resetTraceLevels();
		}
	}

	/** With every level on, the RTK status comes: six numbers a line between the two markers. */
	@Test
	public void rtkStatusLinesComeBetweenTheMarkers() throws Exception {
		// Every one of the 32 levels on for every flow, so that the status lines are not filtered
		// out.
		Boolean[] on = new Boolean[32];
		Arrays.fill(on, Boolean.TRUE);
		for (Integer flow : trace.getTraceLabels().keySet()) {
			trace.setTraceLevel(flow, on);
		}
		List<List<Number>> lines = new CopyOnWriteArrayList<List<Number>>();
		CompletableFuture<Void> end = new CompletableFuture<Void>();
		trace.addSimpleTraceListener(new ISimpleTraceListener() {

			// Once the start marker has been seen it stays true, because |= never clears it.
			private boolean started;

			public void onRemoteTrace(long timestamp, Integer traceId, Integer level, Integer msgId, List<Number> args, boolean isFromRTE) {
			}

			public void onLocalTrace(long timestamp, Integer traceId, Integer level, String msg, List<Number> args, boolean isFromRTE) {
				started |= RTK_START.equals(msg);
				// Only traces from the start marker onward that carry exactly six arguments count
				// as status lines.
				if (started && args.size() == 6) {
					lines.add(args);
				}
				if (RTK_END.equals(msg)) {
					// The listener removes itself from inside its own callback when the end marker
					// arrives, and then releases the test.
					trace.removeTraceListener(this);
					end.complete(null);
				}
			}
		});
		trace.requestRtkStatus();
		TargetStandIn.await(end);
		trace.resetTraceLevels();
		assertFalse(lines.isEmpty());
	}

	/**
	 * Each stored record comes after a local trace naming its exception; a listener removed from
	 * inside its callback gets no more; once cleared, none comes.
	 */
	@Test
	public void backtracesArriveAndClearErasesThem() throws Exception {
		// Trace messages and "record" markers are interleaved here in arrival order, so each
		// record can be matched to the message before it.
		List<String> labels = new CopyOnWriteArrayList<String>();
		List<byte[]> records = new CopyOnWriteArrayList<byte[]>();
		List<byte[]> first = new CopyOnWriteArrayList<byte[]>();
		ISimpleTraceListener traces = new ISimpleTraceListener() {

			public void onRemoteTrace(long timestamp, Integer traceId, Integer level, Integer msgId, List<Number> args, boolean isFromRTE) {
			}

			public void onLocalTrace(long timestamp, Integer traceId, Integer level, String msg, List<Number> args, boolean isFromRTE) {
				labels.add(msg);
			}
		};
		IBacktraceListener all = data -> {
			records.add(data);
			labels.add("record"); //$NON-NLS-1$
		};
		trace.addSimpleTraceListener(traces);
		trace.addBacktraceListener(all);
		// This listener removes itself on its first call, so it must receive exactly one record
		// even though more are sent.
		trace.addBacktraceListener(new IBacktraceListener() {

			public void onBacktrace(byte[] data) {
				first.add(data);
				trace.removeBacktraceListener(this);
			}
		});
		trace.requestBacktraces();
		// The "OK" answer marks the point by which every requested record has been delivered.
		assertEquals("OK", target.at("AT\r")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(records.size() >= 2);
		assertEquals(1, first.size());
		for (byte[] record : records) {
			assertTrue(record.length > 0 && record.length % 4 == 0);
			// Takes the message just before the first remaining "record" marker and then drops
			// that marker. For example, [A, record, B, record] gives A, leaves [A, B, record], and
			// then gives B.
			String label = labels.get(labels.indexOf("record") - 1); //$NON-NLS-1$
			labels.remove("record"); //$NON-NLS-1$
			// A label that is empty or still contains '%' fails the test.
			assertFalse(label, label.isEmpty() || label.contains("%")); //$NON-NLS-1$
		}
		records.clear();
		// After clearing, a fresh request followed by "OK" must bring no record to the
		// still-registered listener.
		trace.clearBacktraces();
		trace.requestBacktraces();
		assertEquals("OK", target.at("AT\r")); //$NON-NLS-1$ //$NON-NLS-2$
		trace.removeBacktraceListener(all);
		trace.removeTraceListener(traces);
		assertTrue(records.isEmpty());
	}
}
