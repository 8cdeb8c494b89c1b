package com.aldavio.library.util;

/**
 * Polls a Pollable up to a number of times, waiting an interval in seconds between polls.
 */
public class Poller {
	private final Pollable pollable;
	private final int intervalSeconds;
	private final int attempts;

	public Poller(Pollable pollable, int intervalSeconds, int attempts) {
		this.pollable = pollable;
		this.intervalSeconds = intervalSeconds;
		this.attempts = attempts;
	}

	/**
	 * Returns the first non-null result of poll(), or null when every attempt gave null. An
	 * exception from the pollable ends polling and is thrown; cleanup runs in every case.
	 */
	public Object poll() throws Exception {
		pollable.init();
		try {
			for (int i = 0; i < attempts; i++) {
				if (i > 0) {
					Thread.sleep(intervalSeconds * 1000L);
				}
				Object result = pollable.poll();
				if (result != null) {
					return result;
				}
			}
			return null;
		} finally {
			pollable.cleanup();
		}
	}
}
