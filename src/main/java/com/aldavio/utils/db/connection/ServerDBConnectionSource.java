package com.aldavio.utils.db.connection;

import com.brirador.utils.Log;

/**
 * The basket server's source of database connections, started with the server.
 */
public class ServerDBConnectionSource {
	private static final String CLASSNAME = ServerDBConnectionSource.class.getName();

	public static synchronized void start() {
		Log.notice(CLASSNAME, "start", "Server database connection source started.");
	}
}
