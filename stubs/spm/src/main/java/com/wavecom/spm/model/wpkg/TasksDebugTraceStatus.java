/*
 * Stand-in for the installed-package model of the package manager of another product (outside code
 * that no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.model.wpkg;

/**
 * The trace levels to enable before a tasks status dump.
 * 
 * @model
 */
public interface TasksDebugTraceStatus extends DebugTraceStatus {
}
