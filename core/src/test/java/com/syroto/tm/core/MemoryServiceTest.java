/*
 * Tests the memory service on one target, opened and switched to development mode once for the
 * whole class, with its memory service fetched once and shared by both tests. The RAM test filters
 * replies by start address. The object test routes every reply into an Objects listener, which
 * builds each object from its blocks, keyed by id, and completes a per-id future when the last
 * block arrives. Each test waits for replies with TargetStandIn.await.
 */
package com.syroto.tm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syroto.tm.core.services.memory.IMemoryService;
import com.syroto.tm.core.services.memory.IRamListener;
import com.syroto.tm.core.services.memory.ObjectListenerAdapter;
import com.syroto.tm.testing.OsgiTestRunner;
import com.syroto.tm.testing.TargetStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The memory service of a target in development mode: RAM and flash objects.
 */
@RunWith(OsgiTestRunner.class)
public class MemoryServiceTest {

	/**
	 * Kept as a Long because the test asserts that every listed id is a Long, and List.contains
	 * compares with equals, so an Integer of the same value would not match.
	 */
	private static final Long DESCRIPTOR = Long.valueOf(0x100AFFFFL);

	private static Target target;

	private static IMemoryService memory;

	@BeforeClass
	public static void open() throws Exception {
		target = Target.open();
		// The memory service is only registered in development mode, so this must come before the
		// service lookup.
		target.toDevelopmentMode();
		memory = target.service(IMemoryService.class);
	}

	@AfterClass
	public static void close() {
		target.close();
	}

	/** A RAM write, then a read of the same bytes in one reply. */
	@Test
	public void ramWriteThenReadReturnsTheNewBytes() throws Exception {
		int address = 0x00400010;
		// 0x00, 0x7F, 0x80 and 0xFF sit on either side of the signed-byte limits, so a match shows
		// the bytes come back as ints from 0 to 255.
		List<Integer> bytes = Arrays.asList(0xDE, 0xAD, 0x00, 0x7F, 0x80, 0xFF);
		CompletableFuture<List<Integer>> read = new CompletableFuture<List<Integer>>();
		// Replies for any other start address are ignored, and the whole read must arrive in one
		// callback.
		IRamListener listener = (start, value) -> {
			if (start.intValue() == address) {
				read.complete(value);
			}
		};
		memory.addRamListener(listener);
		memory.writeRam(address, bytes, bytes.size());
		memory.requestRamValue(address, bytes.size());
		assertEquals(bytes, TargetStandIn.await(read));
		memory.removeRamListener(listener);
	}

	/**
	 * The object list (Long ids, the partition descriptor among them); every object read back to
	 * back, a long one in blocks of 256 bytes; a write, then a delete.
	 */
	@Test
	public void objectsAreListedReadInBlocksWrittenAndDeleted() throws Exception {
		Objects objects = new Objects();
		memory.addObjectListener(objects);
		try {
			List<Number> ids = objects.list();
			assertTrue(ids.toString(), ids.contains(DESCRIPTOR));
			// All reads are sent before any reply is awaited. The replies are gathered by id, so
			// the order in which they arrive does not matter.
			for (Number id : ids) {
				assertEquals(Long.class, id.getClass());
				memory.readObject(id);
			}
			boolean longOne = false;
			for (Number id : ids) {
				List<Integer> offsets = new ArrayList<Integer>();
				List<Integer> whole = objects.read(id, offsets);
				// At least one object must span several blocks so that the block offsets are
				// exercised.
				longOne |= whole.size() > 256;
				for (int i = 0; i < offsets.size(); i++) {
					// Offsets must arrive in order: 0, 256, 512 and so on.
					assertEquals(Integer.valueOf(i * 256), offsets.get(i));
				}
			}
			assertTrue(longOne);

			Long id = Long.valueOf(0x10000080L);
			assertFalse(ids.contains(id));
			List<Integer> bytes = new ArrayList<Integer>();
			// 300 bytes need two blocks, at offsets 0 and 256. The values run 0 to 255, then 0 to
			// 43.
			for (int i = 0; i < 300; i++) {
				bytes.add(Integer.valueOf(i & 0xFF));
			}
			memory.writeObject(id.intValue(), bytes, bytes.size());
			// The write request must be reported before the write itself; written holds a copy of
			// both events.
			assertEquals(Arrays.asList("request " + id, "written " + id), TargetStandIn.await(objects.written)); //$NON-NLS-1$ //$NON-NLS-2$
			memory.readObject(id);
			assertEquals(bytes, objects.read(id, new ArrayList<Integer>()));
			assertTrue(objects.list().contains(id));
			memory.deleteObject(id);
			assertEquals(id, TargetStandIn.await(objects.deleted));
			assertFalse(objects.list().contains(id));
		} finally {
			memory.removeObjectListener(objects);
		}
	}

