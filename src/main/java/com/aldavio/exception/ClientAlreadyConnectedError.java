package com.aldavio.exception;

/**
 * Error codes 5000 and up; each constant's message holds its code and text.
 */
public enum ClientAlreadyConnectedError {
	client_already_connected_error(5001, "Client {0} is already connected");

	public final ErrorMessage message;

	private ClientAlreadyConnectedError(int code, String text) {
		message = new ErrorMessage(code, text);
	}
}
