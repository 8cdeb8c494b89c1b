/*
 * Builds and starts the service set for a secondary server process through one shared registry
 * instance. start reads DISABLE_STARTUP_SERVICES. The value NO_STARTUP_SERVICE skips registering
 * the default services. Any other value is split on commas into names for disableSelectedServices,
 * which removes the names it recognises after addDefaultServices has added everything. In both
 * cases the inherited start then runs on whatever the registry holds.
 */
package com.aldavio.services.server;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.services.core.DefaultServicesRegistry;
import com.aldavio.services.core.PluginVersionLoggerService;
import com.aldavio.services.core.ServiceRegistry;
import com.aldavio.services.generalizedlogger.GeneralizedLoggerService;

import java.util.HashSet;
import java.util.Set;

public class SecondaryServerServiceRegistry extends DefaultServicesRegistry
{
    // Assume Singleton.  One instance per process.
    private static final ServiceRegistry INSTANCE    = new SecondaryServerServiceRegistry ();
    protected static final String        CLASS_NAME  = SecondaryServerServiceRegistry.class.getName ();

    //-----------------------------------------------------------------------------
    private SecondaryServerServiceRegistry ()
    {
    }

    //-----------------------------------------------------------------------------
    public static ServiceRegistry getInstance ()
    {
        // Returns the instance created when the class loaded; the constructor is private, so
        // callers all share this one registry.
        return INSTANCE;
    }

    //-----------------------------------------------------------------------------
    @Override
    public void addDefaultServices()
    {
        // Inherited defaults go in first and addConfigurableServices runs last, with the
        // secondary-specific services, including the JMS shutdown handler, added between them in
        // this order.
        super.addDefaultServices ();
        addService (new PluginVersionLoggerService (true));
        addService (new GeneralizedLoggerService ());
        addService(new SecondaryServerShutdownHandlerService());
        addConfigurableServices ();
    }

    //-----------------------------------------------------------------------------
    @Override
    public void addConfigurableServices()
    {
        super.addConfigurableServices ();
    }

    //-----------------------------------------------------------------------------
    @Override
    public void start ()
    {
        String startupServices = PropertyFile.getInstance ().getProperty( "DISABLE_STARTUP_SERVICES");
        if ( "NO_STARTUP_SERVICE".equals ( startupServices ) )
        {
            Log.info ( CLASS_NAME, "start", "No startup service will be started");
        }
        else
        {
            // Adding comes before the disable step so the removals below act on the services just
            // registered.
            addDefaultServices ();
            Set<String> serviceSet = new HashSet<String>();
            // A missing property leaves the set empty, so nothing is removed; e.g.
            // "PLUGIN_JAR_VERSION_LOGGER , SYSTEMSTATISTICSMANAGERSERVICE" yields both names with
            // the spaces trimmed.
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
        // Runs in every case, so in NO_STARTUP_SERVICE mode the inherited start still happens,
        // just without the services added here.
        super.start ();
    }

//-----------------------------------------------------------------------------
    public void disableSelectedServices(Set<String> serviceSet)
    {
        // Only these four names are acted on; matching is exact and case-sensitive after the
        // trimming in start, and any other token is ignored.
        if ( serviceSet.contains("PLUGIN_JAR_VERSION_LOGGER"))
        {
            removeService ( "PLUGIN_JAR_VERSION_LOGGER");
        }

        if ( serviceSet.contains("JMSMETRICS_HANDLER_SERVICE"))
        {
            removeService ( "JMSMETRICS_HANDLER_SERVICE");
        }

        if ( serviceSet.contains("SUPPORT_TOOLS_LOGGING_SERVICE"))
        {
            removeService ( "SUPPORT_TOOLS_LOGGING_SERVICE");
        }

        if ( serviceSet.contains("SYSTEMSTATISTICSMANAGERSERVICE"))
        {
            removeService ( "SYSTEMSTATISTICSMANAGERSERVICE");
        }
    }
}
