package com.syroto.tm.core.internal;

import java.io.ByteArrayOutputStream;

/**
 * The frames of the development mode. In production mode the line carries plain AT text; in
 * development mode it carries only frames, in both directions:
 * 
 * <pre>
 * offset  size  field
 * 0       1     0xAA (sync)
 * 1       1     type
 * 2       2     payload length n, big-endian (0..65535)
 * 4       n     payload
 * 4+n     1     checksum: XOR of the type, the two length bytes and the payload bytes
 * </pre>
 * 
 * A receiver skips bytes until a sync byte, and drops a frame whose checksum is wrong. All numbers
 * are big-endian; "u8/u16/u32" unsigned, "s32" signed; text is ISO-8859-1. The types, with their
 * payloads (PC: sent by the PC, T: sent by the target):
 * 
 * <pre>
 * 0x00 HELLO        PC: empty. T: empty, the answer (used to detect the development mode).
 * 0x01 AT           PC: an AT command with its terminator. T: AT text (replies, unsolicited lines).
 *                   The AT commands at+tmmode=1 / at+tmmode=0 switch the target to development /
 *                   production mode after their OK; at+cfun=1 resets it (it restarts in production
 *                   mode); at+wdwl switches it to 1K-Xmodem reception after its OK.
 * 0x10 LOCAL        T: flow u8, level u8 (0-based), flags u8 (bit 0: sent by the RTE), argc u8,
 *                   argc x s32 arguments, then the printf-style format.
 * 0x11 REMOTE       T: as LOCAL, but after the arguments a u32 message id instead of the format.
 * 0x12 DUMP         T: as LOCAL, the level byte holding the dump's line number.
 * 0x20 LEVELS       PC: flow u8, mask u32 (bit i = 0-based level i): sets all levels of one flow.
 * 0x21 FLOWS        PC: empty. T: count u8, then per flow: id u8, mask u32, name length u8, name.
 * 0x22 RTK_STATUS   PC: empty. T answers with LOCAL traces: the start marker, one line of six
 *                   arguments per heap block / task, the end marker, on its heap/task flows.
 * 0x23 BACKTRACES   PC: empty. T answers per stored record: a LOCAL trace naming the exception,
 *                   then a BACKTRACE frame.
 * 0x24 BACKTRACE    T: one record: 32-bit return addresses, innermost first.
 * 0x25 CLEAR_BT     PC: empty: the target erases its records.
 * 0x30 OBJ_LIST     PC: empty. T: the ids (u32 each) of all the flash objects.
 * 0x31 OBJ_READ     PC: id u32. T, once per block of at most 256 bytes: id u32, total size u32,
 *                   offset u32, the bytes (an unknown object: total size 0, no bytes).
 * 0x32 OBJ_WRITE    PC: id u32, the bytes. T: id u32, stage u8 (0: accepted, 1: written).
 * 0x33 OBJ_DELETE   PC: id u32. T: id u32.
 * 0x40 RAM_READ     PC: address u32, length u16. T: address u32, the bytes.
 * 0x41 RAM_WRITE    PC: address u32, the bytes. T: address u32.
 * 0x42 EEPROM_WRITE PC: address u32, the bytes. T: address u32.
 * </pre>
 * 
 * Every memory request (0x30-0x42) gets its answer before the next request is sent.
 */
public final class FrameCodec {

	/** The first byte of every frame. */
	public static final int SYNC = 0xAA;

	public static final int HELLO = 0x00;

	public static final int AT = 0x01;

	public static final int LOCAL = 0x10;

	public static final int REMOTE = 0x11;

	public static final int DUMP = 0x12;

	public static final int LEVELS = 0x20;

	public static final int FLOWS = 0x21;

	public static final int RTK_STATUS = 0x22;

	public static final int BACKTRACES = 0x23;

	public static final int BACKTRACE = 0x24;

	public static final int CLEAR_BT = 0x25;

	public static final int OBJ_LIST = 0x30;

	public static final int OBJ_READ = 0x31;

	public static final int OBJ_WRITE = 0x32;

	public static final int OBJ_DELETE = 0x33;

	public static final int RAM_READ = 0x40;

	public static final int RAM_WRITE = 0x41;

	public static final int EEPROM_WRITE = 0x42;

	private FrameCodec() {
	}

	/**
	 * @param type
	 *            the frame type
	 * @param payload
	 *            the payload, at most 65535 bytes
	 * @return the whole frame
	 */
	public static byte[] encode(int type, byte[] payload) {
		// The header takes 4 bytes and the checksum 1.
		ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + 5);
		out.write(SYNC);
		out.write(type);
		// write keeps the low 8 bits: 300 bytes go as 0x01 0x2C.
		out.write(payload.length >> 8);
		out.write(payload.length);
		out.write(payload, 0, payload.length);
		// Example: an empty HELLO is AA 00 00 00 00.
		int sum = type ^ (payload.length >> 8) ^ (payload.length & 0xFF);
		for (byte b : payload) {
			sum ^= b & 0xFF;
		}
		out.write(sum);
		return out.toByteArray();
	}

	/**
	 * One received frame.
	 */
	public static final class Frame {

		/** The frame type. */
		public final int type;

		/** The payload. */
		public final byte[] payload;

		Frame(int type, byte[] payload) {
			this.type = type;
			this.payload = payload;
		}
	}

	/**
	 * Rebuilds frames from the bytes of the line, one byte at a time.
	 */
	public static final class Decoder {

		/**
		 * 0 waits for sync, 1 type, 2 and 3 the length bytes, 4 payload, 5 checksum.
		 */
		private int state;

		private int type;

		private int length;

		private int sum;

		private byte[] payload;

		private int filled;

		/**
		 * @param b
		 *            the next byte of the line
		 * @return the frame this byte completes, or null
		 */
		public Frame feed(int b) {
			// Callers may pass a signed byte: -86 becomes 0xAA.
			b &= 0xFF;
			switch (state) {
			case 0:
				// Bytes before a sync are skipped; an 0xAA inside a frame is data, since state is
				// then not 0.
				if (b == SYNC) {
					state = 1;
				}
				return null;
			case 1:
				type = b;
				sum = b;
				state = 2;
				return null;
			case 2:
				length = b << 8;
				sum ^= b;
				state = 3;
				return null;
			case 3:
				length |= b;
				sum ^= b;
				payload = new byte[length];
				filled = 0;
				// An empty payload goes straight to the checksum.
				state = length == 0 ? 5 : 4;
				return null;
			case 4:
				payload[filled++] = (byte) b;
				sum ^= b;
				if (filled == length) {
					state = 5;
				}
				return null;
			default:
				state = 0;
				// A bad checksum drops the frame; its bytes are not searched again for a sync.
				return sum == b ? new Frame(type, payload) : null;
			}
		}

		/**
		 * Forgets a partly received frame.
		 */
		public void reset() {
			// Used when the link enters development mode, so a frame cut off earlier is not
			// continued.
			state = 0;
		}
	}
}
