package com.syroto.tm.model.targetmanagement.impl;

import com.syroto.tm.core.services.at.IAtListener;
import com.syroto.tm.core.services.at.IAtService;
import com.syroto.tm.core.services.detection.IDetectionListener;
import com.syroto.tm.core.services.detection.IDetectionService;
import com.syroto.tm.core.services.memory.IMemoryService;
import com.syroto.tm.core.services.memory.IObjectListener;
import com.syroto.tm.core.services.memory.IRamListener;
import com.syroto.tm.core.services.raw.IRawListener;
import com.syroto.tm.core.services.raw.IRawService;
import com.syroto.tm.core.services.status.IStatusService;
import com.syroto.tm.core.services.status.ITargetModeListener;
import com.syroto.tm.core.services.trace.IDumpTraceListener;
import com.syroto.tm.core.services.trace.ISimpleTraceListener;
import com.syroto.tm.core.services.trace.ITraceService;
import com.syroto.tm.hlservices.flashobject.IHLOpenATObjectListener;
import com.syroto.tm.hlservices.flashobject.IHLOpenATObjectService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * One open session of a port: the services registered with the port's name ("port" property, core
 * and high-level ones alike) while it is open, and the listeners added through the port during the
 * session, which are given to each service of their kind as it comes (a switch to development mode
 * brings new trace and memory services). A closed session forgets its listeners.
 */
class PortSession implements ServiceTrackerCustomizer<Object, Object> {

	/**
	 * The listeners of one kind added through the port, and how to add them to (and remove them
	 * from) a service of their kind.
	 */
	final class Binding<S, L> {

		private final Class<S> type;

		private final BiConsumer<S, L> adder;

		private final BiConsumer<S, L> remover;

		private final List<L> listeners = new ArrayList<L>();

		Binding(Class<S> type, BiConsumer<S, L> adder, BiConsumer<S, L> remover) {
			this.type = type;
			this.adder = adder;
			this.remover = remover;
			// Registering here makes field order matter. The bindings list must be declared above
			// the Binding fields, or it is still null when they are built.
			bindings.add(this);
		}

		/**
		 * @param listener
		 *            added to the service now and to each service of its kind to come
		 */
		void add(L listener) {
			// This is the same lock as addingService, so a listener added while a service arrives
			// is given to that service once, either by attach or by the get below.
			synchronized (PortSession.this) {
				listeners.add(listener);
				S service = get(type);
				if (service != null) {
					adder.accept(service, listener);
				}
			}
		}

		/**
		 * @param listener
		 *            a listener added, or null (nothing happens)
		 */
		void remove(L listener) {
			synchronized (PortSession.this) {
				// Only a listener this binding holds is removed from a service, so a second remove
				// does nothing.
				if (listener != null && listeners.remove(listener)) {
					S service = get(type);
					if (service != null && remover != null) {
						remover.accept(service, listener);
					}
				}
			}
		}

		/**
		 * Gives the listeners to a new service of their kind.
		 */
		private void attach(Object service) {
			// Runs under the session lock, called from addingService.
			if (type.isInstance(service)) {
				for (L listener : listeners) {
					adder.accept(type.cast(service), listener);
				}
			}
		}
	}

	private final ComputerPortImpl port;

	private final BundleContext context;

	private final ServiceTracker<Object, Object> tracker;

	/**
	 * Copy-on-write, so get can iterate without the lock while removedService removes outside it.
	 */
	private final List<Object> services = new CopyOnWriteArrayList<Object>();

	private final List<Binding<?, ?>> bindings = new ArrayList<Binding<?, ?>>();

	final Binding<IAtService, IAtListener> at = new Binding<IAtService, IAtListener>(IAtService.class, IAtService::addAtListener, IAtService::removeAtListener);

	final Binding<IRawService, IRawListener> raw = new Binding<IRawService, IRawListener>(IRawService.class, IRawService::addRawListener, IRawService::removeRawListener);

	/**
	 * Both trace bindings remove their listeners with removeTraceListener.
	 */
	final Binding<ITraceService, ISimpleTraceListener> simpleTrace = new Binding<ITraceService, ISimpleTraceListener>(ITraceService.class,
			ITraceService::addSimpleTraceListener, ITraceService::removeTraceListener);

