package com.aldavio.exception;

/**
 * An unchecked exception carrying an error code; its message is the error's text filled with the
 * replacement values.
 */
public class AldavioRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public AldavioRuntimeException(ErrorMessage message, Object... replacements) {
		super(message.format(replacements));
		this.errorCode = message.getCode();
	}

	public AldavioRuntimeException(ErrorMessage message, Throwable cause, Object... replacements) {
		super(message.format(replacements), cause);
		this.errorCode = message.getCode();
	}

	public int getErrorCode() {
		return errorCode;
	}
}
