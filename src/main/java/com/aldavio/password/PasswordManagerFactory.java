/*
 * Hands out one shared PasswordManager, made on the first call and logged once.
 */
package com.aldavio.password;

import com.brirador.utils.Log;

/**
 * Makes the process's password manager on first use.
 */
public class PasswordManagerFactory {
	private static PasswordManager manager;

	/**
	 * Synchronized so that two first callers cannot each make a manager; every later call returns
	 * the same one.
	 */
	public static synchronized PasswordManager getManager() {
		if (manager == null) {
			manager = new PasswordManager();
			Log.notice(PasswordManagerFactory.class.getName(), "getManager", "Password manager started.");
		}
		return manager;
	}
}
