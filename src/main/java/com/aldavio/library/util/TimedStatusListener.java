package com.aldavio.library.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Passes the outcome of a job on to another listener, and calls timedOut() when neither
 * succeeded nor failed has come within the timeout after startTimer(). Only the first outcome is
 * passed on.
 */
public abstract class TimedStatusListener implements StatusListener {
	private final String name;
	private final StatusListener listener;
	private final long timeout;
	private Timer timer;
	private boolean done;

	public TimedStatusListener(String name, StatusListener listener, long timeout) {
		this.name = name;
		this.listener = listener;
		this.timeout = timeout;
	}

	public synchronized void startTimer() {
		if (done) {
			return;
		}
		timer = new Timer(name, true);
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (TimedStatusListener.this) {
					if (done) {
						return;
					}
				}
				timedOut();
			}
		}, timeout);
	}

	/**
	 * Called on the timer thread when the job has not ended in time; it usually calls failed.
	 */
	protected abstract void timedOut();

	public void succeeded(Object result) {
		if (finish()) {
			listener.succeeded(result);
		}
	}

	public void failed(Object result, Throwable cause) {
		if (finish()) {
			listener.failed(result, cause);
		}
	}

	private synchronized boolean finish() {
		if (done) {
			return false;
		}
		done = true;
		if (timer != null) {
			timer.cancel();
		}
		return true;
	}
}
