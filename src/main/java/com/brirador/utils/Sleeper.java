package com.brirador.utils;

/**
 * Starts a daemon thread that sleeps for ever. While a thread sleeps, the JVM keeps the
 * high-resolution timer on some platforms, so that short sleeps elsewhere are accurate.
 */
public class Sleeper {
	private static Thread sleepThread;

	public static synchronized void startSleepThread() {
		if (sleepThread != null) {
			return;
		}
		sleepThread = new Thread("Sleeper") {
			public void run() {
				while (true) {
					try {
						Thread.sleep(Long.MAX_VALUE);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		sleepThread.setDaemon(true);
		sleepThread.start();
	}
}
