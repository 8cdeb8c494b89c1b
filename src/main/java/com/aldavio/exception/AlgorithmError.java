package com.aldavio.exception;

/**
 * Error codes 1000 and up; each constant's message holds its code and text.
 */
public enum AlgorithmError {
	singleton_error(1001, "The algorithm is a singleton and is already running");

	public final ErrorMessage message;

	private AlgorithmError(int code, String text) {
		message = new ErrorMessage(code, text);
	}
}
