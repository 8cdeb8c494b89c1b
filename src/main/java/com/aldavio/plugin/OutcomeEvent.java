/*
 * A serializable record of how one process handled a plugin event; only toString reads its fields.
 */
package com.aldavio.plugin;

import java.io.Serializable;

/**
 * How one process handled a plugin event.
 */
public class OutcomeEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private final boolean success;
	private final String message;
	private final Exception exception;

	public OutcomeEvent(boolean success, String message, Exception exception) {
		this.success = success;
		this.message = message;
		this.exception = exception;
	}

	/**
	 * For example, (false, "bad jar", null) gives "failed: bad jar"; a non-null exception is added
	 * in parentheses.
	 */
	public String toString() {
		return (success ? "succeeded: " : "failed: ") + message + (exception == null ? "" : " (" + exception + ")");
	}
}
