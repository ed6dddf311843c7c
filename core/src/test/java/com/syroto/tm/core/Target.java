package com.syroto.tm.core;

import com.syroto.tm.core.services.at.IAtListener;
import com.syroto.tm.core.services.at.IAtService;
import com.syroto.tm.core.services.portmanager.IPortManagerService;
import com.syroto.tm.core.services.status.IStatusService;
import com.syroto.tm.core.services.status.TargetMode;
import com.syroto.tm.testing.TargetStandIn;

import java.util.concurrent.CompletableFuture;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * For the tests: the target stand-in on a port opened through the port manager service, and the
 * port's services as the OSGi registry holds them.
 */
final class Target implements AutoCloseable {

	final TargetStandIn standIn;

	final String port;

	final IPortManagerService ports;

	private Target() throws Exception {
		standIn = TargetStandIn.start();
		port = standIn.port();
		// The port manager service must already be registered when the test runs, since the
		// reference is not checked.
		ports = (IPortManagerService) context().getService(context().getServiceReference(IPortManagerService.class.getName()));
	}

	/**
	 * @return a started target, its port open
	 */
	static Target open() throws Exception {
		Target target = new Target();
		// 115200 baud, the rate DetectionTest expects to be reported back.
		target.ports.openPort(target.port, "115200", "8", "none", "1", "none"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		return target;
	}

	/** The core bundle's context: it sees the services of its own packages. */
	static BundleContext context() {
		// Looked up at each call rather than kept.
		return FrameworkUtil.getBundle(Target.class).getBundleContext();
	}

	/**
	 * @return the port's service of that type registered now, or null
	 */
	<T> T registered(Class<T> type) throws Exception {
		// Does not wait, so a null result shows the service is absent right now.
		return standIn.registered(context(), type);
	}

	/**
	 * @return the port's service of that type, once registered
	 */
	<T> T service(Class<T> type) throws Exception {
		return standIn.service(context(), type);
	}

	/**
	 * @return the reply of an AT command, null on error
	 */
	String at(String command) throws Exception {
		CompletableFuture<String> reply = new CompletableFuture<String>();
		service(IAtService.class).sendAtCommand(command, new IAtListener() {

			public void onATMessage(String value) {
				reply.complete(value);
			}

			public void onError() {
				reply.complete(null);
			}
		});
		return TargetStandIn.await(reply);
	}

	/**
	 * Switches the target to development mode and waits for its trace and memory services.
	 */
	void toDevelopmentMode() throws Exception {
		IStatusService status = service(IStatusService.class);
		status.switchToDevMode();
		// This waits only for the mode. The trace and memory services are waited for by service()
		// when they are first used.
		TargetStandIn.waitFor("development mode", () -> status.getTargetMode() == TargetMode.DEVELOPMENT); //$NON-NLS-1$
	}

	@Override
	public void close() {
		ports.closePort(port);
		standIn.close();
	}
}
