package com.syroto.tm.core.services.memory;

import java.util.List;

/**
 * Receives the flash-object replies of a memory service, off the UI thread. Ids are {@link Long}s.
 */
public interface IObjectListener {

	/**
	 * @param ids
	 *            the ids of all the flash objects
	 */
	void onAllObjectsId(List<Number> ids);

	/**
	 * One block of an object; the last block is the one where totalSize - 256 &lt;= offsetBlock.
	 * 
	 * @param address
	 *            the object id
	 * @param value
	 *            the bytes (0-255) of this block, at most 256
	 * @param totalSize
	 *            the size of the whole object in bytes
	 * @param offsetBlock
	 *            the offset of this block in the object
	 */
	void onObject(Number address, List<Integer> value, Integer totalSize, Integer offsetBlock);

	/**
	 * @param address
	 *            the id of the deleted object
	 */
	void onDeleteObject(Number address);

	/**
	 * @param address
	 *            the id of the written object
	 */
	void onObjectWritten(Number address);

	/**
	 * @param address
	 *            the id of the object whose write the target accepted
	 */
	void onObjectWriteRequest(Number address);
}
