/*
 * Reads and writes one user's data through the connection of the DBSession given at construction,
 * with destinations taken from the configuration manager instead of the database. Each query or
 * update prepares a statement on session.getConnection() and closes it in a finally block. On
 * failure it stores the exception's message in errMsg and rethrows the exception unchanged, so
 * getErrMsg reports the latest failure. The database methods are synchronized, so they do not
 * overlap on the shared connection and errMsg. The IDataSource members without tables here throw
 * UnsupportedOperationException, built by notHeld.
 */
package com.brirador.utils.db;

import com.brirador.server.Destination;
import com.brirador.utils.IDataSource;
import com.brirador.utils.properties.InvalidUserException;
import com.brirador.zclasses.ProfileList;
import com.brirador.zclasses.ProfileTable;
import com.brirador.zclasses.RemoteTable;
import com.brirador.zclasses.UserProfile;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.exception.InvalidUserError;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * The user session: reads the user's data through the database account of the logged-in user.
 * The destinations are the configurations "/Destination"; the members that only the basket
 * server's data model uses (configuration, account info, groups, profile and remote tables) are
 * not held in this database yet.
 */
public class UserSession implements IDataSource {
	private final DBSession session;
	/**
	 * Holds the message of the most recent failed query or update; a later success does not clear
	 * it.
	 */
	private String errMsg;

	/**
	 * Package-private, so instances come from code in this package; the connection is fetched from
	 * the session anew for every statement.
	 */
	UserSession(DBSession session) {
		this.session = session;
	}

	/**
	 * Loads the user's properties (USERPROPERTIES) and licence key (USERS.LICENSEKEY) into the
	 * profile.
	 */
	public synchronized UserProfile prepareUserProfile(UserProfile profile) throws Exception {
		// The USERS lookup runs first, so an unknown user fails before any properties are read or
		// set on the profile.
		try {
			PreparedStatement statement = session.getConnection().prepareStatement("SELECT LICENSEKEY FROM USERS WHERE USERID = ?");
			try {
				statement.setString(1, profile.getUserId());
				ResultSet rs = statement.executeQuery();
				// No USERS row for the ID means an invalid user or password; the catch below
				// records this message too.
				if (!rs.next()) {
					throw new InvalidUserException(InvalidUserError.invalid_user_or_password_error);
				}
				profile.setLicenseKey(rs.getBytes(1));
			} finally {
				statement.close();
			}

			Properties properties = new Properties();
			statement = session.getConnection().prepareStatement("SELECT PROPERTYNAME, PROPERTYVALUE FROM USERPROPERTIES WHERE USERID = ?");
			try {
				statement.setString(1, profile.getUserId());
				ResultSet rs = statement.executeQuery();
				// Rows with a null value are skipped, because Properties rejects null values. For
				// a repeated property name, the last row read wins.
				while (rs.next()) {
					if (rs.getString(2) != null) {
						properties.setProperty(rs.getString(1), rs.getString(2));
					}
				}
			} finally {
				statement.close();
			}
			profile.setUserProperties(properties);
			return profile;
		} catch (Exception e) {
			// Records the message and then rethrows the same exception, so callers still see the
			// original failure.
			errMsg = e.getMessage();
			throw e;
		}
	}

	/**
	 * The users listed in SHAREDBASKETUSERS for the given user.
	 */
	public synchronized String[] getSharedUsers(String subID) throws Exception {
		try {
			// DISTINCT lists a shared user only once even if several rows name them; no rows gives
			// an empty array, not null.
			PreparedStatement statement = session.getConnection().prepareStatement("SELECT DISTINCT SHAREDUSERID FROM SHAREDBASKETUSERS WHERE USERID = ?");
			try {
				statement.setString(1, subID);
				ResultSet rs = statement.executeQuery();
				List<String> users = new ArrayList<String>();
				while (rs.next()) {
					users.add(rs.getString(1));
				}
				return users.toArray(new String[users.size()]);
			} finally {
				statement.close();
			}
		} catch (Exception e) {
			errMsg = e.getMessage();
			throw e;
		}
	}

	public synchronized String getErrMsg() {
		return errMsg;
	}

	public void config(String resourcesPath) throws Exception {
		throw notHeld("config");
	}

	public Vector getAccountInfo(String fieldName) throws Exception {
		throw notHeld("getAccountInfo");
	}

