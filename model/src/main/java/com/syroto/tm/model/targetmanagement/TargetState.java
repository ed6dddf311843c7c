package com.syroto.tm.model.targetmanagement;

import org.eclipse.emf.common.util.Enumerator;

/**
 * The mode a target was last detected in on a port. The default UNKNOWN (0) has an empty literal, so
 * no mode is shown for it.
 */
public enum TargetState implements Enumerator {
	/** No target detected yet. */
	UNKNOWN(0, "UNKNOWN", ""), //$NON-NLS-1$ //$NON-NLS-2$
	/** Plain AT text on the line. */
	PRODUCTION(1, "PRODUCTION", "PRODUCTION"), //$NON-NLS-1$ //$NON-NLS-2$
	/** The development protocol. */
	DEVELOPMENT(2, "DEVELOPMENT", "DEVELOPMENT"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * UNKNOWN alone has a literal ("") that differs from its name.
	 */
	private final int value;

	private final String name;

	private final String literal;

	private TargetState(int value, String name, String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public String getLiteral() {
		return literal;
	}

	/**
	 * @return the literal
	 */
	@Override
	public String toString() {
		// Returns "" for UNKNOWN, so nothing is shown for it. To test for UNKNOWN, compare the
		// constant, not toString().
		return literal;
	}
}