	/** Collects the replies of the object requests. */
	private static class Objects extends ObjectListenerAdapter {

		/**
		 * Replaced by each call to list(), so onAllObjectsId completes the latest request.
		 */
		private CompletableFuture<List<Number>> list;

		private final Map<Number, List<Integer>> values = new ConcurrentHashMap<Number, List<Integer>>();

		private final Map<Number, List<Integer>> offsets = new ConcurrentHashMap<Number, List<Integer>>();

		private final Map<Number, Integer> totals = new ConcurrentHashMap<Number, Integer>();

		private final Map<Number, CompletableFuture<Void>> complete = new ConcurrentHashMap<Number, CompletableFuture<Void>>();

		final CompletableFuture<List<String>> written = new CompletableFuture<List<String>>();

		private final List<String> writes = new CopyOnWriteArrayList<String>();

		final CompletableFuture<Number> deleted = new CompletableFuture<Number>();

		List<Number> list() throws Exception {
			list = new CompletableFuture<List<Number>>();
			memory.readAllObject();
			return TargetStandIn.await(list);
		}

		/** Waits for an object requested before; its block offsets go to blockOffsets. */
		List<Integer> read(Number id, List<Integer> blockOffsets) throws Exception {
			TargetStandIn.await(future(id));
			// Removing the future, offsets and bytes lets a later read of the same id start empty;
			// without this, onObject would append to the old bytes.
			complete.remove(id);
			blockOffsets.addAll(offsets.remove(id));
			List<Integer> value = values.remove(id);
			assertEquals(totals.remove(id).intValue(), value.size());
			return value;
		}

		private CompletableFuture<Void> future(Number id) {
			// Shared whether the reply or the wait comes first, so neither side misses the other.
			return complete.computeIfAbsent(id, key -> new CompletableFuture<Void>());
		}

		@Override
		public void onAllObjectsId(List<Number> ids) {
			list.complete(ids);
		}

		@Override
		public void onObject(Number address, List<Integer> value, Integer totalSize, Integer offsetBlock) {
			values.computeIfAbsent(address, key -> new ArrayList<Integer>()).addAll(value);
			offsets.computeIfAbsent(address, key -> new ArrayList<Integer>()).add(offsetBlock);
			// This is the last block. With a total of 300, the test is 44 <= offset: false at 0,
			// true at 256. With a total of 256, it is true at the first block.
			if (totalSize.intValue() - 256 <= offsetBlock.intValue()) {
				totals.put(address, totalSize);
				future(address).complete(null);
			}
		}

		@Override
		public void onObjectWriteRequest(Number address) {
			writes.add("request " + address); //$NON-NLS-1$
		}

		@Override
		public void onObjectWritten(Number address) {
			writes.add("written " + address); //$NON-NLS-1$
			written.complete(new ArrayList<String>(writes));
		}

		@Override
		public void onDeleteObject(Number address) {
			deleted.complete(address);
		}
	}
}
