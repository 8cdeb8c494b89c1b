package com.brirador.basketserver;

/**
 * Told of the HA status of the basket servers.
 */
public interface IServerStatusListener {

	void handleServerStatus(ServerStatusEvent serverStatusEvent);
}
