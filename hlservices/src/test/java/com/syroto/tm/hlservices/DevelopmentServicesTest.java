/*
 * Tests the high-level status, backtrace and flash-object services on a target switched to
 * development mode. open() runs once: it gets the firmware from the target-info callback, finds
 * the firmware's debug ELF, reads that ELF's text symbols with nm, and writes them to a temporary
 * symbols file. The heap and task tests pass that file to their services and check every reported
 * function name against the nm map. Those tests also snapshot the trace levels first and require
 * them to come back afterwards. The backtrace and unwinder tests build a small application with
 * gcc, so both nm and gcc must be on the PATH.
 */
package com.syroto.tm.hlservices;

import static com.syroto.tm.testing.TargetStandIn.WAIT;
import static com.syroto.tm.testing.TargetStandIn.await;
import static com.syroto.tm.testing.TargetStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syroto.tm.core.services.status.IStatusService;
import com.syroto.tm.core.services.trace.ITraceService;
import com.syroto.tm.hlservices.backtraces.IBacktraceBean;
import com.syroto.tm.hlservices.backtraces.IHLBacktraceService;
import com.syroto.tm.hlservices.backtraces.internal.bundle.BacktraceComponent;
import com.syroto.tm.hlservices.flashobject.IHLOpenATObjectService;
import com.syroto.tm.hlservices.flashobject.IPartitionBean;
import com.syroto.tm.hlservices.flashobject.MemValue;
import com.syroto.tm.hlservices.heapstatus.IHLHeapStatusService;
import com.syroto.tm.hlservices.heapstatus.IHeapStatusBean;
import com.syroto.tm.hlservices.target.IHLTargetService;
import com.syroto.tm.hlservices.taskstatus.IHLTaskStatusService;
import com.syroto.tm.hlservices.taskstatus.ITaskStatusBean;
import com.syroto.tm.testing.OsgiTestRunner;
import com.syroto.tm.unwinder.UnwinderFactory;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.util.SPMHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The services of a port whose target is in development mode: heap and task status, backtraces,
 * flash partitions, through the trace and memory services of the core and the target stand-in.
 */
@RunWith(OsgiTestRunner.class)
public class DevelopmentServicesTest {

	/** A frame as the backtraces view reads it. */
	private static final Pattern FRAME = Pattern.compile("(.*)\\((.*):(.*)\\)"); //$NON-NLS-1$

	/**
	 * Opened in open() and shared by every test until close().
	 */
	private static TestTarget target;

	/**
	 * The firmware reported by the target, passed to the status and backtrace services.
	 */
	private static Firmware firmware;

	/** The firmware's debug ELF, as the package manager gives it. */
	private static File firmwareElf;

	/** The functions of the firmware's debug ELF: name to {address, size}. */
	private static Map<String, long[]> functions;

	/** A symbols file naming those functions. */
	private static File symbols;

	@BeforeClass
	public static void open() throws Exception {
		// Development mode is switched on before any high-level service is used.
		target = TestTarget.open();
		target.service(IStatusService.class).switchToDevMode();
		target.service(IHLHeapStatusService.class);
		CompletableFuture<Firmware> used = new CompletableFuture<Firmware>();
		// Only the fourth callback argument, the firmware, is kept; await blocks until the
		// callback has run.
		target.service(IHLTargetService.class).getTargetInfos((bean, type, wcpu, fw) -> used.complete(fw));
		firmware = await(used);
		firmwareElf = SPMHelper.getBasebandConfigFromWcpuID(firmware, "SM100").getDebugFile().getAbsolutePath().toFile(); //$NON-NLS-1$
		functions = functions(firmwareElf);
		// One line per function: the name, the hexadecimal address, the decimal size and "ROM".
		// For example, main at 0x1234 with size 20 gives "main,1234,20,ROM".
		StringBuilder lines = new StringBuilder("# the firmware's functions\n"); //$NON-NLS-1$
		for (Map.Entry<String, long[]> function : functions.entrySet()) {
			lines.append(String.format("%s,%x,%d,ROM%n", function.getKey(), function.getValue()[0], function.getValue()[1])); //$NON-NLS-1$
		}
		// Deleted when the JVM exits; the lines are written with the platform's default charset.
		symbols = File.createTempFile("firmware", ".symbols"); //$NON-NLS-1$ //$NON-NLS-2$
		symbols.deleteOnExit();
		Files.write(symbols.toPath(), lines.toString().getBytes());
	}

