package com.aldavio.configuration.data;

/**
 * Names used with configurations.
 */
public class ConfigConstants {
	/** Settings (property keys) of the configuration manager. */
	public enum CONFIGURABLE_PROPERTY {
		/** True (the default): the basket server's protocol driver exports the configuration manager as CONFIG_MANAGER. */
		DEFAULT_CONFIG_RMI_EXPORT("DEFAULT_CONFIG_RMI_EXPORT");

		private final String value;

		private CONFIGURABLE_PROPERTY(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
