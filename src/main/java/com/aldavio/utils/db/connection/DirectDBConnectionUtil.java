package com.aldavio.utils.db.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Direct JDBC connections through DriverManager.
 */
public class DirectDBConnectionUtil {
	/**
	 * The database of the details; a first connection is opened and closed at once, so that a
	 * wrong URL or account fails here.
	 */
	public static IDirectDBConnection getDBConnection(final ConnectionDetails details) throws SQLException {
		IDirectDBConnection db = new IDirectDBConnection() {
			public Connection getConnection() throws SQLException {
				return DriverManager.getConnection(details.getUrl(), details.getUser(), details.getPassword());
			}
		};
		db.getConnection().close();
		return db;
	}
}
