/*
 * Carries the paths of deleted configurations; ConfigManagerImpl fills it only with paths whose
 * row was removed and that the receiving listener hears.
 */
package com.aldavio.configuration.event;

import com.aldavio.configuration.ConfigPath;

import java.util.Set;

/**
 * Configurations deleted.
 */
public class DeleteConfigEvent extends ConfigEvent {
	private static final long serialVersionUID = 1L;

	private final Set<ConfigPath> configPaths;

	public DeleteConfigEvent(Set<ConfigPath> configPaths) {
		this.configPaths = configPaths;
	}

	public Set<ConfigPath> getConfigPaths() {
		return configPaths;
	}

	public String toString() {
		return "DeleteConfigEvent" + configPaths;
	}
}
