package com.brirador.utils;

/**
 * Keeps a client's destinations in step with saves, deletes and renames of /Destination configs.
 * A client keeps its own remote table, FIX session status and FIX connection just as the server
 * does, so a change is handled as ServerSideDestinationEventHandler handles it.
 */
public class ClientSideDestinationEventHandler {

	public static void registerDestinationConfigListener() {
		ServerSideDestinationEventHandler.registerDestinationConfigListener();
	}
}
