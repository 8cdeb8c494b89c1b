package com.aldavio.plugin;

import com.aldavio.library.util.StatusListener;

/**
 * Receives the plugin events of a process, handles them, and sends the replies back.
 */
public interface PluginEventService {
	public void start() throws Exception;

	public void stop() throws Exception;

	/** The listener hears of each plugin event received. */
	public void subscribeToPluginEvents(PluginEventListener listener) throws Exception;

	/** Handles the event, then tells the listener the outcome (a PluginReplyEvent). */
	public void handlePluginEvent(PluginEvent event, StatusListener listener);

	public void sendReply(PluginReplyEvent reply, PluginEvent event) throws Exception;
}
