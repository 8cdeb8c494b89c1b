package com.aldavio.configuration;

import com.aldavio.configuration.event.ConfigListener;

import java.rmi.Remote;
import java.util.Set;

/**
 * Loads, saves, deletes and renames configurations, and tells its listeners of each change. The
 * basket server exports it over RMI as CONFIG_MANAGER.
 */
public interface IConfigManager extends Remote {
	/** The configurations kept under the description path, e.g. every "/Global Filter/Groups" instance. */
	public Set<Config> loadConfigs(String configDescriptionPath) throws Exception;

	/** Stores each configuration under its key and id, replacing the one stored there. */
	public void saveConfigs(Set<Config> configs) throws Exception;

	public void deleteConfigs(Set<ConfigPath> configPaths) throws Exception;

	public void renameConfig(ConfigPath oldPath, ConfigPath newPath) throws Exception;

	/** Reads the descriptions of the stored configurations; the server does it as it starts. */
	public void loadConfigDescriptions() throws Exception;

	/** The listener hears of the changes to every configuration. */
	public void addConfigListener(ConfigListener listener) throws Exception;

	/** The listener hears of the changes to the configurations under the description path. */
	public void addConfigListener(String configDescriptionPath, ConfigListener listener) throws Exception;

	public void removeConfigListener(ConfigListener listener) throws Exception;
}
