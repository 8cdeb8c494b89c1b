package com.aldavio.killswitch.core;

import com.aldavio.base.AldavioProcess;
import com.aldavio.io.RegistrySource;

/**
 * Makes the kill switch of the process: on the basket server its KillSwitchServer, which the
 * clients call (KillSwitchClient) under KILL_SWITCH_MANAGER.
 */
public final class KillSwitchManagerFactory {

	public static final String KILL_SWITCH_MANAGER = "KILL_SWITCH_MANAGER";

	private KillSwitchManagerFactory() {
	}

	public static synchronized void initialize() {
		if (AldavioProcess.getInstance().isBasketServer() && !RegistrySource.getRegistry().containsKey(KILL_SWITCH_MANAGER)) {
			RegistrySource.getRegistry().put(KILL_SWITCH_MANAGER, KillSwitchServer.getInstance());
		}
	}
}
