package com.syroto.tm.hlservices.internal.launcher;

import com.syroto.tm.core.services.at.IAtService;
import com.syroto.tm.core.services.memory.IMemoryService;
import com.syroto.tm.core.services.status.IStatusService;
import com.syroto.tm.core.services.trace.ITraceService;
import com.syroto.tm.hlservices.backtraces.IHLBacktraceService;
import com.syroto.tm.hlservices.backtraces.internal.bundle.BacktraceComponent;
import com.syroto.tm.hlservices.flashobject.IHLOpenATObjectService;
import com.syroto.tm.hlservices.flashobject.internal.bundle.OpenATObjectComponent;
import com.syroto.tm.hlservices.heapstatus.IHLHeapStatusService;
import com.syroto.tm.hlservices.heapstatus.internal.bundle.HeapStatusComponent;
import com.syroto.tm.hlservices.target.IHLTargetService;
import com.syroto.tm.hlservices.target.internal.bundle.TargetComponent;
import com.syroto.tm.hlservices.taskstatus.IHLTaskStatusService;
import com.syroto.tm.hlservices.taskstatus.internal.bundle.TaskStatusComponent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Manages creation and register of High-Level Services<br>
 * Resolves the low-level service dependencies and publish or destroys the High-level services
 */
public class HLServicesLauncher implements ServiceTrackerCustomizer {
	
	/** The bundle context  */
	private final BundleContext                       context;
	
	/**
	 * The map to manage status services by serviceId
	 * <ul>
	 *   <li>key : the unique service id to bind to</li>
	 *   <li>value : the associated status service</li>
	 * </ul>
	 */
	private Map<String, IStatusService>               statusServices   = null;
	
	/**
	 * The map to manage trace services by service id
	 * <ul>
	 *   <li>key : the unique service id to bind to</li>
	 *   <li>value : the associated trace service</li>
	 * </ul>
	 */
	private Map<String, ITraceService>                traceServices    = null;
	
	/**
	 * The map to manage IHLTargetService objects by service id
	 * <ul>
	 *   <li>key : the unique service id to bind to</li>
	 *   <li>value : the associated IHLTargetService</li>
	 * </ul> 
	 */
	private Map<String, IHLTargetService>               hlInfoServices   = null;

    /**
     * The map to manage memoryServices objects by service id
     * <ul>
     *   <li>key : the unique port name</li>
     *   <li>value : the associated memoryService</li>
     * </ul> 
     */
    private HashMap<String, IMemoryService> memoryServices;
	
	/** 
	 * The map used to provide {@link IHLHeapStatusService} 
	 * registration by service id 
	 * <ul> 
	 *   <li>key : the unique service id to bind to</li> 
	 *   <li>value : the {@link ServiceRegistration} associated}</li>
	 * </ul>
	 */ 
	private Map<String, ServiceRegistration>          heapRegistrations       = null;

	/** The {@link IHLTaskStatusService} registrations, by port */
	private Map<String, ServiceRegistration>          taskRegistrations       = new HashMap<String, ServiceRegistration>();
	
	/**
	 * The map used to provide {@link IHLBacktraceService} registration by service id
	 * <ul> 
	 *   <li>key : the unique service id to bind to</li> 
	 *   <li>value : the {@link ServiceRegistration} associated}</li>
	 * </ul>
	 */ 
	private Map<String, ServiceRegistration>          backtracesRegistrations = null;
	
	/**
	 * The map used to provide {@link IHLTargetService} registration by service id
	 * <ul> 
	 *   <li>key : the unique service id to bind to</li> 
	 *   <li>value : the {@link ServiceRegistration} associated}</li>
	 * </ul>
	 */ 
	private Map<String, ServiceRegistration>          hlInfoRegistrations     = null;

    /**
     * The map used to provide {@link IHLOpenATObjectService} registration by service id
     * <ul> 
     *   <li>key : the unique service id to bind to</li> 
     *   <li>value : the {@link ServiceRegistration} associated}</li>
     * </ul>
     */ 
    private HashMap<String, ServiceRegistration> hlFlashObjectRegistrations;

    /**
     * Creates a new <code>HLServicesLauncher</code>
     * 
     * @return a new <code>HLServicesLauncher</code> bound to the given context
     */
    public static HLServicesLauncher createInstance(final BundleContext context) {
    	return new HLServicesLauncher(context);
    }

    /**
     * Creates the launcher bound to the given bundle context
     */
    private HLServicesLauncher(final BundleContext context) {
        super();
        this.context = context;
    	statusServices = new HashMap<String, IStatusService>();
    	traceServices  = new HashMap<String, ITraceService>();
        memoryServices = new HashMap<String, IMemoryService>();
    	hlInfoServices = new HashMap<String, IHLTargetService>();
    	heapRegistrations       = new HashMap<String, ServiceRegistration>();
    	hlInfoRegistrations     = new HashMap<String, ServiceRegistration>();
        hlFlashObjectRegistrations = new HashMap<String, ServiceRegistration>();
    	backtracesRegistrations = new HashMap<String, ServiceRegistration>();
    }

