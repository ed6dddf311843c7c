/*
 * Creates instances of the model classes, choosing the implementation from the classifier id of
 * the requested EClass. init returns the factory of the package already registered under the
 * namespace URI, and it builds a new factory only when no package is registered there yet. create
 * has one branch per model class. Typed create methods exist for the model classes, while map
 * entries are built directly in create.
 */
package com.syroto.tm.model.targetmanagement.impl;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.EmbeddedBinary;
import com.syroto.tm.model.targetmanagement.OpenAtApplicationBinary;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.model.targetmanagement.TargetManager;
import com.syroto.tm.model.targetmanagement.TargetmanagementFactory;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * The factory of the model.
 */
public class TargetmanagementFactoryImpl extends EFactoryImpl implements TargetmanagementFactory {

	/**
	 * @return the registered factory, or a new one while the package is being created
	 */
	public static TargetmanagementFactory init() {
		// Null while no package is registered under eNS_URI, which makes init fall through to a
		// new factory.
		EPackage registered = EPackage.Registry.INSTANCE.getEPackage(TargetmanagementPackage.eNS_URI);
		if (registered != null) {
			return (TargetmanagementFactory) registered.getEFactoryInstance();
		}
		return new TargetmanagementFactoryImpl();
	}

	@Override
	public EObject create(EClass eClass) {
		// Only the six class ids below are handled; any other classifier makes create throw
		// IllegalArgumentException naming the class.
		switch (eClass.getClassifierID()) {
		case TargetmanagementPackage.TARGET_MANAGER:
			return createTargetManager();
		case TargetmanagementPackage.STRING_TO_COMPUTER_PORT_MAP_ENTRY:
			// The map-entry class has no typed create method, so its implementation is built here
			// directly.
			return new StringToComputerPortMapEntryImpl();
		case TargetmanagementPackage.COMPUTER_PORT:
			return createComputerPort();
		case TargetmanagementPackage.TARGET:
			return createTarget();
		case TargetmanagementPackage.EMBEDDED_BINARY:
			return createEmbeddedBinary();
		case TargetmanagementPackage.OPEN_AT_APPLICATION_BINARY:
			return createOpenAtApplicationBinary();
		default:
			throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public TargetManager createTargetManager() {
		return new TargetManagerImpl();
	}

	public ComputerPort createComputerPort() {
		return new ComputerPortImpl();
	}

	public Target createTarget() {
		return new TargetImpl();
	}

	public EmbeddedBinary createEmbeddedBinary() {
		return new EmbeddedBinaryImpl();
	}

	public OpenAtApplicationBinary createOpenAtApplicationBinary() {
		return new OpenAtApplicationBinaryImpl();
	}
}
