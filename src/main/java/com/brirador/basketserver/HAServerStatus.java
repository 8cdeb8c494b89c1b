package com.brirador.basketserver;

import java.io.Serializable;

/**
 * One basket server of an HA pair: its name, address and state.
 */
public class HAServerStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String ip;
	private final HAState state;

	public HAServerStatus(String name, String ip, HAState state) {
		this.name = name;
		this.ip = ip;
		this.state = state;
	}

	public String toString() {
		return name + "(" + ip + ")=" + state;
	}
}
