package com.aldavio.library.util;

/**
 * A part of a process that a service registry starts and stops by name.
 */
public interface Service {
	public String getName();

	public void start() throws Exception;

	public void stop() throws Exception;
}
