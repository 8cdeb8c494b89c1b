package com.aldavio.utils.db.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Direct JDBC connections through DriverManager.
 */
public class DirectDBConnectionUtil {
	/**
	 * The database of the details; each getConnection opens a new connection.
	 */
	public static IDirectDBConnection getDBConnection(final ConnectionDetails details) throws SQLException {
		return new IDirectDBConnection() {
			public Connection getConnection() throws SQLException {
				return DriverManager.getConnection(details.getUrl(), details.getUser(), details.getPassword());
			}
		};
	}
}
