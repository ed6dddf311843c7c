package com.syroto.tm.model.util;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.Target;

import java.util.Comparator;

/**
 * Orders trace flow ids by the names the port's current target gives them, then by id; by id when
 * the port has no target.
 */
public class TraceIdComparator implements Comparator<Integer> {

	private final ComputerPort port;

	/**
	 * @param port
	 *            the port whose target names the flows
	 */
	public TraceIdComparator(ComputerPort port) {
		this.port = port;
	}

	public int compare(Integer id1, Integer id2) {
		// The target is read on every comparison, not once in the constructor.
		Target target = port.getTarget();
		if (target != null) {
			// Equal labels fall back to the ids, so distinct ids never compare equal.
			int result = target.getTraceLabel(id1).compareTo(target.getTraceLabel(id2));
			if (result != 0) {
				return result;
			}
		}
		return id1.compareTo(id2);
	}
}
