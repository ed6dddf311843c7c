/*
 * Stand-in for the .dwl parser of the package manager of another product (outside code that no
 * registry serves): only the members TM calls.
 */
package com.wavecom.spm.utils.dwlparser;

/**
 * What a .dwl file holds.
 */
public enum DwlType {
	/** An application binary. */
	APPLICATION,
	/** A firmware binary. */
	FIRMWARE,
	/** A bootloader binary. */
	BOOTLOADER
}
