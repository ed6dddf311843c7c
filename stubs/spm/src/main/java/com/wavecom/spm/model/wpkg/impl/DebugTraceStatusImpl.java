/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.wavecom.spm.model.wpkg.DebugTraceStatus;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Debug Trace Status</b></em>'.
 */
public abstract class DebugTraceStatusImpl extends EObjectImpl implements DebugTraceStatus {

	protected String traceFlow;

	protected final EList<String> traceLevel = new BasicEList<String>();

	protected DebugTraceStatusImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return WpkgPackage.Literals.DEBUG_TRACE_STATUS;
	}

	@Override
	public String getTraceFlow() {
		return traceFlow;
	}

	/**
	 * @param newTraceFlow
	 *            the name of the trace flow
	 */
	public void setTraceFlow(String newTraceFlow) {
		// No notification is sent here, unlike an EMF-generated setter.
		traceFlow = newTraceFlow;
	}

	@Override
	public EList<String> getTraceLevel() {
		return traceLevel;
	}
}
