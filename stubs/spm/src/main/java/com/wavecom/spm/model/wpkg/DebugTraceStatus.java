/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A trace flow and the levels to enable on it before a status dump.
 * 
 * @model abstract="true"
 */
public interface DebugTraceStatus extends EObject {

	/**
	 * @return the name of the trace flow, as the target names it
	 */
	String getTraceFlow();

	/**
	 * @return the levels to enable: decimal strings, 1-based
	 */
	EList<String> getTraceLevel();
}
