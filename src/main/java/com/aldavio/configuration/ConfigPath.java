package com.aldavio.configuration;

import java.io.Serializable;

/**
 * Where a configuration is kept: the path of its description (e.g. "/Destination") and the name
 * of the instance (e.g. the destination's name).
 */
public class ConfigPath implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String configDescriptionPath;
	private final String instanceName;

	public ConfigPath(String configDescriptionPath, String instanceName) {
		this.configDescriptionPath = configDescriptionPath;
		this.instanceName = instanceName;
	}

	public String getConfigDescriptionPath() {
		return configDescriptionPath;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public boolean equals(Object o) {
		if (!(o instanceof ConfigPath)) {
			return false;
		}
		ConfigPath other = (ConfigPath) o;
		return configDescriptionPath.equals(other.configDescriptionPath) && instanceName.equals(other.instanceName);
	}

	public int hashCode() {
		return configDescriptionPath.hashCode() * 31 + instanceName.hashCode();
	}

	public String toString() {
		return configDescriptionPath + ":" + instanceName;
	}
}
