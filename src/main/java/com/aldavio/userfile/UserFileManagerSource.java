package com.aldavio.userfile;

import com.brirador.utils.Log;

/**
 * Makes the process's user file manager on first use.
 */
public class UserFileManagerSource {
	private static UserFileManager manager;

	public static synchronized UserFileManager getManager() {
		if (manager == null) {
			manager = new UserFileManager();
			Log.notice(UserFileManagerSource.class.getName(), "getManager", "User file manager started.");
		}
		return manager;
	}
}
