package com.aldavio.utils.algorithmscheduler;

import com.brirador.utils.Log;

/**
 * Logs the errors that end a thread of the basket server's algorithm scheduler.
 */
public class ServerErrorHandler implements Thread.UncaughtExceptionHandler {
	public void uncaughtException(Thread thread, Throwable t) {
		Log.error(ServerErrorHandler.class.getName(), "uncaughtException", "Error in " + thread.getName() + ".", t);
	}
}
