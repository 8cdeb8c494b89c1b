package com.aldavio.configuration;

/**
 * Gives the process's configuration manager.
 */
public class ConfigManagerFactory {
	private static final ConfigManagerFactory singleton = new ConfigManagerFactory();

	private IConfigManager configManager;

	public static ConfigManagerFactory getInstance() {
		return singleton;
	}

	/** The manager over the process's database (DB_URL, DB_User, DB_Password), made on first use. */
	public synchronized IConfigManager getConfigManager() {
		if (configManager == null) {
			configManager = new ConfigManagerImpl();
		}
		return configManager;
	}
}
