/*
 * A registry service whose start and stop only write a log notice; the start notice says whether a
 * ServerErrorHandler was given.
 */
package com.aldavio.services.core;

import com.brirador.utils.Log;
import com.aldavio.library.util.AbstractService;
import com.aldavio.utils.algorithmscheduler.ServerErrorHandler;

/**
 * The algorithm scheduler of a process; on the basket server it reports errors to a
 * ServerErrorHandler.
 */
public class AlgoSchedulerService extends AbstractService {
	private static final String CLASSNAME = AlgoSchedulerService.class.getName();
	public static final String SERVICE_NAME = "ALGO_SCHEDULER_SERVICE";

	private final ServerErrorHandler errorHandler;

	/**
	 * With no error handler, start logs the plain message ending in a full stop.
	 */
	public AlgoSchedulerService() {
		this(null);
	}

	public AlgoSchedulerService(ServerErrorHandler errorHandler) {
		// Registered under SERVICE_NAME, with the description and "Automatic" arguments as the
		// other core services here pass them.
		super(SERVICE_NAME, "Algorithm scheduler", "Automatic");
		this.errorHandler = errorHandler;
	}

	public void start() throws Exception {
		Log.notice(CLASSNAME, "start", "Algorithm scheduler started" + (errorHandler == null ? "." : " with the server error handler."));
	}

	public void stop() throws Exception {
		Log.notice(CLASSNAME, "stop", "Algorithm scheduler stopped.");
	}
}
