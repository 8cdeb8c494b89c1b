/*
 * A registry service, named MIGRATION_SERVICES, whose start and stop only write a log notice.
 */
package com.aldavio.services.core;

import com.brirador.utils.Log;
import com.aldavio.library.util.AbstractService;

/**
 * The migration service of the basket server.
 */
public class MigrationServices extends AbstractService {
	private static final String CLASSNAME = MigrationServices.class.getName();
	public static final String SERVICE_NAME = "MIGRATION_SERVICES";

	/**
	 * Takes no arguments, so DefaultServicesRegistry can build it by class name from
	 * STARTUP_SERVICES.
	 */
	public MigrationServices() {
		super(SERVICE_NAME, "Migration services", "Automatic");
	}

	public void start() throws Exception {
		Log.notice(CLASSNAME, "start", "Migration services started.");
	}

	public void stop() throws Exception {
		Log.notice(CLASSNAME, "stop", "Migration services stopped.");
	}
}
