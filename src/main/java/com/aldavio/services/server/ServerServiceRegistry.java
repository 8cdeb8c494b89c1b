/*
 * Builds and starts the service set for the main server process through one shared registry
 * instance. start reads DISABLE_STARTUP_SERVICES. NO_STARTUP_SERVICE skips adding the defaults
 * altogether. Any other value is treated as a comma-separated list, and the names
 * disableSelectedServices recognises are removed after addDefaultServices has registered
 * everything. The inherited start then runs on whatever remains. Unlike the secondary registry,
 * this one adds support logging, statistics, config manager, RMI shutdown, scheduler, migration,
 * stack trace and user metrics services, plus deployment registration when the preferences allow
 * it.
 */
package com.aldavio.services.server;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.deployment.service.DeploymentRegistryService;
import com.aldavio.deployment.utils.DeploymentPreferences;
import com.aldavio.services.core.AlgoSchedulerService;
import com.aldavio.services.core.DefaultServicesRegistry;
import com.aldavio.services.core.MigrationServices;
import com.aldavio.services.core.PluginVersionLoggerService;
import com.aldavio.services.core.ServiceRegistry;
import com.aldavio.services.generalizedlogger.GeneralizedLoggerService;
import com.aldavio.tools.support.SmartStackTraceService;
import com.aldavio.tools.support.SupportToolsLoggingService;
import com.aldavio.utils.algorithmscheduler.ServerErrorHandler;
import com.aldavio.utils.statistics.ServerSideSystemStatisticsManager;

import java.util.HashSet;
import java.util.Set;

public class ServerServiceRegistry extends DefaultServicesRegistry
    {

    // Assume Singleton.  One instance per process.
    private static final ServiceRegistry INSTANCE = new ServerServiceRegistry();
    protected static final String CLASS_NAME = ServerServiceRegistry.class.getName();

    //-----------------------------------------------------------------------------
    private ServerServiceRegistry()
    {
    }

    //-----------------------------------------------------------------------------
    public static ServiceRegistry getInstance()
    {
        // Returns the instance created when the class loaded; the private constructor keeps it the
        // only one.
        return INSTANCE;
    }

    //-----------------------------------------------------------------------------
    @Override
    public void addDefaultServices()
    {
        // Inherited defaults are added first and configurable services last, with the
        // server-specific services between them in this order.
        super.addDefaultServices();
        addService(new PluginVersionLoggerService (true));
        addService(new SupportToolsLoggingService ());
        // The statistics manager is a shared singleton rather than a new object, so the same
        // instance is registered each time this runs.
        addService (ServerSideSystemStatisticsManager.getInstance());
        addService (new ServerSideConfigManagerService ());
        // Deployment registration is added only when the deployment preferences report support for
        // it.
        if(DeploymentPreferences.isDeploymentManagerSupported())
        {
            addService (new DeploymentRegistryService ());
        }
        addService (new GeneralizedLoggerService ());
        // When started, this exports the shutdown process object over RMI.
        addService ( new ServerShutdownService());// start shutdownservice
        addService ( new AlgoSchedulerService (new ServerErrorHandler())); // start algorithmscheduler
        addService ( new MigrationServices() );



        addService (new SmartStackTraceService ()); // smart stack trace framework
        // Registers for shared-object events that can switch the server to a new flat file.
        addService(new ServerUserMetricsService());

        addConfigurableServices ();
    }

    //-----------------------------------------------------------------------------
    @Override
    public void addConfigurableServices()
    {
        super.addConfigurableServices();
    }

    //-----------------------------------------------------------------------------
    @Override
    public void start()
    {
        // Same rule as the secondary registry: the property either disables all defaults or lists
        // names to remove.
        final String startupServices = PropertyFile.getInstance().getProperty("DISABLE_STARTUP_SERVICES");
        if ("NO_STARTUP_SERVICE".equals(startupServices))
        {
            Log.info(CLASS_NAME, "start", "No startup service will be started");
        }
        else
        {
            addDefaultServices();
            Set<String> serviceSet = new HashSet<String>();
            // With no property the set stays empty and every default is kept;
            // "SUPPORT_TOOLS_LOGGING_SERVICE,FOO" yields two names, of which only the first is
            // acted on.
            if (startupServices != null)
            {
                String[] tokens = startupServices.split(",");
                for (String token : tokens)
                {
                    serviceSet.add(token.trim());
                }
            }
            disableSelectedServices(serviceSet);
        }
        // Runs in every case, including NO_STARTUP_SERVICE, where this class added no defaults.
        super.start();
    }

    //-----------------------------------------------------------------------------
    public void disableSelectedServices(final Set<String> serviceSet)
    {
        // Each check is exact and independent; names not listed here cannot be disabled through
        // the property, even if such services are registered.
        if (serviceSet.contains("PLUGIN_JAR_VERSION_LOGGER"))
        {
            removeService("PLUGIN_JAR_VERSION_LOGGER");
        }

        if (serviceSet.contains("JMSMETRICS_HANDLER_SERVICE"))
        {
            removeService("JMSMETRICS_HANDLER_SERVICE");
        }

        if (serviceSet.contains("SUPPORT_TOOLS_LOGGING_SERVICE"))
        {
            removeService("SUPPORT_TOOLS_LOGGING_SERVICE");
        }



        if (serviceSet.contains("SYSTEMSTATISTICSMANAGERSERVICE"))
        {
            removeService("SYSTEMSTATISTICSMANAGERSERVICE");
        }
    }
}
