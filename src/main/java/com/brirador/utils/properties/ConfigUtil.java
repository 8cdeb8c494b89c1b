/*
 * Reads and writes settings as rows of the PREFERENCES table, keyed by scope, type and name, and
 * lists the ids in the USERS table. One instance per process is built on first use from the
 * DB_URL, DB_User and DB_Password system properties. Each method takes a connection from the
 * wrapped IDirectDBConnection and closes it in a finally block, so no connection is held between
 * calls. loadObject and saveObject add Java serialization around the raw bytes that loadBytes
 * reads and execute writes.
 */
package com.brirador.utils.properties;

import com.aldavio.utils.db.connection.ConnectionDetails;
import com.aldavio.utils.db.connection.DirectDBConnectionUtil;
import com.aldavio.utils.db.connection.IDirectDBConnection;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.apache.commons.lang.SerializationUtils;

/**
 * Settings kept in the database's PREFERENCES table, one row per scope, type and name, holding
 * the setting serialized (or the bytes given).
 */
public class ConfigUtil implements IConfigUtil {
	/** The scope of each application. */
	public static final Map<String, String> APPLICATION_MAP = Collections.singletonMap("server", "server");

	/** The preferences node the server's settings ("server", "properties", "server") are imported into. */
	public static final Preferences CONFIG_PREFERENCES = Preferences.userNodeForPackage(ConfigUtil.class);

	private static ConfigUtil defaultInstance;

	private final IDirectDBConnection db;

	private ConfigUtil(IDirectDBConnection db) {
		this.db = db;
	}

	/**
	 * The settings in the database of the process (DB_URL, DB_User, DB_Password), connected on
	 * the first call.
	 */
	public static synchronized ConfigUtil getDefaultInstance() throws SQLException {
		// Checked under the class lock so concurrent first calls build one instance; if connecting
		// throws, the field stays null and the next call tries again.
		if (defaultInstance == null) {
			defaultInstance = new ConfigUtil(DirectDBConnectionUtil.getDBConnection(
					new ConnectionDetails(System.getProperty("DB_URL"), System.getProperty("DB_User"), System.getProperty("DB_Password"))));
		}
		return defaultInstance;
	}

	public Object loadObject(String scope, String type, String name) throws SQLException {
		// The bytes are read first, so a missing row throws SQLException before any deserializing;
		// bytes that are not a serialized object make SerializationUtils throw its own runtime
		// exception instead.
		return SerializationUtils.deserialize(loadBytes(scope, type, name));
	}

	public void saveObject(String scope, String type, String name, Serializable object) throws SQLException {
		// Serialized before a connection is taken, so an object that cannot be serialized fails
		// without touching the database.
		byte[] data = SerializationUtils.serialize(object);
		Connection connection = db.getConnection();
		try {
			PreparedStatement statement = connection.prepareStatement("UPDATE PREFERENCES SET PREFDATA = ? WHERE PREFSCOPE = ? AND PREFTYPE = ? AND PREFNAME = ?");
			// Update first, insert only when no row matched: saving twice under the same scope,
			// type and name rewrites the one row rather than adding a second.
			if (execute(statement, data, scope, type, name) == 0) {
				statement = connection.prepareStatement("INSERT INTO PREFERENCES (PREFDATA, PREFSCOPE, PREFTYPE, PREFNAME) VALUES (?, ?, ?, ?)");
				execute(statement, data, scope, type, name);
			}
		} finally {
			connection.close();
		}
	}

	public byte[] loadBytes(String scope, String type, String name) throws SQLException {
		Connection connection = db.getConnection();
		try {
			PreparedStatement statement = connection.prepareStatement("SELECT PREFDATA FROM PREFERENCES WHERE PREFSCOPE = ? AND PREFTYPE = ? AND PREFNAME = ?");
			statement.setString(1, scope);
			statement.setString(2, type);
			statement.setString(3, name);
			ResultSet rs = statement.executeQuery();
			// When more than one row matches, the first row the database returns is the one used.
			if (!rs.next()) {
				throw new SQLException("No configuration found");
			}
			return rs.getBytes(1);
		} finally {
			connection.close();
		}
	}

	public String[] getUserIDs() throws SQLException {
		Connection connection = db.getConnection();
		try {
			ResultSet rs = connection.createStatement().executeQuery("SELECT USERID FROM USERS ORDER BY USERID");
			List<String> users = new ArrayList<String>();
			while (rs.next()) {
				users.add(rs.getString(1));
			}
			return users.toArray(new String[users.size()]);
		} finally {
			connection.close();
		}
	}

	/**
	 * Both statements take their parameters in this order, data then scope, type and name, which
	 * is why the INSERT lists PREFDATA first.
	 */
	private static int execute(PreparedStatement statement, byte[] data, String scope, String type, String name) throws SQLException {
		statement.setBytes(1, data);
		statement.setString(2, scope);
		statement.setString(3, type);
		statement.setString(4, name);
		return statement.executeUpdate();
	}
}
