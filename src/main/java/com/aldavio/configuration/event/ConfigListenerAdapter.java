package com.aldavio.configuration.event;

/**
 * A listener that ignores every event; subclasses take the ones they need.
 */
public class ConfigListenerAdapter implements ConfigListener {
	private static final long serialVersionUID = 1L;

	public void configSaved(SaveConfigEvent event) {
	}

	public void configDeleted(DeleteConfigEvent event) {
	}

	public void configRenamed(RenameConfigEvent event) {
	}

	public void configAssigned(AssignConfigEvent event) {
	}

	public void configUnassigned(UnassignConfigEvent event) {
	}
}
