package com.brirador.utils.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * One JDBC connection of a session, opened at once so that a wrong account fails at init, and
 * opened again when it has been closed.
 */
class DBSession {
	private final String url;
	private final String user;
	private final String password;
	private Connection connection;

	DBSession(String url, String user, String password) throws SQLException {
		this.url = url;
		this.user = user;
		this.password = password;
		getConnection();
	}

	synchronized Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection(url, user, password);
		}
		return connection;
	}
}
