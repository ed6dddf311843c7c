/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.wavecom.spm.model.wpkg.TasksDebugTraceStatus;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Tasks Debug Trace Status</b></em>'.
 */
public class TasksDebugTraceStatusImpl extends DebugTraceStatusImpl implements TasksDebugTraceStatus {

	protected TasksDebugTraceStatusImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return WpkgPackage.Literals.TASKS_DEBUG_TRACE_STATUS;
	}
}
