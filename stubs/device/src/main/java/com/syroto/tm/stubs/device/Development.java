package com.syroto.tm.stubs.device;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The development-mode side of the target stand-in ({@link Device}): its trace flows, simulated heap
 * and tasks, stored backtraces, RAM and EEPROM, and flash objects, and the frames that reach them
 * (numbered as TM's core numbers them).
 * <ul>
 * <li>Flows: the flows the sample firmware's heap and task debug-trace statuses name, then a few of
 * its own; level 1 of each is on after a reset. Every 500 ms each flow sends, for each level L it has
 * on and every (L+1)th tick, a local trace (a printf format, numbers of its state) and a remote trace
 * (a message id of the sample's remote-trace table, with as many numbers as its text has
 * conversions); now and then the first flow sends a hex dump.</li>
 * <li>RTK status: local traces, the start marker, one line of six numbers per heap block (size,
 * links, task, time, address, the address of the code that allocated it) on the heap status flows,
 * one per task (stack size, 1, task id, start time, stack address, entry point) on the task status
 * flows, the end marker; only on those flows whose named level is on.</li>
 * <li>Backtraces: records made at the first start from the sample debug ELF's functions (return
 * addresses inside them, innermost first, 32-bit big-endian); each one is sent after a local trace
 * naming its exception; they stay until erased.</li>
 * <li>RAM and EEPROM: bytes at the sample's memory symbols (a text symbol holds its name); a reset
 * reloads RAM, then the EEPROM bytes written over it.</li>
 * <li>Flash objects (kept over resets): the partition descriptor 0x100AFFFF holds the number of
 * partitions N (u32); partition i is described by object 0x100AFF00+i: its name (16 bytes, padded
 * with spaces), its size in objects, its first and its last object id (u32 each); its objects are the
 * listed ids from the first to the last.</li>
 * </ul>
 */
final class Development {

	static final int LOCAL = 0x10, REMOTE = 0x11, DUMP = 0x12, LEVELS = 0x20, FLOWS = 0x21, RTK_STATUS = 0x22,
			BACKTRACES = 0x23, BACKTRACE = 0x24, CLEAR_BT = 0x25, OBJ_LIST = 0x30, OBJ_READ = 0x31, OBJ_WRITE = 0x32,
			OBJ_DELETE = 0x33, RAM_READ = 0x40, RAM_WRITE = 0x41, EEPROM_WRITE = 0x42;

	static final String RTK_START = "================== RTK STATUS start ================== "; //$NON-NLS-1$

	static final String RTK_END = "================== RTK STATUS end ================== "; //$NON-NLS-1$

	private static final long DESCRIPTOR = 0x100AFFFFL, PARTITION_RECORDS = 0x100AFF00L;

	/** Where its simulated heap lies. */
	private static final long HEAP_BASE = 0x00300000L;

	private final Device device;

	private final Sample sample;

	private final Random random = new Random(1);

	private final List<String> flows = new ArrayList<String>();

	private final int[] masks;

	/** Heap blocks and tasks: six numbers each, as the RTK status sends them. */
	private final List<long[]> heap = new ArrayList<long[]>();

	private final List<long[]> tasks = new ArrayList<long[]>();

	private long nextBlock;

	private final List<long[]> backtraces = new ArrayList<long[]>();

	private final Map<Long, Byte> ram = new HashMap<Long, Byte>();

	private final Map<Long, Byte> eeprom = new HashMap<Long, Byte>();

	private final TreeMap<Long, byte[]> objects = new TreeMap<Long, byte[]>();

	private long bootTime;

	private int tick;

	Development(Device device, Sample sample) {
		this.device = device;
		this.sample = sample;
		flows.addAll(sample.flows);
		masks = new int[flows.size()];
		makeBacktraces();
		makeObjects();
	}

