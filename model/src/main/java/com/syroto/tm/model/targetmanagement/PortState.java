package com.syroto.tm.model.targetmanagement;

import org.eclipse.emf.common.util.Enumerator;

/**
 * The state of a computer port: CLOSED (0), OPENING (1), OPENED (2), CLOSING (3). The literal is the
 * name (a property tester compares it).
 */
public enum PortState implements Enumerator {
	/** Not open. */
	CLOSED(0, "CLOSED", "CLOSED"), //$NON-NLS-1$ //$NON-NLS-2$
	/** Being opened. */
	OPENING(1, "OPENING", "OPENING"), //$NON-NLS-1$ //$NON-NLS-2$
	/** Open. */
	OPENED(2, "OPENED", "OPENED"), //$NON-NLS-1$ //$NON-NLS-2$
	/** Being closed. */
	CLOSING(3, "CLOSING", "CLOSING"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The value follows declaration order (CLOSED 0 to CLOSING 3), and the literal equals the
	 * name, so a property tester can compare either the literal or toString().
	 */
	private final int value;

	private final String name;

	private final String literal;

	private PortState(int value, String name, String literal) {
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
		// Returns the literal, which is the name here. Renaming a constant changes the text that
		// property tests match.
		return literal;
	}
}
