package com.brirador.server;

import com.aldavio.exception.FixEngineError;

/**
 * A FIX engine operation that failed; the error names it and the arguments fill in its text.
 */
public class FixEngineException extends Exception {

	private static final long serialVersionUID = 1L;

	public FixEngineException(FixEngineError error) {
		super(error.message.format());
	}

	public FixEngineException(FixEngineError error, Throwable cause, Object... arguments) {
		super(error.message.format(arguments), cause);
	}
}
