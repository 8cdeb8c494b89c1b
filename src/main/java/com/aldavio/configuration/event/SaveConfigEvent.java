/*
 * Carries the saved configurations a listener hears of; ConfigManagerImpl builds one per listener,
 * after the commit, with only the configurations under its path.
 */
package com.aldavio.configuration.event;

import com.aldavio.configuration.Config;

import java.util.Set;

/**
 * Configurations saved.
 */
public class SaveConfigEvent extends ConfigEvent {
	private static final long serialVersionUID = 1L;

	private final Set<Config> configs;

	public SaveConfigEvent(Set<Config> configs) {
		this.configs = configs;
	}

	public Set<Config> getConfigs() {
		return configs;
	}

	public String toString() {
		return "SaveConfigEvent" + configs;
	}
}
