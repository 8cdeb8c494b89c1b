package com.aldavio.configuration.event;

import java.io.Serializable;
import java.util.EventListener;

/**
 * Hears of changes to configurations. Serializable, so that a listener can be handed to a
 * configuration manager in another process.
 */
public interface ConfigListener extends EventListener, Serializable {
	public void configSaved(SaveConfigEvent event);

	public void configDeleted(DeleteConfigEvent event);

	public void configRenamed(RenameConfigEvent event);

	public void configAssigned(AssignConfigEvent event);

	public void configUnassigned(UnassignConfigEvent event);
}
