/*
 * An exception whose message is the error's message formatted with the given replacements; nothing
 * else is kept.
 */
package com.brirador.utils.properties;

import com.aldavio.exception.InvalidUserError;

/**
 * Thrown when a login is refused.
 */
public class InvalidUserException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidUserException(InvalidUserError error, Object... replacements) {
		super(error.message.format(replacements));
	}
}
