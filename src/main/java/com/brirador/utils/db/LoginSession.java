/*
 * Looks up a row in USERS through the DBSession's connection and builds a UserProfile from its
 * five selected columns. Login runs the password-checked lookup and logs the outcome, and
 * setPassword rewrites the stored value. The lookup and update methods are synchronized on the
 * instance, so they use the shared session one at a time.
 */
package com.brirador.utils.db;

import com.brirador.utils.Log;
import com.brirador.zclasses.UserProfile;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The login session: finds users in the USERS table. The password given is the hash that
 * AldavioPasswordService.hashAndHex makes of the user id followed by the password, and must equal
 * the APPPASSWORD stored for the user.
 */
public class LoginSession implements ILoginSession {
	private static final String CLASSNAME = "LoginSession";
	/**
	 * The query ends with the USERID placeholder, so extra AND conditions can be appended and
	 * bound after it.
	 */
	private static final String SELECT_USER = "SELECT USERID, SUBID, COMPID, USERLEVEL, DBPASSWORD FROM USERS WHERE USERID = ?";

	private final DBSession session;

	LoginSession(DBSession session) {
		this.session = session;
	}

	public UserProfile login(String loginID, String appPassword) throws Exception {
		UserProfile up = getUserProfile(loginID, appPassword);
		if (up == null) {
			Log.notice(CLASSNAME, "login", "Login refused for user " + loginID + ".");
		} else {
			Log.notice(CLASSNAME, "login", "User " + loginID + " logged in.");
		}
		return up;
	}

	public synchronized UserProfile getUserProfile(String userID, String appPassword) throws Exception {
		// A null argument gives null without querying, which login logs as a refused login.
		if (userID == null || appPassword == null) {
			return null;
		}
		// Here userID binds to the first placeholder and appPassword to the appended APPPASSWORD
		// one.
		return selectUser(SELECT_USER + " AND APPPASSWORD = ?", userID, appPassword);
	}

	public synchronized UserProfile getUserProfile(String userID) throws Exception {
		return selectUser(SELECT_USER, userID);
	}

	/** Gives the user a new password hash. */
	public synchronized void setPassword(String userID, String appPassword) throws Exception {
		PreparedStatement statement = session.getConnection().prepareStatement("UPDATE USERS SET APPPASSWORD = ? WHERE USERID = ?");
		try {
			statement.setString(1, appPassword);
			statement.setString(2, userID);
			// An unknown userID updates no row and raises no error.
			statement.executeUpdate();
		} finally {
			statement.close();
		}
	}

	private UserProfile selectUser(String sql, String... parameters) throws Exception {
		PreparedStatement statement = session.getConnection().prepareStatement(sql);
		try {
			for (int i = 0; i < parameters.length; i++) {
				// JDBC placeholders count from 1, so parameters[0] binds to placeholder 1.
				statement.setString(i + 1, parameters[i]);
			}
			ResultSet rs = statement.executeQuery();
			if (!rs.next()) {
				return null;
			}
			// Columns map by position in the SELECT list, from USERID first to DBPASSWORD fifth.
			return new UserProfile(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5));
		} finally {
			// Closing the statement also closes its ResultSet.
			statement.close();
		}
	}
}
