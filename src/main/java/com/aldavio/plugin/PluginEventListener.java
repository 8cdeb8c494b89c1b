package com.aldavio.plugin;

/**
 * Hears of plugin events.
 */
public interface PluginEventListener {
	public void onPluginEvent(PluginEvent event);
}
