/*
 * Stores configurations in one database table and tells the registered listeners of each change
 * once it is committed. Save, delete and rename each open a fresh connection, work in one
 * transaction, close the connection, and only then walk the registrations; loading and describing
 * read without a transaction. A listener registers for one description path or for all, and gets
 * one event per operation holding only what matches it.
 */
package com.aldavio.configuration;

import com.brirador.utils.Log;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.SerializationUtils;

/**
 * The configuration manager over the database of the process (DB_URL, DB_User, DB_Password):
 * each configuration is one row of CONFIGS, its description path and instance name with the
 * configuration serialized. After a change is stored, the listeners hear of it on the caller's
 * thread, each only of the configurations under its path; a listener that throws is logged and
 * the others still hear.
 */
public class ConfigManagerImpl implements IConfigManager {
	private static final String CLASSNAME = ConfigManagerImpl.class.getName();

	/**
	 * Copy-on-write, so listeners can be added or removed while a notification loop walks its own
	 * snapshot of the list.
	 */
	private final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();

	public Set<Config> loadConfigs(String configDescriptionPath) throws Exception {
		Connection connection = connect();
		try {
			// Rows come back ordered by instance name, and the LinkedHashSet keeps that order;
			// Config does not override equals, so every row stays a separate element. An unknown
			// path gives an empty set.
			PreparedStatement statement = connection.prepareStatement("SELECT CONFIGDATA FROM CONFIGS WHERE CONFIGPATH = ? ORDER BY INSTANCENAME");
			statement.setString(1, configDescriptionPath);
			ResultSet rs = statement.executeQuery();
			Set<Config> configs = new LinkedHashSet<Config>();
			while (rs.next()) {
				configs.add((Config) SerializationUtils.deserialize(rs.getBytes(1)));
			}
			return configs;
		} finally {
			connection.close();
		}
	}

	public void saveConfigs(Set<Config> configs) throws Exception {
		Connection connection = connect();
		try {
			// All stores share one transaction: the commit is reached only after every one
			// succeeds, and an exception skips both the commit and the listeners.
			connection.setAutoCommit(false);
			for (Config config : configs) {
				store(connection, config);
			}
			connection.commit();
		} finally {
			connection.close();
		}
		Log.notice(CLASSNAME, "saveConfigs", "Saved " + configs);
		// Each registration gets its own event holding only the configurations under its path;
		// saving a "/Destination" and a "/Global Filter" configuration gives a "/Destination"
		// listener an event with just the first. A registration that matches nothing is not
		// called.
		for (Registration registration : registrations) {
			Set<Config> heard = new LinkedHashSet<Config>();
			for (Config config : configs) {
				if (registration.hears(config.getKey())) {
					heard.add(config);
				}
			}
			if (!heard.isEmpty()) {
				try {
					registration.listener.configSaved(new SaveConfigEvent(heard));
				} catch (RuntimeException e) {
					Log.error(CLASSNAME, "saveConfigs", "Config listener failed: " + registration.listener, e);
				}
			}
		}
	}

	public void deleteConfigs(Set<ConfigPath> configPaths) throws Exception {
		Set<ConfigPath> deleted = new LinkedHashSet<ConfigPath>();
		Connection connection = connect();
		try {
			connection.setAutoCommit(false);
			PreparedStatement statement = connection.prepareStatement("DELETE FROM CONFIGS WHERE CONFIGPATH = ? AND INSTANCENAME = ?");
			for (ConfigPath path : configPaths) {
				statement.setString(1, path.getConfigDescriptionPath());
				statement.setString(2, path.getInstanceName());
				// Only paths that removed a row are reported; a path with nothing stored is left
				// out of the log and the events.
				if (statement.executeUpdate() > 0) {
					deleted.add(path);
				}
			}
			connection.commit();
		} finally {
			connection.close();
		}
		Log.notice(CLASSNAME, "deleteConfigs", "Deleted " + deleted);
		for (Registration registration : registrations) {
			Set<ConfigPath> heard = new LinkedHashSet<ConfigPath>();
			for (ConfigPath path : deleted) {
				if (registration.hears(path.getConfigDescriptionPath())) {
					heard.add(path);
				}
			}
			if (!heard.isEmpty()) {
				try {
					registration.listener.configDeleted(new DeleteConfigEvent(heard));
				} catch (RuntimeException e) {
					Log.error(CLASSNAME, "deleteConfigs", "Config listener failed: " + registration.listener, e);
				}
			}
		}
	}

