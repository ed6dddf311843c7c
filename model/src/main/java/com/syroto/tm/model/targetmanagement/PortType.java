package com.syroto.tm.model.targetmanagement;

import org.eclipse.emf.common.util.Enumerator;

/**
 * The kind of a computer port.
 */
public enum PortType implements Enumerator {
	/** A serial port. */
	SERIAL(0, "SERIAL", "SERIAL"), //$NON-NLS-1$ //$NON-NLS-2$
	/** A USB port (/dev/ttyUSB*, /dev/ttyACM*). */
	USB(1, "USB", "USB"); //$NON-NLS-1$ //$NON-NLS-2$

	private final int value;

	private final String name;

	private final String literal;

	/**
	 * The value follows declaration order (SERIAL 0, USB 1), and the literal equals the name.
	 */
	private PortType(int value, String name, String literal) {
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
		return literal;
	}
}