	final Binding<ITraceService, IDumpTraceListener> dumpTrace = new Binding<ITraceService, IDumpTraceListener>(ITraceService.class,
			ITraceService::addDumpTraceListener, ITraceService::removeTraceListener);

	final Binding<IMemoryService, IRamListener> ram = new Binding<IMemoryService, IRamListener>(IMemoryService.class, IMemoryService::addRamListener,
			IMemoryService::removeRamListener);

	final Binding<IMemoryService, IObjectListener> object = new Binding<IMemoryService, IObjectListener>(IMemoryService.class,
			IMemoryService::addObjectListener, IMemoryService::removeObjectListener);

	final Binding<IDetectionService, IDetectionListener> connection = new Binding<IDetectionService, IDetectionListener>(IDetectionService.class,
			IDetectionService::addConnectionListener, IDetectionService::removeConnectionListener);

	final Binding<IHLOpenATObjectService, IHLOpenATObjectListener> openATObject = new Binding<IHLOpenATObjectService, IHLOpenATObjectListener>(
			IHLOpenATObjectService.class, IHLOpenATObjectService::addOpenATObjectListener, IHLOpenATObjectService::removeOpenATObjectListener);

	/** Tells the port of the target's mode changes (on the UI thread). */
	private final ITargetModeListener modeListener = mode -> ModelThread.exec(() -> port().modeChanged(this, mode));

	/**
	 * @param port
	 *            the port
	 * @param context
	 *            the model bundle's context
	 */
	PortSession(ComputerPortImpl port, BundleContext context) {
		this.port = port;
		this.context = context;
		try {
			// Matches services whose port property equals the port name. A name like COM(1)
			// becomes the filter (port=COM\(1\)).
			this.tracker = new ServiceTracker<Object, Object>(context, context.createFilter("(port=" + escape(port.getName()) + ")"), this); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (InvalidSyntaxException e) {
			// A filter that still fails to parse is reported as a bad port name.
			throw new IllegalArgumentException(e);
		}
	}

	private ComputerPortImpl port() {
		return port;
	}

	/**
	 * Starts tracking the port's services.
	 */
	void open() {
		tracker.open();
	}

	/**
	 * Stops tracking the port's services.
	 */
	void close() {
		// The tracker calls removedService for each service it still holds.
		tracker.close();
	}

	/**
	 * @return a service of the port, or null
	 */
	<S> S get(Class<S> type) {
		// With several services of one type, the first one added wins.
		for (Object service : services) {
			if (type.isInstance(service)) {
				return type.cast(service);
			}
		}
		return null;
	}

	public Object addingService(ServiceReference<Object> reference) {
		// This is null when the service went away meanwhile, and returning null makes the tracker
		// skip it.
		final Object service = context.getService(reference);
		if (service == null) {
			return null;
		}
		// Adding the service and attaching the listeners happen as one step under the lock,
		// against a racing Binding.add.
		synchronized (this) {
			services.add(service);
			for (Binding<?, ?> binding : bindings) {
				binding.attach(service);
			}
		}
		if (service instanceof IStatusService) {
			((IStatusService) service).addTargetModeListener(modeListener);
		}
		// The port hears of the service on the UI thread, possibly after this method has returned.
		ModelThread.exec(() -> port.serviceAdded(this, service));
		return service;
	}

	public void modifiedService(ServiceReference<Object> reference, Object service) {
		// the port property does not change
	}

	public void removedService(ServiceReference<Object> reference, final Object service) {
		// Removed first so get stops returning a service that is going away.
		services.remove(service);
		if (service instanceof IStatusService) {
			((IStatusService) service).removeTargetModeListener(modeListener);
		}
		ModelThread.exec(() -> port.serviceRemoved(this, service));
		// Balances the getService in addingService.
		context.ungetService(reference);
	}

	/**
	 * Escapes the characters an LDAP filter value may not hold.
	 */
	private static String escape(String value) {
		StringBuilder result = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c == '\\' || c == '*' || c == '(' || c == ')') {
				result.append('\\');
			}
			result.append(c);
		}
		return result.toString();
	}
}
