/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.aldavio.library.util;

public class TimeOutException extends Exception {
	private static final long serialVersionUID = 1L;

	public TimeOutException(String message) {
		super(message);
	}
}
