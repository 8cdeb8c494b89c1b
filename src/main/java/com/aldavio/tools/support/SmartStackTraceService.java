/*
 * While started, this service installs a JVM-wide default uncaught-exception handler that logs the
 * thread's name and the throwable's stack trace; stopping it puts back the handler that was in
 * place before.
 */
package com.aldavio.tools.support;

import com.brirador.utils.Log;
import com.aldavio.library.util.AbstractService;

/**
 * While started, the stack trace of any exception that ends a thread goes to the log.
 */
public class SmartStackTraceService extends AbstractService {
	private static final String CLASSNAME = SmartStackTraceService.class.getName();
	public static final String SERVICE_NAME = "SMART_STACK_TRACE_SERVICE";

	/**
	 * Holds the default handler found by the last start, which may be null; stop restores it.
	 */
	private Thread.UncaughtExceptionHandler previous;

	public SmartStackTraceService() {
		super(SERVICE_NAME, "Logs the stack traces of uncaught exceptions", "Automatic");
	}

	public void start() throws Exception {
		previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable t) {
				Log.error(CLASSNAME, "uncaughtException", "Uncaught exception in thread " + thread.getName() + ".", t);
			}
		});
	}

	public void stop() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(previous);
	}
}
