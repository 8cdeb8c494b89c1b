package com.aldavio.library.util;

/**
 * Told once how an asynchronous job ended, with the job's result (or what it worked on).
 */
public interface StatusListener {
	public void succeeded(Object result);

	public void failed(Object result, Throwable cause);
}
