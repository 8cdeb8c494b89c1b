package com.aldavio.exception;

/**
 * An unchecked exception whose message is the error's code and text, filled with the replacement
 * values.
 */
public class AldavioRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AldavioRuntimeException(ErrorMessage message, Object... replacements) {
		super(message.format(replacements));
	}

	public AldavioRuntimeException(ErrorMessage message, Throwable cause, Object... replacements) {
		super(message.format(replacements), cause);
	}
}