    /**
     * Looks if the given {@link ServiceReference} is registered under the given class
     * @param reference the service reference
     * @param clazz the class to look for
     * @return <code>true</code> if the reference publishes the given class
     */
	private boolean isInstanceOf(final ServiceReference reference, final Class<?> clazz) {
	    // The service registry sets objectClass on every registration, so the cast is safe;
	    // matching is by canonical name, so nested classes compare in dotted form.
	    List<String> classes = Arrays.asList((String[])reference.getProperty(Constants.OBJECTCLASS));
	    return classes.contains(clazz.getCanonicalName());
	}
    
	/**
	 * Registers HL-Services when a new low-level service is available
	 */
	@Override
    public Object addingService(final ServiceReference reference) {
        final String port = (String) reference.getProperty("port");
        Object service = context.getService(reference);
        // The port property keys every map below; a reference without it is stored under a null
        // key, which HashMap accepts.
        if(isInstanceOf(reference, IAtService.class)){
        	// NOTE : this is the entry point reference to create/unregister other HL-services
        	registerHLInfoService(port, (IAtService)service);
        }
        // Only the first service seen per port is kept; a second one for the same port is still
        // returned to the tracker but ignored here.
        if(isInstanceOf(reference, ITraceService.class)){
        	if (traceServices.get(port) == null) traceServices.put(port, (ITraceService)service);
        }
    	if(isInstanceOf(reference, IHLTargetService.class)){
    	    if (hlInfoServices.get(port) == null) hlInfoServices.put(port, (IHLTargetService)service);
    	}
    	if(isInstanceOf(reference, IStatusService.class)){
    	    if (statusServices.get(port) == null) statusServices.put(port, (IStatusService)service);
    	}
    	if(isInstanceOf(reference, IMemoryService.class)){
    	    // The flash object service is created only when the first memory service for a port
    	    // arrives, so it is never registered twice for one port.
    	    if (memoryServices.get(port) == null) {
    	        memoryServices.put(port, (IMemoryService)service);
    	        registerFlashObjectService(port);
    	    }
    	}
    	// Heap, task and backtrace services need target, status and trace services on the same port;
    	// this check reruns on every arrival, so whichever of the three comes last triggers
    	// registration, and the per-port guards inside keep repeats from registering twice.
    	if (hlInfoServices.get(port) != null
    		&& statusServices.get(port) != null
    		&& traceServices.get(port) != null) {
    		registerHLHeapTaskBacktraces(port);
    	}
        // Returning the service object keeps the reference tracked, so removedService is later
        // called for it.
        return service;
    }

    /**
     * Creates and registers <code>IHLTargetService</code> to publish Target Information
     * @param port <code>String</code> the port name
     */
    private void registerHLInfoService(final String port, IAtService atService) {
        // Check if not already registered
        if (hlInfoRegistrations.get(port) == null) {
            final TargetComponent targetService = new TargetComponent();
            targetService.setATService(atService);
            final Properties dict = new Properties();
            dict.put("port", port);

            // The published IHLTargetService comes back through addingService if this launcher
            // also tracks that class, which is how hlInfoServices gets filled.
            final ServiceRegistration targetRegistration = context.registerService(IHLTargetService.class.getName(), targetService, dict);
            hlInfoRegistrations.put(port, targetRegistration);
        }
    }
    
    /**
     * Unregisters <code>IHLTargetService</code> created by {@code registerHLInfoService};
     * @param port <code>String</code> the port name
     */
    private void unregisterHLInfoService(final String port) {
        // Assumes a target registration exists for the port; if the AT service was never
        // registered through this launcher, get returns null and unregister throws.
        hlInfoServices.remove(port);
        hlInfoRegistrations.get(port).unregister();
        hlInfoRegistrations.remove(port);
    }
    
    /**
     * Unregisters <code>IHLOpenATObjectService</code> created by {@code registerFlashObjectService};
     * 
     * @param port <code>String</code> the port name
     */
    private void unregisterFlashObjectService(final String port) {
        ServiceRegistration serviceRegistration = hlFlashObjectRegistrations.get(port);
        if (serviceRegistration != null) {
            ServiceReference reference = serviceRegistration.getReference();
            // Fetching the component through the registry adds a use count on the service; it is
            // released only by the unregister call below.
            OpenATObjectComponent openATObjectComponent = (OpenATObjectComponent)context.getService(reference);
            // Deactivation runs before unregister so the component stops using the memory service
            // while it is still published.
            openATObjectComponent.deactivate();
            hlFlashObjectRegistrations.get(port).unregister();
            hlFlashObjectRegistrations.remove(port);
        }
    }

