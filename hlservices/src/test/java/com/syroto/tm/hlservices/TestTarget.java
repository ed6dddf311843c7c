package com.syroto.tm.hlservices;

import com.syroto.tm.core.services.portmanager.IPortManagerService;
import com.syroto.tm.testing.TargetStandIn;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * For the tests: the target stand-in on a port opened through the core's port manager, and the
 * services registered for that port, as the launcher of this bundle registers them.
 */
final class TestTarget implements AutoCloseable {

	final TargetStandIn standIn;

	final String port;

	final IPortManagerService ports;

	private TestTarget() throws Exception {
		// The port name comes from the started target.
		standIn = TargetStandIn.start();
		port = standIn.port();
		ports = (IPortManagerService) context().getService(context().getServiceReference(IPortManagerService.class.getName()));
	}

	/**
	 * @return a started target, its port open
	 */
	static TestTarget open() throws Exception {
		TestTarget target = new TestTarget();
		// The port is opened before the target is returned, so the core's services for it can come
		// up.
		target.ports.openPort(target.port, "115200", "8", "none", "1", "none"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		return target;
	}

	/** This bundle's context. */
	static BundleContext context() {
		return FrameworkUtil.getBundle(TestTarget.class).getBundleContext();
	}

	/**
	 * @return the service of that type registered now for the port, or null
	 */
	static <T> T registered(Class<T> type, String port) throws Exception {
		// Only services whose port property equals this port are matched. The result is null when
		// none is registered.
		ServiceReference[] references = context().getServiceReferences(type.getName(), "(port=" + port + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		// If several are registered, the first reference is used.
		return references == null ? null : type.cast(context().getService(references[0]));
	}

	/**
	 * @return the port's service of that type, once registered
	 */
	<T> T service(Class<T> type) throws Exception {
		// This waits for the registration.
		return standIn.service(context(), type);
	}

	/**
	 * Waits until the port has no service of that type.
	 */
	void gone(Class<?> type) throws Exception {
		TargetStandIn.waitFor(type.getSimpleName() + " gone", () -> { //$NON-NLS-1$
			try {
				// The exception is wrapped because the condition cannot throw checked exceptions.
				return registered(type, port) == null;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Override
	public void close() {
		// The port is closed before the target stops.
		ports.closePort(port);
		standIn.close();
	}
}
