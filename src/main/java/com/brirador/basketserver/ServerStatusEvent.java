package com.brirador.basketserver;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The states of the basket servers of an HA pair, by server name.
 */
public class ServerStatusEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final HashMap<String, HAServerStatus> serverStatusMap;

	public ServerStatusEvent(HashMap<String, HAServerStatus> serverStatusMap) {
		this.serverStatusMap = serverStatusMap;
	}

	public String toString() {
		return String.valueOf(serverStatusMap.values());
	}
}
