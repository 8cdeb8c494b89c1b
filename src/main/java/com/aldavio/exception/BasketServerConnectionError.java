package com.aldavio.exception;

/**
 * Error codes 4000 and up; each constant's message holds its code and text.
 */
public enum BasketServerConnectionError {
	basketserver_connection_lost_error(4001, "Connection to the basket server is lost");

	public final ErrorMessage message;

	private BasketServerConnectionError(int code, String text) {
		message = new ErrorMessage(code, text);
	}
}
