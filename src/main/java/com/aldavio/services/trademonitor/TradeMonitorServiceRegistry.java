package com.aldavio.services.trademonitor;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.services.core.DefaultServicesRegistry;
import com.aldavio.services.core.PluginVersionLoggerService;
import com.aldavio.services.core.ServiceRegistry;

import java.util.HashSet;
import java.util.Set;

/**
 * Contains the logic to stop and start the services for Server.
 */
public class TradeMonitorServiceRegistry extends DefaultServicesRegistry {

    protected static final String CLASS_NAME = TradeMonitorServiceRegistry.class.getName();

    /**
     * One of instance for the class.
     */
    private static final ServiceRegistry INSTANCE = new TradeMonitorServiceRegistry();

    /**
     * Default services constructor.
     */
    private TradeMonitorServiceRegistry() {
    }

    /**
     * Singleton instance.
     * @return ServiceRegistry Singleton instance.
     */
    public static ServiceRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Add default services.
     */
    public void addDefaultServices() {
        // Base defaults are registered first, then the plugin version logger, the shutdown service
        // and the configurable services.
        super.addDefaultServices();
        addService(new PluginVersionLoggerService(false));
        addService(new TradeMonitorShutdownService());
        addConfigurableServices();
    }

    /**
     * Add services setting through properties file.
     */
    public void addConfigurableServices() {
        super.addConfigurableServices();
    }

    /**
     * Starts TradeMonitor services..
     */
    public void start() {
        /* Check if start up services to be started or not. */
        String startupServices = PropertyFile.getInstance().getProperty("DISABLE_STARTUP_SERVICES");

        // Only this exact value skips registering services; super.start() still runs afterwards
        // either way.
        if ("NO_STARTUP_SERVICE".equals(startupServices)) {
            Log.info(CLASS_NAME, "start", "No startup service will be started");
        } else {
            // Services are registered before the disable pass, and both happen before
            // super.start(), which runs last.
            addDefaultServices();
            Set < String > serviceSet = new HashSet < String >();
            // An unset property gives an empty set. Each comma-separated name is trimmed, so "A,
            // B" yields A and B.
            if (startupServices != null) {
                String[] tokens = startupServices.split(",");
                for (String token : tokens) {
                    serviceSet.add(token.trim());
                }
            }
            //To disable those services which are marked as need not to start.
            disableSelectedServices(serviceSet);
        }

        super.start();
    }

    /**
     * Disables those services which are marked as need not to start.
     */
    //CHECKSTYLE:OFF
    public void disableSelectedServices(Set < String > serviceSet) {
    }
    //CHECKSTYLE:ON

}
