package com.brirador.basketserver;

import com.brirador.utils.Log;

/**
 * The client's processor of what the basket server tells it; one for the process.
 */
public class ClientSideProcessor extends AbstractClientSideProcessor {

	private static ClientSideProcessor singleton;

	private ClientSideProcessor() {
	}

	public static synchronized ClientSideProcessor getInstance() {
		if (singleton == null) {
			singleton = new ClientSideProcessor();
		}
		return singleton;
	}

	public void notify(String message) {
		Log.notice("ClientSideProcessor", "notify", message);
	}
}
