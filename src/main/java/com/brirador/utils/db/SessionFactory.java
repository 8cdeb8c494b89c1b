package com.brirador.utils.db;

import com.brirador.utils.IDataSource;

/**
 * Holds the two database sessions of a process: the login session, opened with the login
 * account (DB_LoginUser), which checks users, and the user session, opened with the account of
 * the logged-in user (DB_User and the profile's database password).
 */
public class SessionFactory {
	private static ILoginSession loginSession;
	private static IDataSource userSession;

	/**
	 * Loads the JDBC driver class, when one is named, and connects the login session.
	 */
	public static synchronized void initLoginSession(String driver, String url, String user, String password) throws Exception {
		loadDriver(driver);
		loginSession = new LoginSession(new DBSession(url, user, password));
	}

	/**
	 * Loads the JDBC driver class, when one is named, and connects the user session.
	 */
	public static synchronized void initUserSession(String driver, String url, String user, String password) throws Exception {
		loadDriver(driver);
		userSession = new UserSession(new DBSession(url, user, password));
	}

	public static synchronized ILoginSession getLoginSession() {
		if (loginSession == null) {
			throw new IllegalStateException("Login session not initialized.");
		}
		return loginSession;
	}

	public static synchronized IDataSource getUserSession() {
		if (userSession == null) {
			throw new IllegalStateException("User session not initialized.");
		}
		return userSession;
	}

	private static void loadDriver(String driver) throws ClassNotFoundException {
		if (driver != null && driver.length() > 0) {
			Class.forName(driver);
		}
	}
}
