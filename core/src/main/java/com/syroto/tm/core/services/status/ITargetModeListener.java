package com.syroto.tm.core.services.status;

/**
 * Told of the changes of a target's mode.
 */
public interface ITargetModeListener {

	/**
	 * @param mode
	 *            the new mode
	 */
	void targetModeChanged(TargetMode mode);
}
