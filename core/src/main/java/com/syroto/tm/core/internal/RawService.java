package com.syroto.tm.core.internal;

import com.syroto.tm.core.services.raw.IRawListener;
import com.syroto.tm.core.services.raw.IRawService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bytes of one port as they are on the line: written as given, and in production mode handed to
 * the listeners as they come.
 */
public class RawService implements IRawService {

	/**
	 * Copy-on-write, so listeners may be added or removed while received() runs through them.
	 */
	private final List<IRawListener> listeners = new CopyOnWriteArrayList<IRawListener>();

	private final Port port;

	RawService(Port port) {
		this.port = port;
	}

	public void sendRawCommand(byte[] command) {
		port.write(command);
	}

	public void addRawListener(IRawListener listener) {
		listeners.add(listener);
	}

	public void removeRawListener(IRawListener listener) {
		listeners.remove(listener);
	}

	void received(byte[] bytes) {
		// Each listener gets its own copy, so none can change the bytes another sees.
		Listeners.tell(listeners, l -> l.onRawMessage(bytes.clone()));
	}
}
