package com.brirador.basketserver;

/**
 * Where the HA status of the basket servers is heard; one for the process.
 */
public abstract class ServerStatusSource {

	private static ServerStatusSource instance;

	public static synchronized ServerStatusSource getInstance() {
		if (instance == null) {
			instance = new ServerStatusSourceImpl();
		}
		return instance;
	}
}
