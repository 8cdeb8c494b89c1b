package com.brirador.utils.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The trade database's stored procedures, for H2, which registers a Java static method as a
 * procedure with CREATE ALIAS (see db/schema.sql).
 */
public class TradeDBProcedures {
	/**
	 * AdjustTradeFiles(fileName, filePointer, cacheID): records how far the trade monitor with
	 * that cache ID has replayed its flat file, in FLATFILETBL, within the caller's transaction.
	 */
	public static void adjustTradeFiles(Connection conn, String fileName, long filePointer, int cacheID) throws SQLException {
		PreparedStatement statement = conn.prepareStatement(
				"MERGE INTO FLATFILETBL (CACHEID, FILENAME, FILEPOINTER, LASTMODIFIED) KEY (CACHEID) VALUES (?, ?, ?, CURRENT_TIMESTAMP)");
		try {
			statement.setInt(1, cacheID);
			statement.setString(2, fileName);
			statement.setLong(3, filePointer);
			statement.executeUpdate();
		} finally {
			statement.close();
		}
	}
}
