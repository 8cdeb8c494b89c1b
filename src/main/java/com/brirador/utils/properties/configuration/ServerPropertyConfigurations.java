package com.brirador.utils.properties.configuration;

/**
 * Settings of the basket server, each with its key and default.
 */
public class ServerPropertyConfigurations {
	public enum SERVER_PROPERTY {
		/** How many objects one load message carries to a connecting client. */
		LOAD_MESSAGE_BATCH_SIZE("LOAD_MESSAGE_BATCH_SIZE", Integer.valueOf(500));

		private final String key;
		private final Object defaultValue;

		private SERVER_PROPERTY(String key, Object defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}

		public String getKey() {
			return key;
		}

		public Object getDefaultValue() {
			return defaultValue;
		}
	}
}
