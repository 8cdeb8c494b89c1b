package com.brirador.neuron.client;

import com.brirador.utils.Log;

/**
 * Tells the user of the process how it is getting on.
 */
public final class ThreadFactory {

	private ThreadFactory() {
	}

	/** A progress message, as the process goes through its start-up. */
	public static void messageNotify(String message) {
		Log.notice("ThreadFactory", "messageNotify", message);
	}
}
