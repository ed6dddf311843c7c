/*
 * Turns the trace-side frames of one port's target into listener calls and keeps the target's flow
 * list and level masks. fetchFlows sends a FLOWS request and blocks until received parses the
 * FLOWS reply, which replaces labels and masks and releases the latch. setTraceLevel packs a
 * flow's levels into a bitmask, stores it and sends it. getTraceLevels expands the stored masks
 * back into lists. Trace, remote, dump and backtrace frames are decoded on arrival and passed to
 * the matching listener lists. The labels and masks maps are guarded by this object's monitor, and
 * sendFrame is never called while that monitor is held.
 */
package com.syroto.tm.core.internal;

import com.syroto.tm.core.internal.FrameCodec.Frame;
import com.syroto.tm.core.services.trace.IBacktraceListener;
import com.syroto.tm.core.services.trace.IDumpTraceListener;
import com.syroto.tm.core.services.trace.ISimpleTraceListener;
import com.syroto.tm.core.services.trace.ITraceService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The traces of one port's target during one development-mode session: trace, flow, RTK status and
 * backtrace frames of {@link FrameCodec}. Traces are stamped with the PC's clock when they arrive.
 */
public class TraceService implements ITraceService {

	/** The number of levels of a flow. */
	private static final int LEVELS = 32;

	private final Port port;

	private final List<ISimpleTraceListener> simpleListeners = new CopyOnWriteArrayList<ISimpleTraceListener>();

	private final List<IDumpTraceListener> dumpListeners = new CopyOnWriteArrayList<IDumpTraceListener>();

	private final List<IBacktraceListener> backtraceListeners = new CopyOnWriteArrayList<IBacktraceListener>();

	/** Flow id to name, in the target's order. */
	private final Map<Integer, String> labels = new LinkedHashMap<Integer, String>();

	/** Flow id to its level mask (bit i = 0-based level i). */
	private final Map<Integer, Integer> masks = new LinkedHashMap<Integer, Integer>();

	/**
	 * Released by the first FLOWS reply. Since the latch counts down only once, any later
	 * fetchFlows returns at once, without waiting for its own reply.
	 */
	private final CountDownLatch flows = new CountDownLatch(1);

	TraceService(Port port) {
		this.port = port;
	}

