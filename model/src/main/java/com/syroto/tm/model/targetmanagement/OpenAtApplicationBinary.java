package com.syroto.tm.model.targetmanagement;

import java.util.Map;

/**
 * The Open AT application on a target.
 */
public interface OpenAtApplicationBinary extends EmbeddedBinary {

	/**
	 * @return true while the application runs
	 */
	boolean isStarted();

	/**
	 * @param value
	 *            true while the application runs
	 */
	void setStarted(boolean value);

	/**
	 * @return the application's name, or null
	 */
	String getName();

	/**
	 * @return the application's company, or null
	 */
	String getCompanyName();

	/**
	 * @return the components, name to version, or null
	 */
	Map<String, String> getComponents();
}