	/**
	 * Moves the configuration to the new path; fails when there is none at the old one.
	 */
	public void renameConfig(ConfigPath oldPath, ConfigPath newPath) throws Exception {
		Connection connection = connect();
		try {
			connection.setAutoCommit(false);
			PreparedStatement statement = connection.prepareStatement("SELECT CONFIGDATA FROM CONFIGS WHERE CONFIGPATH = ? AND INSTANCENAME = ?");
			statement.setString(1, oldPath.getConfigDescriptionPath());
			statement.setString(2, oldPath.getInstanceName());
			ResultSet rs = statement.executeQuery();
			// With no row at the old path this throws before anything changes, and the connection
			// closes without a commit.
			if (!rs.next()) {
				throw new SQLException("No configuration found at " + oldPath);
			}
			Config config = (Config) SerializationUtils.deserialize(rs.getBytes(1));
			// Deleting before storing means a rename onto the same path writes the row back, and a
			// configuration already at the new path is overwritten by the update in store.
			statement = connection.prepareStatement("DELETE FROM CONFIGS WHERE CONFIGPATH = ? AND INSTANCENAME = ?");
			statement.setString(1, oldPath.getConfigDescriptionPath());
			statement.setString(2, oldPath.getInstanceName());
			statement.executeUpdate();
			// The serialized bytes carry the key and id, so they are changed first to match the
			// new row's columns.
			config.setPath(newPath);
			store(connection, config);
			connection.commit();
		} finally {
			connection.close();
		}
		Log.notice(CLASSNAME, "renameConfig", "Renamed " + oldPath + " to " + newPath);
		for (Registration registration : registrations) {
			// A listener of either path hears the rename once, even when the old and new
			// description paths differ.
			if (registration.hears(oldPath.getConfigDescriptionPath()) || registration.hears(newPath.getConfigDescriptionPath())) {
				try {
					registration.listener.configRenamed(new RenameConfigEvent(oldPath, newPath));
				} catch (RuntimeException e) {
					Log.error(CLASSNAME, "renameConfig", "Config listener failed: " + registration.listener, e);
				}
			}
		}
	}

	/**
	 * Logs the description paths of the stored configurations with their number of instances. A
	 * database without the configurations' table fails here.
	 */
	public void loadConfigDescriptions() throws Exception {
		Connection connection = connect();
		try {
			ResultSet rs = connection.createStatement().executeQuery("SELECT CONFIGPATH, COUNT(*) FROM CONFIGS GROUP BY CONFIGPATH ORDER BY CONFIGPATH");
			StringBuilder descriptions = new StringBuilder();
			while (rs.next()) {
				descriptions.append(' ').append(rs.getString(1)).append(" (").append(rs.getInt(2)).append(')');
			}
			Log.notice(CLASSNAME, "loadConfigDescriptions", "Configurations:" + descriptions);
		} finally {
			connection.close();
		}
	}

	public void addConfigListener(ConfigListener listener) {
		registrations.add(new Registration(null, listener));
	}

	public void addConfigListener(String configDescriptionPath, ConfigListener listener) {
		registrations.add(new Registration(configDescriptionPath, listener));
	}

	/**
	 * Removes every registration of the listener, general or per path, matched by equals; the
	 * copy-on-write list allows removal inside the loop.
	 */
	public void removeConfigListener(ConfigListener listener) {
		for (Registration registration : registrations) {
			if (registration.listener.equals(listener)) {
				registrations.remove(registration);
			}
		}
	}

	/**
	 * Update first, insert when no row matched: a first save of ("/Destination", "A") updates 0
	 * rows and falls through to the insert, and a later save just updates.
	 */
	private void store(Connection connection, Config config) throws SQLException {
		byte[] data = SerializationUtils.serialize((Serializable) config);
		PreparedStatement statement = connection.prepareStatement("UPDATE CONFIGS SET CONFIGDATA = ? WHERE CONFIGPATH = ? AND INSTANCENAME = ?");
		statement.setBytes(1, data);
		statement.setString(2, config.getKey());
		statement.setString(3, config.getId());
		if (statement.executeUpdate() == 0) {
			statement = connection.prepareStatement("INSERT INTO CONFIGS (CONFIGDATA, CONFIGPATH, INSTANCENAME) VALUES (?, ?, ?)");
			statement.setBytes(1, data);
			statement.setString(2, config.getKey());
			statement.setString(3, config.getId());
			statement.executeUpdate();
		}
	}

	/**
	 * Each call opens a new connection from the DB_URL, DB_User and DB_Password system properties;
	 * the caller closes it.
	 */
	private Connection connect() throws SQLException {
		return DriverManager.getConnection(System.getProperty("DB_URL"), System.getProperty("DB_User"), System.getProperty("DB_Password"));
	}

	/** A listener and the description path it hears of; null for every path. */
	private static class Registration {
		private final String path;
		private final ConfigListener listener;

		Registration(String path, ConfigListener listener) {
			this.path = path;
			this.listener = listener;
		}

		/**
		 * A null path hears every description path; otherwise only an exact match counts.
		 */
		boolean hears(String configDescriptionPath) {
			return path == null || path.equals(configDescriptionPath);
		}
	}
}
