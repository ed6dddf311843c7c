package com.syroto.tm.core.services.status;

/**
 * The target on one open port: the mode it answers in, and the switches between modes. Registered in
 * the OSGi registry under this interface name, with the String property "port" = the port name, for
 * as long as the port is open. The trace and memory services of the port are registered while the
 * target is in development mode.
 */
public interface IStatusService {

	/**
	 * @return the mode the target was last detected in
	 */
	TargetMode getTargetMode();

	/**
	 * @param listener
	 *            told of each change of the target's mode, on the link's thread
	 */
	void addTargetModeListener(ITargetModeListener listener);

	/**
	 * @param listener
	 *            a listener added by {@link #addTargetModeListener(ITargetModeListener)}
	 */
	void removeTargetModeListener(ITargetModeListener listener);

	/**
	 * Switches the target to development mode (framed protocol); the mode listeners are told.
	 */
	void switchToDevMode();

	/**
	 * Switches the target to production mode (plain AT text); the mode listeners are told.
	 */
	void switchToProdMode();

	/**
	 * Resets the target; once it answers again, the mode listeners are told.
	 * 
	 * @param keepDevMode
	 *            true to switch the target back to development mode if it was in it
	 */
	void restart(boolean keepDevMode);
}
