package com.aldavio.criticalalert;

import java.io.Serializable;
import java.util.List;

/**
 * A critical alert: its text, the users it goes to and what is done with it.
 */
public class CriticalAlertInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Action {
		ALERT
	}

	private final String message;
	private final List<String> users;
	private final List<Action> actions;

	public CriticalAlertInfo(String message, List<String> users, List<Action> actions) {
		this.message = message;
		this.users = users;
		this.actions = actions;
	}

	public String getMessage() {
		return message;
	}

	public String toString() {
		return actions + " to " + users + ": " + message;
	}
}
