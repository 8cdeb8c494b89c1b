/*
 * Builds the strategy server's service registry as one eagerly created instance. Starting it
 * registers the inherited defaults, a shared statistics manager, a logger service, a scheduler
 * service and any classes listed in the STRATEGY_STARTUP_SERVICES property, and only then runs the
 * inherited start. Listed classes are loaded by reflection; a bad entry is logged and skipped, and
 * the remaining entries are still processed.
 */
package com.aldavio.services.faceless;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.library.util.Service;
import com.aldavio.services.core.AlgoSchedulerService;
import com.aldavio.services.core.DefaultServicesRegistry;
import com.aldavio.services.core.ServiceRegistry;
import com.aldavio.services.generalizedlogger.GeneralizedLoggerService;
import com.aldavio.utils.statistics.ClientSideSystemStatisticsManager;

import java.util.StringTokenizer;

public class StrategyServerServiceRegistry extends DefaultServicesRegistry
{
    /**
     * Created when the class initializes; the private constructor leaves this as the only
     * instance.
     */
    private final static ServiceRegistry INSTANCE = new StrategyServerServiceRegistry();
    protected final static String CLASS_NAME = StrategyServerServiceRegistry.class.getName();
    
    /**
     * Property key whose value is a comma-separated list of fully qualified class names.
     */
    private static final String STRATEGY_STARTUP_SERVICES = "STRATEGY_STARTUP_SERVICES";
    
    private StrategyServerServiceRegistry()
    {
        // prevent external instances
    }
    
    public static ServiceRegistry getInstance()
    {
        return INSTANCE;
    }
    
    public void addDefaultServices() 
    {
        super.addDefaultServices();
        addService(ClientSideSystemStatisticsManager.getInstance());
        addService(new GeneralizedLoggerService());
        addService(new AlgoSchedulerService());
        addConfigurableServices();
    }
    
    /**
     * Each listed name is trimmed, loaded and instantiated through its no-argument constructor; a
     * missing or empty property only logs a notice. For "a.B, c.D" both are registered if they
     * implement Service, while a token of only spaces becomes an empty name and is logged as not
     * found.
     */
    public void addConfigurableServices()
    {
        String configuredServices = PropertyFile.getInstance().getProperty(STRATEGY_STARTUP_SERVICES);

        if (configuredServices == null || configuredServices.length() == 0)
        {
            Log.notice(this.getClass().getName(), "addConfigurableServices", "STARTUP_SERVICES not configured !");
        }
        else
        {  
            StringTokenizer configuredServicesTokenizer = new StringTokenizer(configuredServices, ",");
    
            while (configuredServicesTokenizer.hasMoreTokens())
            {
                String serviceName = configuredServicesTokenizer.nextToken().trim();
                try
                {
                    Class serviceClass = Class.forName(serviceName);
                    if (Service.class.isAssignableFrom(serviceClass))
                    {
                        // A class without an accessible no-argument constructor throws here and is
                        // handled by the generic catch below.
                        Service service = (Service)serviceClass.newInstance();
                        addService(service);
                    }
                    else
                    {
                        Log.info(CLASS_NAME, "addConfigurableServices", "Not a Service Class : " + serviceName + ", Ignoring");
                    }
                }
                catch (ClassNotFoundException e)
                {
                    Log.error(CLASS_NAME, "addConfigurableServices", "Could not find class for configurable service : " + serviceName);
                }
                catch (Exception e)
                {
                    Log.error(CLASS_NAME, "Error adding configured service " + serviceName + ", Reason : " + e.getMessage(), e);
                }
            }
        }
    }

    
    public void start()
    {
        Log.info(CLASS_NAME, "start", "Adding default services");
        
        // Registration happens before the inherited start runs, so the added services are already
        // in the registry when it starts.
        addDefaultServices();

        super.start();
    }
    
    public void stop()
    {
        super.stop();
    }
}