	@AfterClass
	public static void close() {
		target.close();
	}

	/** The functions of an ELF, by nm: name to {address, size}. */
	private static Map<String, long[]> functions(File elf) throws Exception {
		Map<String, long[]> result = new HashMap<String, long[]>();
		// -S adds each symbol's size, and --defined-only drops undefined symbols.
		Process nm = new ProcessBuilder("nm", "-S", "--defined-only", elf.getPath()).start(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try (BufferedReader out = new BufferedReader(new InputStreamReader(nm.getInputStream()))) {
			for (String line; (line = out.readLine()) != null;) {
				// With -S a line reads "address size type name"; only 4-field lines of type t or T
				// (text) are kept. For example, "00001234 00000014 T main" maps main to {0x1234,
				// 0x14}. A repeated name keeps its last entry.
				String[] fields = line.trim().split("\\s+"); //$NON-NLS-1$
				if (fields.length == 4 && fields[2].equalsIgnoreCase("t")) { //$NON-NLS-1$
					result.put(fields[3], new long[] { Long.parseLong(fields[0], 16), Long.parseLong(fields[1], 16) });
				}
			}
		}
		return result;
	}

	/** Waits until the trace levels are the given ones again. */
	private static void assertLevelsBack(Map<Integer, List<Boolean>> levels) throws Exception {
		ITraceService trace = target.service(ITraceService.class);
		// Polls every 50 ms for up to WAIT milliseconds, then asserts once, so a timeout reports
		// both maps.
		long end = System.currentTimeMillis() + WAIT;
		while (!levels.equals(trace.getTraceLevels()) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(levels, trace.getTraceLevels());
	}

	@Test
	public void heapStatus() throws Exception {
		ITraceService trace = target.service(ITraceService.class);
		// Snapshot taken before the request; the service is given these levels and labels and is
		// expected to restore them afterwards.
		Map<Integer, List<Boolean>> levels = trace.getTraceLevels();
		CompletableFuture<List<IHeapStatusBean>> heap = new CompletableFuture<List<IHeapStatusBean>>();
		target.service(IHLHeapStatusService.class).getHeapStatus(heap::complete, symbols, levels, trace.getTraceLabels(), firmware);
		List<IHeapStatusBean> blocks = await(heap);
		assertFalse(blocks.isEmpty());
		for (IHeapStatusBean block : blocks) {
			assertTrue(block.getBlockSize() >= 16 && block.getBlockSize() < 512);
			assertEquals(Integer.valueOf(1), block.getLinks());
			assertTrue(block.getTaskId() >= 0 && block.getTaskId() < 3);
			assertTrue(block.getTimestamp() >= 0);
			assertTrue(block.getBlockAddress() >= 0x00300000);
			// Each block's function name, resolved through the symbols file, must be one nm
			// reported.
			assertTrue(block.getFunctionName(), functions.containsKey(block.getFunctionName()));
		}
		assertLevelsBack(levels);
	}

	@Test
	public void taskStatus() throws Exception {
		ITraceService trace = target.service(ITraceService.class);
		Map<Integer, List<Boolean>> levels = trace.getTraceLevels();
		CompletableFuture<List<ITaskStatusBean>> tasks = new CompletableFuture<List<ITaskStatusBean>>();
		target.service(IHLTaskStatusService.class).getTaskStatus(tasks::complete, symbols, levels, trace.getTraceLabels(), firmware);
		List<String> lines = new ArrayList<String>();
		for (ITaskStatusBean task : await(tasks)) {
			assertTrue(task.getFunctionName(), functions.containsKey(task.getFunctionName()));
			// Addresses are strings: "0x00", then six hexadecimal digits, the first of which is 3
			// to 9 or a to f.
			assertTrue(task.getBlockAddress(), task.getBlockAddress().matches("0x00[3-9a-f][0-9a-f]{5}")); //$NON-NLS-1$
			lines.add(task.getTaskId() + " " + task.getBlockSize() + " " + task.getLinks() + " " + task.getTimestamp()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// Each line is "taskId blockSize links timestamp"; exactly three tasks are expected, in
		// this order.
		assertEquals(Arrays.asList("0 1024 1 0", "1 2048 1 0", "2 4096 1 0"), lines); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertLevelsBack(levels);
	}

	/** An application AXF of one function, built by gcc beside its source. */
	private static File applicationAxf() throws Exception {
		File folder = Files.createTempDirectory("tm-app").toFile(); //$NON-NLS-1$
		File source = new File(folder, "app.c"); //$NON-NLS-1$
		Files.write(source.toPath(), "int app_step(int x)\n{\n\treturn x + 1;\n}\nint main(void)\n{\n\treturn app_step(1);\n}\n".getBytes()); //$NON-NLS-1$
		File axf = new File(folder, "app.axf"); //$NON-NLS-1$
		// Built with -g and -O0 so that the unwinder can map addresses to app.c lines; gcc's
		// messages go to the test's console, and a non-zero exit fails the test.
		Process gcc = new ProcessBuilder("gcc", "-g", "-O0", "-o", axf.getPath(), source.getPath()).inheritIO().start(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(0, gcc.waitFor());
		return axf;
	}

	@Test
	public void backtraces() throws Exception {
		CompletableFuture<List<? extends IBacktraceBean>> received = new CompletableFuture<List<? extends IBacktraceBean>>();
		target.service(IHLBacktraceService.class).getBacktraces(received::complete, applicationAxf(), firmware, "SM100", new NullProgressMonitor()); //$NON-NLS-1$
		List<? extends IBacktraceBean> records = await(received);
		// Exactly two records are expected, in this order of labels.
		assertEquals(2, records.size());
		assertEquals("EXC_DATA_ABORT", records.get(0).getBacktraceLabel()); //$NON-NLS-1$
		assertEquals("EXC_UNDEF_INSTR", records.get(1).getBacktraceLabel()); //$NON-NLS-1$
		for (IBacktraceBean record : records) {
			assertFalse(record.getBacktraces().isEmpty());
			for (String frame : record.getBacktraces()) {
				// A frame reads "function (file:line)"; for example, "fw_task_run
				// (/src/sample-firmware.c:42)" gives the groups fw_task_run,
				// /src/sample-firmware.c and 42.
				Matcher matcher = FRAME.matcher(frame);
				assertTrue(frame, matcher.matches());
				assertTrue(frame, functions.containsKey(matcher.group(1).trim()));
				assertTrue(frame, matcher.group(2).endsWith("sample-firmware.c")); //$NON-NLS-1$
				assertTrue(frame, matcher.group(3).matches("\\d+")); //$NON-NLS-1$
			}
		}
	}

	@Test
	public void backtracesRequestedTwice() throws Exception {
		// the listeners the trace service holds for the component
		Set<Object> listeners = ConcurrentHashMap.newKeySet();
		ITraceService trace = target.service(ITraceService.class);
		BacktraceComponent component = new BacktraceComponent();
		// The proxy records the first argument of every add* call, drops it on every remove* call,
		// and forwards every call to the real trace service.
		component.setTraceService((ITraceService) Proxy.newProxyInstance(ITraceService.class.getClassLoader(), new Class<?>[] { ITraceService.class },
				(proxy, method, args) -> {
					if (method.getName().startsWith("add")) { //$NON-NLS-1$
						listeners.add(args[0]);
					} else if (method.getName().startsWith("remove")) { //$NON-NLS-1$
						listeners.remove(args[0]);
					}
					return method.invoke(trace, args);
				}));
		File axf = applicationAxf();
		CompletableFuture<List<? extends IBacktraceBean>> first = new CompletableFuture<List<? extends IBacktraceBean>>();
		CompletableFuture<List<? extends IBacktraceBean>> second = new CompletableFuture<List<? extends IBacktraceBean>>();
		// Both requests are started before either one completes, so they run at the same time.
		component.getBacktraces(first::complete, axf, firmware, "SM100", new NullProgressMonitor()); //$NON-NLS-1$
		component.getBacktraces(second::complete, axf, firmware, "SM100", new NullProgressMonitor()); //$NON-NLS-1$
		await(first);
		await(second);
		// Passes only once every listener the component added has been removed again with the same
		// object.
		waitFor("the listeners removed", listeners::isEmpty); //$NON-NLS-1$
	}

	@Test
	public void unwinderLooksInTheApplicationThenTheFirmware() throws Exception {
		File axf = applicationAxf();
		long app = functions(axf).get("app_step")[0]; //$NON-NLS-1$
		long fw = functions.get("fw_task_run")[0]; //$NON-NLS-1$
		// Three big-endian 32-bit words: 4 bytes into app_step, 4 bytes into fw_task_run, then
		// 0xFFFFFFF0.
		byte[] record = ByteBuffer.allocate(12).putInt((int) app + 4).putInt((int) fw + 4).putInt(0xFFFFFFF0).array();
		// The application ELF comes first and the firmware ELF second; the expected frames resolve
		// from each in turn, and the last word comes back as lowercase hex.
		List<String> frames = UnwinderFactory.getInstance().createUnwinder(axf.getPath(), firmwareElf.getPath(), null).unwind(record);
		assertEquals(3, frames.size());
		assertTrue(frames.get(0), frames.get(0).matches("app_step \\(app\\.c:[1-3]\\)")); //$NON-NLS-1$
		assertTrue(frames.get(1), frames.get(1).matches("fw_task_run \\(/.*sample-firmware\\.c:\\d+\\)")); //$NON-NLS-1$
		assertEquals("0xfffffff0", frames.get(2)); //$NON-NLS-1$
	}

	@Test
	public void partitionsAndObjects() throws Exception {
		Map<String, IPartitionBean> partitions = new ConcurrentHashMap<String, IPartitionBean>();
		CountDownLatch two = new CountDownLatch(2);
		IHLOpenATObjectService service = target.service(IHLOpenATObjectService.class);
		// Keyed by trimmed name; the latch releases after any two callbacks, and a repeated
		// partition would overwrite its entry.
		service.addOpenATObjectListener(partition -> {
			partitions.put(partition.getName().trim(), partition);
			two.countDown();
		});
		service.requestPartitions();
		// await returns false on timeout, which fails the test.
		assertTrue(two.await(WAIT, TimeUnit.MILLISECONDS));
		assertPartition(partitions.get("APPLICATION"), 256, 0x10000000L, 0x100000FFL, 3); //$NON-NLS-1$
		assertPartition(partitions.get("SYSTEM"), 64, 0x10010000L, 0x1001003FL, 4); //$NON-NLS-1$
	}

	/**
	 * Checks the size and the id range, and that each object's address equals start + id. The
	 * TreeSet merges duplicate ids, so a count of objects together with a first id of 0 and a last
	 * id of objects - 1 means the ids are exactly 0 to objects - 1. For example, APPLICATION needs
	 * ids {0, 1, 2} at 0x10000000 to 0x10000002.
	 */
	private static void assertPartition(IPartitionBean partition, int size, long start, long end, int objects) {
		assertEquals(size, partition.getSize());
		assertEquals(start, partition.getStartId());
		assertEquals(end, partition.getEndId());
		TreeSet<Long> ids = new TreeSet<Long>();
		for (MemValue object : partition.getOpenATObjects()) {
			assertEquals(start + object.getId().longValue(), object.getAddress().longValue());
			ids.add(object.getId().longValue());
		}
		assertEquals(objects, ids.size());
		assertEquals(Long.valueOf(0), ids.first());
		assertEquals(Long.valueOf(objects - 1), ids.last());
	}
}
