package com.brirador.server;

/**
 * The server's manager of FIX repeating groups. Start-up only makes it.
 */
public final class RepeatingGroupManager {

	private static final RepeatingGroupManager SINGLETON = new RepeatingGroupManager();

	private RepeatingGroupManager() {
	}

	public static RepeatingGroupManager getInstance() {
		return SINGLETON;
	}
}
