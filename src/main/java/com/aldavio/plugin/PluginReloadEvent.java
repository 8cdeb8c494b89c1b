/*
 * Extends PluginEvent with the reload choice; PluginManager.reloadPlugin hands the event to the
 * plugin's loader, whose reloadPlugin reads these fields.
 */
package com.aldavio.plugin;

import java.util.List;
import java.util.Set;

/**
 * Reload a plugin: all its jars, or only add and remove the jars named.
 */
public class PluginReloadEvent extends PluginEvent {
	private static final long serialVersionUID = 1L;

	/**
	 * The jar sets are kept as given and may be null; TranslatorManager sends a full reload with
	 * both sets null.
	 */
	private final boolean reloadAll;
	private final Set<String> newJars;
	private final Set<String> removedJars;

	public PluginReloadEvent(String pluginName, List<String> targetUserIds, boolean reloadAll, Set<String> newJars, Set<String> removedJars) {
		super(pluginName, targetUserIds);
		this.reloadAll = reloadAll;
		this.newJars = newJars;
		this.removedJars = removedJars;
	}

	public boolean isReloadAll() {
		return reloadAll;
	}

	public Set<String> getNewJars() {
		return newJars;
	}

	public Set<String> getRemovedJars() {
		return removedJars;
	}
}
