package com.brirador.utils.properties;

import java.sql.SQLException;

/**
 * Gives the settings kept in the database of the process.
 */
public class ConfigUtilFactory {
	public static IConfigUtil getDefaultInstance() throws SQLException {
		return ConfigUtil.getDefaultInstance();
	}

	public static IConfigUtil getInstance() throws SQLException {
		return ConfigUtil.getDefaultInstance();
	}
}
