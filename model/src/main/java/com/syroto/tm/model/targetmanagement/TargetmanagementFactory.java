package com.syroto.tm.model.targetmanagement;

import com.syroto.tm.model.targetmanagement.impl.TargetmanagementFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * The factory of the model.
 */
public interface TargetmanagementFactory extends EFactory {

	/** The single instance. */
	TargetmanagementFactory eINSTANCE = TargetmanagementFactoryImpl.init();

	/**
	 * @return a new target manager
	 */
	TargetManager createTargetManager();

	/**
	 * @return a new port
	 */
	ComputerPort createComputerPort();

	/**
	 * @return a new target
	 */
	Target createTarget();

	/**
	 * @return a new binary
	 */
	EmbeddedBinary createEmbeddedBinary();

	/**
	 * @return a new Open AT application binary
	 */
	OpenAtApplicationBinary createOpenAtApplicationBinary();
}
