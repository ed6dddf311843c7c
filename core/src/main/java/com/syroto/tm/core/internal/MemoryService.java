/*
 * Queues the memory requests of one development session (flash object list, read, write and
 * delete, RAM read and write, EEPROM write) and sends them one at a time as frames through the
 * port. Answer frames reach received from the port's reader thread. Each answer is decoded into
 * listener calls, and done() then frees the single in-flight slot so next() can send the following
 * request. The queue and current are guarded by this object's monitor, while the frame itself is
 * written outside it.
 */
package com.syroto.tm.core.internal;

import com.syroto.tm.core.internal.FrameCodec.Frame;
import com.syroto.tm.core.services.memory.IMemoryService;
import com.syroto.tm.core.services.memory.IObjectListener;
import com.syroto.tm.core.services.memory.IRamListener;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * RAM, EEPROM and flash objects of one port's target during one development-mode session. Requests
 * wait in a queue: the next one is written when the target has answered the previous one in full
 * (for an object read, its last block).
 */
public class MemoryService implements IMemoryService {

	/** One queued request. */
	private static final class Request {

		final int type;

		final byte[] payload;

		Request(int type, byte[] payload) {
			this.type = type;
			this.payload = payload;
		}
	}

	private final Port port;

	private final List<IObjectListener> objectListeners = new CopyOnWriteArrayList<IObjectListener>();

	private final List<IRamListener> ramListeners = new CopyOnWriteArrayList<IRamListener>();

	private final Deque<Request> queue = new ArrayDeque<Request>();

	/**
	 * The request whose answer is still awaited; while it is non-null, next() sends nothing.
	 */
	private Request current;

	MemoryService(Port port) {
		this.port = port;
	}

	public void addObjectListener(IObjectListener listener) {
		objectListeners.add(listener);
	}

	public void removeObjectListener(IObjectListener listener) {
		objectListeners.remove(listener);
	}

	public void readAllObject() {
		request(FrameCodec.OBJ_LIST, new byte[0]);
	}

	public void readObject(Number address) {
		// The id goes as four big-endian bytes (the ByteBuffer default); intValue keeps only its
		// low 32 bits.
		request(FrameCodec.OBJ_READ, ByteBuffer.allocate(4).putInt(address.intValue()).array());
	}

	public void writeObject(int address, List<Integer> bytes, int size) {
		request(FrameCodec.OBJ_WRITE, addressed(address, bytes, size));
	}

	public void deleteObject(Number address) {
		request(FrameCodec.OBJ_DELETE, ByteBuffer.allocate(4).putInt(address.intValue()).array());
	}

	public void addRamListener(IRamListener listener) {
		ramListeners.add(listener);
	}

	public void removeRamListener(IRamListener listener) {
		ramListeners.remove(listener);
	}

	public void requestRamValue(int address, int length) {
		// Six bytes: the address, then only the low 16 bits of length as the u16 field.
		request(FrameCodec.RAM_READ, ByteBuffer.allocate(6).putInt(address).putShort((short) length).array());
	}

	public void writeRam(int address, List<Integer> bytes, int size) {
		request(FrameCodec.RAM_WRITE, addressed(address, bytes, size));
	}

	public void writeEeprom(int address, List<Integer> bytes, int size) {
		request(FrameCodec.EEPROM_WRITE, addressed(address, bytes, size));
	}

	/** The address, then size bytes: the given ones, cut or padded with 0. */
	private static byte[] addressed(int address, List<Integer> bytes, int size) {
		// The buffer holds exactly 4 + size bytes, so extra list entries are dropped and missing
		// ones stay 0. For example, size 4 with bytes [1, 2] gives the address, then 1, 2, 0, 0;
		// byteValue keeps the low 8 bits of each entry.
		int length = Math.min(size, bytes.size());
		ByteBuffer out = ByteBuffer.allocate(4 + size).putInt(address);
		for (int i = 0; i < length; i++) {
			out.put(bytes.get(i).byteValue());
		}
		return out.array();
	}

	private void request(int type, byte[] payload) {
		synchronized (this) {
			queue.add(new Request(type, payload));
		}
		next();
	}

	private void next() {
		Request request;
		synchronized (this) {
			if (current != null || queue.isEmpty()) {
				return;
			}
			// The request is taken and marked current under the lock, so two callers cannot both
			// send; the write happens after the lock is released.
			request = queue.poll();
			current = request;
		}
		port.sendFrame(request.type, request.payload);
	}

	private void done() {
		synchronized (this) {
			current = null;
		}
		next();
	}

	/**
	 * A memory-side frame from the target.
	 */
	void received(Frame frame) {
		ByteBuffer in = ByteBuffer.wrap(frame.payload);
		switch (frame.type) {
		case FrameCodec.OBJ_LIST:
			List<Number> ids = new ArrayList<Number>();
			// Trailing bytes fewer than four are ignored.
			while (in.remaining() >= 4) {
				ids.add(id(in));
			}
			// Each listener gets its own copy of the list.
			Listeners.tell(objectListeners, l -> l.onAllObjectsId(new ArrayList<Number>(ids)));
			done();
			break;
		case FrameCodec.OBJ_READ:
			Long id = id(in);
			int total = in.getInt();
			int offset = in.getInt();
			List<Integer> value = bytes(in);
			Listeners.tell(objectListeners, l -> l.onObject(id, value, Integer.valueOf(total), Integer.valueOf(offset)));
			// The last block ends the request. With a total of 600, blocks at offsets 0, 256 and
			// 512 (88 bytes) end at 512 + 88 = 600. An unknown object (total 0, no bytes) ends at
			// once.
			if (offset + value.size() >= total) {
				done();
			}
			break;
		case FrameCodec.OBJ_WRITE:
			Long written = id(in);
			// Stage 0 only acknowledges the request, which stays current until a second frame with
			// another stage arrives.
			boolean accepted = in.get() == 0;
			Listeners.tell(objectListeners, l -> {
				if (accepted) {
					l.onObjectWriteRequest(written);
				} else {
					l.onObjectWritten(written);
				}
			});
			if (!accepted) {
				done();
			}
			break;
		case FrameCodec.OBJ_DELETE:
			Long deleted = id(in);
			Listeners.tell(objectListeners, l -> l.onDeleteObject(deleted));
			done();
			break;
		case FrameCodec.RAM_READ:
			Integer address = Integer.valueOf(in.getInt());
			List<Integer> ram = bytes(in);
			Listeners.tell(ramListeners, l -> l.inResponse(address, ram));
			done();
			break;
		default:
			// RAM and EEPROM writes: their answer only frees the queue
			done();
		}
	}

	/** Flash object ids are Longs everywhere. */
	private static Long id(ByteBuffer in) {
		// The id is masked to unsigned, so 0xFFFFFFFF becomes 4294967295 rather than -1.
		return Long.valueOf(in.getInt() & 0xFFFFFFFFL);
	}

	private static List<Integer> bytes(ByteBuffer in) {
		List<Integer> bytes = new ArrayList<Integer>(in.remaining());
		while (in.hasRemaining()) {
			// Each byte is reported as an unsigned value from 0 to 255.
			bytes.add(Integer.valueOf(in.get() & 0xFF));
		}
		return bytes;
	}
}
