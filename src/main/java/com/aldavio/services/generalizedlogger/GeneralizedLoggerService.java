/*
 * A registry service whose start and stop only write a log notice.
 */
package com.aldavio.services.generalizedlogger;

import com.brirador.utils.Log;
import com.aldavio.library.util.AbstractService;

/**
 * The generalized logger service of a process.
 */
public class GeneralizedLoggerService extends AbstractService {
	private static final String CLASSNAME = GeneralizedLoggerService.class.getName();
	public static final String SERVICE_NAME = "GENERALIZED_LOGGER_SERVICE";

	/**
	 * The no-argument constructor lets STARTUP_SERVICES name this class, which
	 * DefaultServicesRegistry then builds by reflection.
	 */
	public GeneralizedLoggerService() {
		super(SERVICE_NAME, "Generalized logger", "Automatic");
	}

	public void start() throws Exception {
		Log.notice(CLASSNAME, "start", "Generalized logger started.");
	}

	public void stop() throws Exception {
		Log.notice(CLASSNAME, "stop", "Generalized logger stopped.");
	}
}
