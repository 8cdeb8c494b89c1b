package com.aldavio.clientstartup;

import java.io.Serializable;

/**
 * What the password management tells a user logging in or changing a password; null when all
 * is well.
 */
public class PMStatusMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String message;

	public PMStatusMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
