/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.wavecom.spm.model.wpkg.HeapDebugTraceStatus;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Heap Debug Trace Status</b></em>'.
 */
public class HeapDebugTraceStatusImpl extends DebugTraceStatusImpl implements HeapDebugTraceStatus {

	protected HeapDebugTraceStatusImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return WpkgPackage.Literals.HEAP_DEBUG_TRACE_STATUS;
	}
}
