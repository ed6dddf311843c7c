package com.syroto.tm.core.services.status;

/**
 * The mode a target answers in.
 */
public enum TargetMode {
	/** No target answers. */
	NONE,
	/** Plain AT text on the line. */
	PRODUCTION,
	/** The framed development protocol. */
	DEVELOPMENT
}
