package com.aldavio.utils.db.connection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A database reached directly over JDBC; each getConnection() opens a connection that the caller
 * closes.
 */
public interface IDirectDBConnection {
	public Connection getConnection() throws SQLException;
}
