package com.syroto.tm.core.services.memory;

import java.util.List;

/**
 * An object listener that does nothing, to override in part.
 */
public class ObjectListenerAdapter implements IObjectListener {

	/**
	 * Every callback is empty, so a subclass overrides only the replies it needs and ignores the
	 * rest.
	 */
	public void onAllObjectsId(List<Number> ids) {
	}

	public void onObject(Number address, List<Integer> value, Integer totalSize, Integer offsetBlock) {
	}

	public void onDeleteObject(Number address) {
	}

	public void onObjectWritten(Number address) {
	}

	public void onObjectWriteRequest(Number address) {
	}
}
