package com.aldavio.exception;

/**
 * Error codes 9000 and up; each constant's message holds its code and text.
 */
public enum PreferencesNotFoundError {
	configutil_error(9001, "Unable to read the configuration preferences");

	public final ErrorMessage message;

	private PreferencesNotFoundError(int code, String text) {
		message = new ErrorMessage(code, text);
	}
}
