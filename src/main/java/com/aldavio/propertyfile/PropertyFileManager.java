package com.aldavio.propertyfile;

import com.brirador.utils.properties.ConfigUtil;
import com.brirador.utils.properties.ConfigUtilFactory;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.util.prefs.Preferences;

/**
 * The basket server's settings as the database keeps them for its clients: a preferences
 * export stored as setting ("server", "properties", "server").
 */
public class PropertyFileManager {
	PropertyFileManager() {
	}

	/**
	 * The server's setting of that key, or null when it has none or no server settings are
	 * stored.
	 */
	public String getServerProperty(String key) throws Exception {
		byte[] exported;
		try {
			exported = ConfigUtilFactory.getInstance().loadBytes("server", "properties", "server");
		} catch (SQLException e) {
			if ("No configuration found".equals(e.getMessage())) {
				return null;
			}
			throw e;
		}
		Preferences.importPreferences(new ByteArrayInputStream(exported));
		return ConfigUtil.CONFIG_PREFERENCES.get(key, null);
	}
}