	/** The destinations configured (the configurations "/Destination" that give one). */
	public Destination[] getDestinations() throws Exception {
		List<Destination> destinations = new ArrayList<Destination>();
		// Only configurations for which Destination.getDestination returns non-null are kept; the
		// others are dropped silently.
		for (Config config : ConfigManagerFactory.getInstance().getConfigManager().loadConfigs("/Destination")) {
			Destination destination = Destination.getDestination(config);
			if (destination != null) {
				destinations.add(destination);
			}
		}
		return destinations.toArray(new Destination[destinations.size()]);
	}

	/** All the destinations configured: none is kept for an account alone. */
	public Destination[] getDestinations(String account) throws Exception {
		return getDestinations();
	}

	public void getGroups() throws Exception {
		throw notHeld("getGroups");
	}

	public ProfileTable getProfileTable(String subID) throws Exception {
		throw notHeld("getProfileTable");
	}

	public RemoteTable getRemoteTable(String databaseTableName) throws Exception {
		throw notHeld("getRemoteTable");
	}

	public void setProfileTable(String subId, String userTable, ProfileList rem) throws Exception {
		throw notHeld("setProfileTable");
	}

	public void setRemoteTable(String tableName, RemoteTable table) throws Exception {
		throw notHeld("setRemoteTable");
	}

	/** What the unique values (order IDs, ...) made for the user begin with: its ID and a dash. */
	public String getUniqueValuePrefix(String userID) throws Exception {
		// For example, "u1" gives "u1-". A null ID gives "null-".
		return userID + "-";
	}

	public synchronized void deleteCustomerAccountInfo(String subID, String compID, String customer, String account) throws Exception {
		// Deleting a combination that has no row changes nothing and raises no error.
		update("DELETE FROM CUSTOMERACCOUNTS WHERE SUBID = ? AND COMPID = ? AND CUSTOMER = ? AND ACCOUNT = ?", subID, compID, customer, account);
	}

	/**
	 * The accounts of the user (CUSTOMERACCOUNTS), each with its description: its customer.
	 */
	public synchronized HashMap getCustomerAccounts(String subID, String compID) throws Exception {
		try {
			PreparedStatement statement = session.getConnection().prepareStatement("SELECT ACCOUNT, CUSTOMER FROM CUSTOMERACCOUNTS WHERE SUBID = ? AND COMPID = ?");
			try {
				statement.setString(1, subID);
				statement.setString(2, compID);
				ResultSet rs = statement.executeQuery();
				// Keyed by account. If one account appears under two customers, the customer of
				// the last row read replaces the earlier one.
				HashMap<String, String> accounts = new HashMap<String, String>();
				while (rs.next()) {
					accounts.put(rs.getString(1), rs.getString(2));
				}
				return accounts;
			} finally {
				statement.close();
			}
		} catch (Exception e) {
			errMsg = e.getMessage();
			throw e;
		}
	}

	public synchronized void saveCustomerAccountInfo(String subID, String compID, String customer, String account) throws Exception {
		// MERGE keyed on all four columns makes saving an existing combination a no-op instead of
		// adding a duplicate row.
		update("MERGE INTO CUSTOMERACCOUNTS (SUBID, COMPID, CUSTOMER, ACCOUNT) KEY (SUBID, COMPID, CUSTOMER, ACCOUNT) VALUES (?, ?, ?, ?)",
				subID, compID, customer, account);
	}

	/**
	 * Binds the values as strings to the placeholders in order. It takes no lock of its own and
	 * relies on its synchronized callers.
	 */
	private void update(String sql, String... values) throws Exception {
		try {
			PreparedStatement statement = session.getConnection().prepareStatement(sql);
			try {
				// JDBC parameter indexes start at 1, hence i + 1.
				for (int i = 0; i < values.length; i++) {
					statement.setString(i + 1, values[i]);
				}
				statement.executeUpdate();
			} finally {
				statement.close();
			}
		} catch (Exception e) {
			errMsg = e.getMessage();
			throw e;
		}
	}

	/**
	 * Returns the exception rather than throwing it, so callers write "throw notHeld(...)" and the
	 * compiler knows the method ends there.
	 */
	private UnsupportedOperationException notHeld(String method) {
		return new UnsupportedOperationException("UserSession." + method + ": not held in this database yet.");
	}
}