	/** A reset: default levels, fresh heap and tasks, RAM reloaded. */
	void boot() {
		Arrays.fill(masks, 1);
		bootTime = System.currentTimeMillis();
		tick = 0;
		heap.clear();
		tasks.clear();
		nextBlock = HEAP_BASE;
		List<long[]> functions = sample.functions;
		for (int task = 0; task < 3; task++) {
			long stack = 1024L << task;
			tasks.add(new long[] { stack, 1, task, 0, allocate(stack), function(task) });
		}
		for (int i = 0; i < 4; i++) {
			allocateBlock();
		}
		ram.clear();
		for (Sample.Symbol symbol : sample.symbols) {
			// text symbols hold their name, the others count up from their address
			byte[] name = symbol.name.getBytes(StandardCharsets.ISO_8859_1);
			for (int i = 0; i < symbol.size; i++) {
				long address = symbol.address + i;
				ram.put(address, Byte.valueOf(symbol.ascii ? (i < name.length ? name[i] : 0) : (byte) address));
			}
		}
		ram.putAll(eeprom);
	}

	private long allocate(long size) {
		long address = nextBlock;
		nextBlock += (size + 15) & ~15L;
		return address;
	}

	private void allocateBlock() {
		long size = 16 + random.nextInt(496);
		long task = random.nextInt(tasks.size());
		heap.add(new long[] { size, 1, task, uptime(), allocate(size), function(random.nextInt(1000)) });
	}

	/** An address inside one of the sample ELF's functions: after its first instruction. */
	private long function(int index) {
		List<long[]> functions = sample.functions;
		if (functions.isEmpty()) {
			return 0;
		}
		long[] function = functions.get(index % functions.size());
		return function[0] + Math.min(4, Math.max(function[1] - 1, 0));
	}

	private long uptime() {
		return System.currentTimeMillis() - bootTime;
	}

	// ---------------------------------------------------------------- traces

	/** Every 500 ms in development mode. */
	void tick() {
		tick++;
		if (heap.size() > 8 || (heap.size() > 2 && random.nextBoolean())) {
			heap.remove(random.nextInt(heap.size()));
		} else {
			allocateBlock();
		}
		for (int flow = 0; flow < flows.size(); flow++) {
			for (int level = 0; level < 32; level++) {
				if ((masks[flow] & (1 << level)) != 0 && tick % (level + 1) == 0) {
					localTrace(flow, level, tick + flow + level);
					remoteTrace(flow, level, tick + flow + level);
				}
			}
		}
		if (tick % 10 == 0 && (masks[0] & 1) != 0) {
			long[] block = heap.get(heap.size() - 1);
			byte[] bytes = ByteBuffer.allocate(16).putLong(block[4]).putLong(uptime()).array();
			long[] args = new long[bytes.length];
			for (int i = 0; i < bytes.length; i++) {
				args[i] = bytes[i] & 0xFF;
			}
			trace(DUMP, 0, tick / 10 & 0xFF, args, "%$1d %2$m".getBytes(StandardCharsets.ISO_8859_1)); //$NON-NLS-1$
		}
	}

	private void localTrace(int flow, int level, int which) {
		long used = 0;
		for (long[] block : heap) {
			used += block[0];
		}
		long[] task = tasks.get(which % tasks.size());
		switch (which % 4) {
		case 0:
			local(flow, level, "Tick %d, %d ms since the start", tick, uptime()); //$NON-NLS-1$
			break;
		case 1:
			local(flow, level, "Heap: %d blocks, %d bytes used", heap.size(), used); //$NON-NLS-1$
			break;
		case 2:
			local(flow, level, "Task %d scheduled, stack at 0x%08x", task[2], task[4]); //$NON-NLS-1$
			break;
		default:
			local(flow, level, "Application state: %d", device.applicationStarted() ? 1 : 0); //$NON-NLS-1$
		}
	}

	private void remoteTrace(int flow, int level, int which) {
		if (sample.remoteMessages.isEmpty()) {
			return;
		}
		int[] message = sample.remoteMessages.get(which % sample.remoteMessages.size());
		long[] args = new long[message[1]];
		for (int i = 0; i < args.length; i++) {
			args[i] = tick + i;
		}
		trace(REMOTE, flow, level, args, ByteBuffer.allocate(4).putInt(message[0]).array());
	}

