package com.aldavio.io;

import java.io.Serializable;

/**
 * What a RemoteCall gave: its return value, or what it threw.
 */
public class RemoteResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object returnValue;
	private Throwable throwable;

	public Object getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(Object returnValue) {
		this.returnValue = returnValue;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}
}
