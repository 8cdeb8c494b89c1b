package com.aldavio.library.util;

/**
 * Something a Poller asks repeatedly until it answers: init once, poll until a non-null result,
 * cleanup at the end.
 */
public interface Pollable {
	public void init() throws Exception;

	/** The result, or null while there is none yet. */
	public Object poll() throws Exception;

	public void cleanup() throws Exception;
}
