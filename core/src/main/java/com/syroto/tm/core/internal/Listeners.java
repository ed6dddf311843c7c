package com.syroto.tm.core.internal;

import com.syroto.tm.core.Activator;

import java.util.List;
import java.util.function.Consumer;

/**
 * Calls listeners, each on its own: one that throws is logged and the others still get the call.
 */
final class Listeners {

	private Listeners() {
	}

	static <T> void tell(List<T> listeners, Consumer<T> call) {
		// Only RuntimeException is caught; an Error ends the loop.
		for (T listener : listeners) {
			try {
				call.accept(listener);
			} catch (RuntimeException e) {
				Activator.log(e);
			}
		}
	}
}
