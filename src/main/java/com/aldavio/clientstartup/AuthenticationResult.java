package com.aldavio.clientstartup;

import java.io.Serializable;

/**
 * Whether a user was authenticated, and what the password management tells the user.
 */
public class AuthenticationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean authenticated;
	private final PMStatusMessage pmStatusMessage;

	public AuthenticationResult(boolean authenticated, PMStatusMessage pmStatusMessage) {
		this.authenticated = authenticated;
		this.pmStatusMessage = pmStatusMessage;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public PMStatusMessage getPMStatusMessage() {
		return pmStatusMessage;
	}
}
