package com.brirador.basketserver;

import com.aldavio.exception.AldavioRuntimeException;
import com.aldavio.exception.PreferencesNotFoundError;

/**
 * A configuration call a client made through the server could not be carried out.
 */
public class PreferencesNotFoundException extends AldavioRuntimeException {

	private static final long serialVersionUID = 1L;

	public PreferencesNotFoundException(PreferencesNotFoundError error, Throwable cause, Object... replacements) {
		super(error.message, cause, replacements);
	}
}
