package com.brirador.neuron.client;

import java.io.Serializable;

/**
 * The state of a part of the system, as its status (0 ok, 1 warning, 2 error, the types of a
 * system health message) and a text.
 */
public class StatusInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int OK = 0;
	public static final int ERROR = 2;

	private final int status;
	private final String description;

	public StatusInfo(int status, String description) {
		this.status = status;
		this.description = description;
	}

	public int getStatus() {
		return status;
	}

	public String getDescription() {
		return description;
	}

	public String toString() {
		return "[" + status + "] " + description;
	}
}
