package com.brirador.utils.properties.configuration;

/**
 * Settings that the server and its clients must share.
 */
public class SystemWidePropertyConfigurations {
	public enum SYSTEMWIDE_PROPERTY {
		/** Whether the server also publishes on topic/secondaryTopic and clients subscribe to it. */
		USE_SECONDARY_TOPIC("USE_SECONDARY_TOPIC");

		private final String key;

		private SYSTEMWIDE_PROPERTY(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}
}