    /**
     * Create and register <code>IHLOpenATObjectService</code> to publish OpenATObject read/write services
     * 
     * @param port <code>String</code> the port name
     */
    private void registerFlashObjectService(final String port) {
        OpenATObjectComponent openATObjectComponent = new OpenATObjectComponent(port);
        openATObjectComponent.setMemoryService(memoryServices.get(port));
        // Activation happens before publishing, so consumers never receive an inactive component.
        openATObjectComponent.activate();
        final Properties dict = new Properties();
        dict.put("port", port);
        final ServiceRegistration flashObjRegistration = context.registerService(IHLOpenATObjectService.class.getName(), openATObjectComponent, dict);
        hlFlashObjectRegistrations.put(port, flashObjRegistration);
    }
    

    /**
     * Registers RTK dependent services<br>
     */
    private void registerHLHeapTaskBacktraces(final String port) {
    	final IStatusService iStatusService = statusServices.get(port);
    	final ITraceService iTraceService = traceServices.get(port);
        // Each service is checked separately, so if one of the pair was left registered the other
        // can still be created.
        if (heapRegistrations.get(port) == null) {
        	HeapStatusComponent heapService = new HeapStatusComponent();
    		heapService.setStatusService(iStatusService);
    		heapService.setTraceService(iTraceService);
    		heapService.activate();

    		final Properties dict = new Properties();
    		dict.put("port", port);
    		
    		final ServiceRegistration heapRegistration = context.registerService(IHLHeapStatusService.class.getName(), heapService, dict);
    		heapRegistrations.put(port, heapRegistration);
        }

        if (taskRegistrations.get(port) == null) {
        	TaskStatusComponent taskService = new TaskStatusComponent();
        	taskService.setStatusService(iStatusService);
        	taskService.setTraceService(iTraceService);
        	taskService.activate();
        	final Properties dict = new Properties();
        	dict.put("port", port);
        	taskRegistrations.put(port, context.registerService(IHLTaskStatusService.class.getName(), taskService, dict));
        }
        
        if (backtracesRegistrations.get(port) == null) {
        	// Unlike the heap component, the backtrace component gets no activate call.
        	BacktraceComponent backtraceService = new BacktraceComponent();
        	backtraceService.setStatusService(iStatusService);
        	backtraceService.setTraceService(iTraceService);

        	final Properties dict = new Properties();
        	dict.put("port", port);
        	
        	final ServiceRegistration backtraceRegistration = context.registerService(IHLBacktraceService.class.getName(), backtraceService, dict);
        	backtracesRegistrations.put(port, backtraceRegistration);
        }
    }
    
    /**
     * Null checks allow this to run twice for one port, as happens when both status and trace
     * services go away.
     */
    private void unregisterHLHeapAndTaskServices(final String port) {
    	// Unregister HLHeapService
        ServiceRegistration heapRegistration = heapRegistrations.get(port);
        if (heapRegistration != null) {
        	heapRegistration.unregister();
        }
        heapRegistrations.remove(port);
        ServiceRegistration taskRegistration = taskRegistrations.remove(port);
        if (taskRegistration != null) {
        	taskRegistration.unregister();
        }
        // Unregister HLBacktraceService if exists
        ServiceRegistration backtraceRegistration = backtracesRegistrations.get(port);
        if (backtraceRegistration != null) {
        	backtraceRegistration.unregister();
        }
        backtracesRegistrations.remove(port);

    }

    @Override
    public void modifiedService(final ServiceReference reference, final Object service) {
        // NOTHING
    }

    @Override
    public void removedService(final ServiceReference reference, final Object service) {
        final String port = (String) reference.getProperty("port");
        
        if(isInstanceOf(reference, IAtService.class)){
        	// NOTE : this is the entry point reference to create/unregister service
        	unregisterHLInfoService(port);
        }
        // Losing either the status or the trace service tears down the heap, task and backtrace
        // services, since all depend on the pair.
        if (isInstanceOf(reference, IStatusService.class)){
        	statusServices.remove(port);
        	unregisterHLHeapAndTaskServices(port);                
        }
        if (isInstanceOf(reference, ITraceService.class)){
        	traceServices.remove(port);
        	unregisterHLHeapAndTaskServices(port);                
        }
        
        // The memory service is removed from the map before the flash object service is
        // deactivated and unregistered.
        if (isInstanceOf(reference, IMemoryService.class)){
            memoryServices.remove(port);
            unregisterFlashObjectService(port);                
        }
        // Releases the use count taken by getService in addingService.
        context.ungetService(reference);
    }
}
