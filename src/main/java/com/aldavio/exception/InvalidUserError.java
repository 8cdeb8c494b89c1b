package com.aldavio.exception;

/**
 * Error codes 8000 and up; each constant's message holds its code and text.
 */
public enum InvalidUserError {
	invalid_user_or_password_error(8001, "Invalid user or password");

	public final ErrorMessage message;

	private InvalidUserError(int code, String text) {
		message = new ErrorMessage(code, text);
	}
}
