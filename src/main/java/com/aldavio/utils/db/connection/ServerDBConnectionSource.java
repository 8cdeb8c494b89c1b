package com.aldavio.utils.db.connection;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

/**
 * The basket server's trade database (TradeDB, TradeDBUsr, TradeDBPwd), reached at start, so
 * that a wrong URL or account stops the start-up.
 */
public class ServerDBConnectionSource {
	private static final String CLASSNAME = ServerDBConnectionSource.class.getName();

	public static synchronized void start() throws Exception {
		PropertyFile propertyFile = PropertyFile.getInstance();
		String url = propertyFile.getString("TradeDB");
		if (url == null || url.trim().length() == 0) {
			Log.warning(CLASSNAME, "start", "TradeDB is not set; no server database connection.");
			return;
		}
		DirectDBConnectionUtil.getDBConnection(new ConnectionDetails(url, propertyFile.getString("TradeDBUsr"), propertyFile.getString("TradeDBPwd")));
		Log.notice(CLASSNAME, "start", "Connected to the server database " + url + ".");
	}
}
