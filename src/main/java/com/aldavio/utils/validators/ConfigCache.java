package com.aldavio.utils.validators;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * The configurations under one description path, by instance name, read once and read again
 * after any of them changes, so that validating a message does not go to the database.
 */
class ConfigCache extends ConfigListenerAdapter {
	private static final long serialVersionUID = 1L;

	private final String path;
	private transient Map<String, Config> configs;
	private transient boolean listening;

	ConfigCache(String path) {
		this.path = path;
	}

	/** The instance of that name, or null. */
	synchronized Config get(String instanceName) throws Exception {
		if (!listening) {
			ConfigManagerFactory.getInstance().getConfigManager().addConfigListener(path, this);
			listening = true;
		}
		if (configs == null) {
			Map<String, Config> loaded = new HashMap<String, Config>();
			for (Config config : ConfigManagerFactory.getInstance().getConfigManager().loadConfigs(path)) {
				loaded.put(config.getId(), config);
			}
			configs = loaded;
		}
		return configs.get(instanceName);
	}

	private synchronized void clear() {
		configs = null;
	}

	public void configSaved(SaveConfigEvent event) {
		clear();
	}

	public void configDeleted(DeleteConfigEvent event) {
		clear();
	}

	public void configRenamed(RenameConfigEvent event) {
		clear();
	}
}
