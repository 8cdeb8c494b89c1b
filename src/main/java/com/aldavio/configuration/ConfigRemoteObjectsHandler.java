package com.aldavio.configuration;

import com.brirador.utils.Log;
import com.aldavio.io.RegistrySource;

/**
 * Puts the configuration manager, as CONFIG_MANAGER, in the registry of the objects that clients
 * call through the server (RegistrySource, reached with RemoteCall), and takes it out again.
 */
public class ConfigRemoteObjectsHandler {
	private static final String CLASSNAME = ConfigRemoteObjectsHandler.class.getName();
	public static final String CONFIG_MANAGER = "CONFIG_MANAGER";

	public static void addConfigRMIObjectsToRegistry() {
		RegistrySource.getRegistry().put(CONFIG_MANAGER, ConfigManagerFactory.getInstance().getConfigManager());
		Log.notice(CLASSNAME, "addConfigRMIObjectsToRegistry", "Registered " + CONFIG_MANAGER + ".");
	}

	public static void removeConfigRMIObjectsFromRegistry() {
		RegistrySource.getRegistry().remove(CONFIG_MANAGER);
		Log.notice(CLASSNAME, "removeConfigRMIObjectsFromRegistry", "Removed " + CONFIG_MANAGER + ".");
	}
}
