package com.brirador.neuron.client;

import com.aldavio.exception.AlgorithmError;

/**
 * An algorithm could not be loaded, started or stopped; the error names why.
 */
public class AlgorithmException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public AlgorithmException(AlgorithmError error, Object... replacements) {
		super(error.message.format(replacements));
		errorCode = error.message.getCode();
	}

	/** An algorithm that could not be made ready; the text tells why. */
	public AlgorithmException(String message) {
		super(message);
		errorCode = 0;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
