package com.syroto.tm.model.targetmanagement;

import org.eclipse.emf.ecore.EObject;

/**
 * A binary on a target (bootloader, firmware, application).
 */
public interface EmbeddedBinary extends EObject {

	/**
	 * @return the version, or null
	 */
	String getVersion();

	/**
	 * @return the size in bytes, as a decimal string, or null
	 */
	String getSize();

	/**
	 * @return the build date, or null
	 */
	String getBuildDate();

	/**
	 * @return the checksum, or null
	 */
	Integer getChecksum();

	/**
	 * @return the start address, or null
	 */
	Integer getStartAddress();
}
