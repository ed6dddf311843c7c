package com.syroto.tm.model.util;

/**
 * The baud rates a target can be detected at.
 */
public final class DetectableBaudratesProvider {

	private static final String[] BAUDRATES = { "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	private static final String[] HIGH_BAUDRATES = { "230400", "460800", "921600" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private DetectableBaudratesProvider() {
	}

	/**
	 * @param withHighRates
	 *            true to add the rates above 115200
	 * @return the baud rates, in increasing order, as decimal strings
	 */
	public static String[] getRdtBaudrates(boolean withHighRates) {
		if (!withHighRates) {
			// A copy, so callers cannot change the shared array.
			return BAUDRATES.clone();
		}
		// Low rates go first, then high ones, keeping the order increasing: 8 + 3 = 11 entries.
		String[] result = new String[BAUDRATES.length + HIGH_BAUDRATES.length];
		System.arraycopy(BAUDRATES, 0, result, 0, BAUDRATES.length);
		System.arraycopy(HIGH_BAUDRATES, 0, result, BAUDRATES.length, HIGH_BAUDRATES.length);
		return result;
	}
}
