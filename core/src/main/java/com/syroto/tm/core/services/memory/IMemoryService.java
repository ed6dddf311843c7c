package com.syroto.tm.core.services.memory;

import java.util.List;

/**
 * RAM, EEPROM and flash objects of one port's target in development mode. Registered in the OSGi
 * registry under this interface name, with the String property "port" = the port name. Requests are
 * queued and answered in order, on the link's thread; a listener may send a request from inside its
 * callback. Object ids are always {@link Long}s.
 */
public interface IMemoryService {

	/**
	 * @param listener
	 *            receives the object list, the objects and the write and delete acknowledgements
	 */
	void addObjectListener(IObjectListener listener);

	/**
	 * @param listener
	 *            a listener added by {@link #addObjectListener(IObjectListener)}
	 */
	void removeObjectListener(IObjectListener listener);

	/**
	 * Asks for the ids of all the flash objects: {@link IObjectListener#onAllObjectsId(List)}.
	 */
	void readAllObject();

	/**
	 * Asks for one flash object: {@link IObjectListener#onObject(Number, List, Integer, Integer)}, once
	 * per block of 256 bytes.
	 * 
	 * @param address
	 *            the object id
	 */
	void readObject(Number address);

	/**
	 * Writes a flash object: {@link IObjectListener#onObjectWriteRequest(Number)}, then
	 * {@link IObjectListener#onObjectWritten(Number)}.
	 * 
	 * @param address
	 *            the object id
	 * @param bytes
	 *            the bytes (0-255)
	 * @param size
	 *            the number of bytes to write: the bytes, cut or padded with 0
	 */
	void writeObject(int address, List<Integer> bytes, int size);

	/**
	 * Deletes a flash object: {@link IObjectListener#onDeleteObject(Number)}.
	 * 
	 * @param address
	 *            the object id
	 */
	void deleteObject(Number address);

	/**
	 * @param listener
	 *            receives the RAM read replies
	 */
	void addRamListener(IRamListener listener);

	/**
	 * @param listener
	 *            a listener added by {@link #addRamListener(IRamListener)}, or null (nothing happens)
	 */
	void removeRamListener(IRamListener listener);

	/**
	 * Reads RAM: {@link IRamListener#inResponse(Integer, List)} with all the bytes in one reply.
	 * 
	 * @param address
	 *            the first address
	 * @param length
	 *            the number of bytes
	 */
	void requestRamValue(int address, int length);

	/**
	 * @param address
	 *            the first address
	 * @param bytes
	 *            the bytes (0-255)
	 * @param size
	 *            the number of bytes to write: the bytes, cut or padded with 0
	 */
	void writeRam(int address, List<Integer> bytes, int size);

	/**
	 * @param address
	 *            the first address
	 * @param bytes
	 *            the bytes (0-255)
	 * @param size
	 *            the number of bytes to write: the bytes, cut or padded with 0
	 */
	void writeEeprom(int address, List<Integer> bytes, int size);
}
