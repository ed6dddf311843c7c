package com.syroto.tm.model.targetmanagement;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;

/**
 * The root of the model: the computer's ports. Its notifications, and those of everything it
 * contains, reach adapters on the UI thread when a workbench display exists.
 */
public interface TargetManager extends EObject {

	/** The single instance. */
	TargetManager eINSTANCE = TargetmanagementFactory.eINSTANCE.createTargetManager();

	/**
	 * @return the ports, keyed by name; a port keeps its instance for as long as it is listed
	 */
	EMap<String, ComputerPort> getComputerPorts();

	/**
	 * @return the first open port (in {@code ComputerPortComparator} order), else the first port,
	 *         else null
	 */
	ComputerPort getDefaultPort();

	/**
	 * Lists the ports again through the port manager: adds the new ones, removes the ones gone and
	 * keeps the others. Nothing happens while no port manager is registered.
	 */
	void requestRefresh();
}