	private void local(int flow, int level, String format, long... args) {
		trace(LOCAL, flow, level, args, format.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A trace frame: flow, level, flags (0: not from the RTE), argc, s32 arguments, then the tail. */
	private void trace(int type, int flow, int level, long[] args, byte[] tail) {
		ByteBuffer out = ByteBuffer.allocate(4 + 4 * args.length + tail.length);
		out.put((byte) flow).put((byte) level).put((byte) 0).put((byte) args.length);
		for (long arg : args) {
			out.putInt((int) arg);
		}
		device.sendFrame(type, out.put(tail).array());
	}

	// ---------------------------------------------------------------- requests

	void frame(int type, byte[] payload) {
		ByteBuffer in = ByteBuffer.wrap(payload);
		switch (type) {
		case LEVELS:
			int flow = in.get() & 0xFF;
			if (flow < masks.length) {
				masks[flow] = in.getInt();
			}
			break;
		case FLOWS:
			ByteBuffer out = ByteBuffer.allocate(1 + flows.size() * 6 + String.join("", flows).length()); //$NON-NLS-1$
			out.put((byte) flows.size());
			for (int i = 0; i < flows.size(); i++) {
				byte[] name = flows.get(i).getBytes(StandardCharsets.ISO_8859_1);
				out.put((byte) i).putInt(masks[i]).put((byte) name.length).put(name);
			}
			device.sendFrame(FLOWS, out.array());
			break;
		case RTK_STATUS:
			rtkStatus();
			break;
		case BACKTRACES:
			for (int i = 0; i < backtraces.size(); i++) {
				long[] record = backtraces.get(i);
				local(0, 0, sample.exceptions.get(i % sample.exceptions.size()));
				ByteBuffer bytes = ByteBuffer.allocate(4 * record.length);
				for (long address : record) {
					bytes.putInt((int) address);
				}
				device.sendFrame(BACKTRACE, bytes.array());
			}
			break;
		case CLEAR_BT:
			backtraces.clear();
			break;
		case OBJ_LIST:
			ByteBuffer ids = ByteBuffer.allocate(4 * objects.size());
			for (Long id : objects.keySet()) {
				ids.putInt(id.intValue());
			}
			device.sendFrame(OBJ_LIST, ids.array());
			break;
		case OBJ_READ:
			readObject(in.getInt() & 0xFFFFFFFFL);
			break;
		case OBJ_WRITE:
			long written = in.getInt() & 0xFFFFFFFFL;
			device.sendFrame(OBJ_WRITE, ByteBuffer.allocate(5).putInt((int) written).put((byte) 0).array());
			objects.put(written, rest(in));
			device.sendFrame(OBJ_WRITE, ByteBuffer.allocate(5).putInt((int) written).put((byte) 1).array());
			break;
		case OBJ_DELETE:
			long deleted = in.getInt() & 0xFFFFFFFFL;
			objects.remove(deleted);
			device.sendFrame(OBJ_DELETE, ByteBuffer.allocate(4).putInt((int) deleted).array());
			break;
		case RAM_READ:
			long address = in.getInt() & 0xFFFFFFFFL;
			int length = in.getShort() & 0xFFFF;
			ByteBuffer value = ByteBuffer.allocate(4 + length).putInt((int) address);
			for (int i = 0; i < length; i++) {
				value.put(ram.getOrDefault(address + i, Byte.valueOf((byte) 0)).byteValue());
			}
			device.sendFrame(RAM_READ, value.array());
			break;
		case RAM_WRITE:
		case EEPROM_WRITE:
			long start = in.getInt() & 0xFFFFFFFFL;
			byte[] bytes = rest(in);
			for (int i = 0; i < bytes.length; i++) {
				(type == RAM_WRITE ? ram : eeprom).put(start + i, Byte.valueOf(bytes[i]));
			}
			device.sendFrame(type, ByteBuffer.allocate(4).putInt((int) start).array());
			break;
		default:
			break;
		}
	}

	private static byte[] rest(ByteBuffer in) {
		byte[] bytes = new byte[in.remaining()];
		in.get(bytes);
		return bytes;
	}

	private void readObject(long id) {
		byte[] object = objects.get(id);
		if (object == null) {
			device.sendFrame(OBJ_READ, ByteBuffer.allocate(12).putInt((int) id).putInt(0).putInt(0).array());
			return;
		}
		int offset = 0;
		do {
			int length = Math.min(256, object.length - offset);
			device.sendFrame(OBJ_READ,
					ByteBuffer.allocate(12 + length).putInt((int) id).putInt(object.length).putInt(offset).put(object, offset, length).array());
			offset += length;
		} while (offset < object.length);
	}

	/**
	 * The start marker, the heap lines on each heap status flow whose named level is on, the task
	 * lines likewise, the end marker; nothing when no such flow is on.
	 */
	private void rtkStatus() {
		List<int[]> heapOutputs = outputs(sample.heapFlows);
		List<int[]> taskOutputs = outputs(sample.taskFlows);
		if (heapOutputs.isEmpty() && taskOutputs.isEmpty()) {
			return;
		}
		int[] first = heapOutputs.isEmpty() ? taskOutputs.get(0) : heapOutputs.get(0);
		local(first[0], first[1], RTK_START);
		for (int[] output : heapOutputs) {
			for (long[] block : heap) {
				local(output[0], output[1], "Heap block: %d bytes, %d links, task %d, time %d, at 0x%08x, from 0x%08x", block); //$NON-NLS-1$
			}
		}
		for (int[] output : taskOutputs) {
			for (long[] task : tasks) {
				local(output[0], output[1], "Task: stack %d bytes, %d links, id %d, started %d, stack at 0x%08x, entry 0x%08x", task); //$NON-NLS-1$
			}
		}
		local(first[0], first[1], RTK_END);
	}

	/** Per named flow, its first named level that is on: {flow, 0-based level}. */
	private List<int[]> outputs(Map<String, List<Integer>> statuses) {
		List<int[]> outputs = new ArrayList<int[]>();
		statuses.forEach((name, levels) -> {
			int flow = flows.indexOf(name);
			for (Integer level : levels) {
				if (level.intValue() >= 1 && level.intValue() <= 32 && (masks[flow] & (1 << (level.intValue() - 1))) != 0) {
					outputs.add(new int[] { flow, level.intValue() - 1 });
					return;
				}
			}
		});
		return outputs;
	}

	/**
	 * Two records, as if the application had crashed twice: call chains through the ELF's functions
	 * (taken in address order, the innermost first), each named by one of the sample's exception
	 * labels.
	 */
	private void makeBacktraces() {
		if (sample.functions.isEmpty() || sample.exceptions.isEmpty()) {
			return;
		}
		for (int record = 0; record < Math.min(2, sample.functions.size()); record++) {
			long[] addresses = new long[sample.functions.size() - record];
			for (int i = 0; i < addresses.length; i++) {
				addresses[i] = function(record + i);
			}
			backtraces.add(addresses);
		}
	}

	/** Two partitions of a few objects each, one of them longer than a block. */
	private void makeObjects() {
		Map<String, long[]> partitions = new LinkedHashMap<String, long[]>();
		partitions.put("APPLICATION", new long[] { 0x10000000L, 0x100000FFL }); //$NON-NLS-1$
		partitions.put("SYSTEM", new long[] { 0x10010000L, 0x1001003FL }); //$NON-NLS-1$
		objects.put(DESCRIPTOR, ByteBuffer.allocate(4).putInt(partitions.size()).array());
		int index = 0;
		for (Map.Entry<String, long[]> partition : partitions.entrySet()) {
			long first = partition.getValue()[0];
			long last = partition.getValue()[1];
			byte[] name = String.format("%-16s", partition.getKey()).getBytes(StandardCharsets.ISO_8859_1); //$NON-NLS-1$
			objects.put(PARTITION_RECORDS + index, ByteBuffer.allocate(28).put(name).putInt((int) (last - first + 1))
					.putInt((int) first).putInt((int) last).array());
			for (int i = 0; i < 3 + index; i++) {
				byte[] object = new byte[i == 0 ? 600 : 8 + 8 * i];
				for (int j = 0; j < object.length; j++) {
					object[j] = (byte) (j + i * 16 + index);
				}
				objects.put(first + i, object);
			}
			index++;
		}
	}
}