	/**
	 * Asks the target for its flows and waits for them.
	 */
	void fetchFlows(long timeout) {
		port.sendFrame(FrameCodec.FLOWS, new byte[0]);
		try {
			// On timeout this returns anyway, and the labels stay empty until a reply comes.
			flows.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void addSimpleTraceListener(ISimpleTraceListener listener) {
		simpleListeners.add(listener);
	}

	public void removeTraceListener(ISimpleTraceListener listener) {
		simpleListeners.remove(listener);
	}

	public void addDumpTraceListener(IDumpTraceListener listener) {
		dumpListeners.add(listener);
	}

	public void removeTraceListener(IDumpTraceListener listener) {
		dumpListeners.remove(listener);
	}

	public void addBacktraceListener(IBacktraceListener listener) {
		backtraceListeners.add(listener);
	}

	public void removeBacktraceListener(IBacktraceListener listener) {
		backtraceListeners.remove(listener);
	}

	public void setTraceLevel(Integer flowId, Boolean[] levels) {
		int mask = 0;
		// Levels past the 32nd are ignored, and null counts as off. For example, [true, false,
		// true] gives the mask 0b101 = 5.
		for (int i = 0; i < Math.min(LEVELS, levels.length); i++) {
			if (Boolean.TRUE.equals(levels[i])) {
				mask |= 1 << i;
			}
		}
		synchronized (this) {
			masks.put(flowId, mask);
		}
		// The payload is the low byte of the flow id followed by the mask in big-endian order, so
		// for flow 3 with mask 5 it is 03 00 00 00 05.
		port.sendFrame(FrameCodec.LEVELS, ByteBuffer.allocate(5).put(flowId.byteValue()).putInt(mask).array());
	}

	public void resetTraceLevels() {
		List<Integer> ids;
		synchronized (this) {
			// The ids are copied under the lock, and then each setTraceLevel runs outside it,
			// which keeps sendFrame out of the lock.
			ids = new ArrayList<Integer>(labels.keySet());
		}
		Boolean[] off = new Boolean[LEVELS];
		Arrays.fill(off, Boolean.FALSE);
		for (Integer id : ids) {
			setTraceLevel(id, off);
		}
	}

	public synchronized Map<Integer, String> getTraceLabels() {
		return Collections.unmodifiableMap(new LinkedHashMap<Integer, String>(labels));
	}

	public synchronized Map<Integer, List<Boolean>> getTraceLevels() {
		Map<Integer, List<Boolean>> levels = new LinkedHashMap<Integer, List<Boolean>>();
		for (Map.Entry<Integer, Integer> entry : masks.entrySet()) {
			// Each mask expands to exactly 32 flags. For example, mask 5 gives true, false, true,
			// then 29 times false.
			List<Boolean> flags = new ArrayList<Boolean>(LEVELS);
			for (int i = 0; i < LEVELS; i++) {
				flags.add(Boolean.valueOf((entry.getValue().intValue() & (1 << i)) != 0));
			}
			levels.put(entry.getKey(), flags);
		}
		return levels;
	}

	public void requestRtkStatus() {
		port.sendFrame(FrameCodec.RTK_STATUS, new byte[0]);
	}

	public void requestBacktraces() {
		port.sendFrame(FrameCodec.BACKTRACES, new byte[0]);
	}

	public void clearBacktraces() {
		port.sendFrame(FrameCodec.CLEAR_BT, new byte[0]);
	}

	/**
	 * A trace-side frame from the target.
	 */
	void received(Frame frame) {
		ByteBuffer in = ByteBuffer.wrap(frame.payload);
		switch (frame.type) {
		case FrameCodec.FLOWS:
			synchronized (this) {
				// Both maps are emptied first, so any flow missing from the new list disappears.
				labels.clear();
				masks.clear();
				// The layout is a count byte, then for each flow an id byte, a 4-byte mask, a
				// name-length byte and that many name bytes.
				for (int count = in.get() & 0xFF; count > 0; count--) {
					Integer id = Integer.valueOf(in.get() & 0xFF);
					masks.put(id, Integer.valueOf(in.getInt()));
					byte[] name = new byte[in.get() & 0xFF];
					in.get(name);
					labels.put(id, new String(name, StandardCharsets.ISO_8859_1));
				}
			}
			flows.countDown();
			break;
		case FrameCodec.BACKTRACE:
			// Each listener gets its own copy of the payload.
			Listeners.tell(backtraceListeners, l -> l.onBacktrace(frame.payload.clone()));
			break;
		case FrameCodec.LOCAL:
		case FrameCodec.REMOTE:
		case FrameCodec.DUMP:
			trace(frame.type, in);
			break;
		default:
			break;
		}
	}

	private void trace(int type, ByteBuffer in) {
		// The time is taken once, before decoding, so every listener sees the same stamp.
		long timestamp = System.currentTimeMillis();
		Integer flow = Integer.valueOf(in.get() & 0xFF);
		Integer level = Integer.valueOf(in.get() & 0xFF);
		// Only the lowest bit of this byte is read as the flag.
		boolean rte = (in.get() & 1) != 0;
		List<Number> args = new ArrayList<Number>();
		for (int count = in.get() & 0xFF; count > 0; count--) {
			args.add(Integer.valueOf(in.getInt()));
		}
		List<Number> values = Collections.unmodifiableList(args);
		if (type == FrameCodec.REMOTE) {
			Integer msgId = Integer.valueOf(in.getInt());
			Listeners.tell(simpleListeners, l -> l.onRemoteTrace(timestamp, flow, level, msgId, values, rte));
			return;
		}
		// For local and dump traces, whatever follows the arguments is the text. This works
		// because the buffer wraps the payload from offset 0.
		String msg = new String(in.array(), in.position(), in.remaining(), StandardCharsets.ISO_8859_1);
		if (type == FrameCodec.DUMP) {
			Listeners.tell(dumpListeners, l -> l.onDumpTrace(timestamp, flow, level, msg, values));
		} else {
			Listeners.tell(simpleListeners, l -> l.onLocalTrace(timestamp, flow, level, msg, values, rte));
		}
	}
}
