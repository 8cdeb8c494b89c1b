package com.brirador.utils;

import java.util.EventObject;

/**
 * An error of a trade database call; the source is the database adapter that made the call.
 */
public class DBEngineEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Exception exception;

	public DBEngineEvent(Object source, Exception exception) {
		super(source);
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}
}
