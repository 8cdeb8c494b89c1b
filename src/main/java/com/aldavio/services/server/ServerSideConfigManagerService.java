package com.aldavio.services.server;

import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigRemoteObjectsHandler;
import com.aldavio.library.util.AbstractService;

public class ServerSideConfigManagerService extends AbstractService
    {
    private static final String CLASS_NAME = "ServerSideConfigManagerService";

    public ServerSideConfigManagerService()
        {
        super(CLASS_NAME, "Config Manager Service", "Automatic");
        }

    public void start() throws Exception
        {
        // Add config RMI objects to the registry before loading config descriptions
        ConfigRemoteObjectsHandler.addConfigRMIObjectsToRegistry();
        ConfigManagerFactory.getInstance ().getConfigManager().loadConfigDescriptions();
        }

    public void stop() throws Exception
        {
        // Remove config RMI objects from the registry
        ConfigRemoteObjectsHandler.removeConfigRMIObjectsFromRegistry();
        }
    }
