package com.brirador.utils.properties;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Settings kept in the database, each under a scope (e.g. "GLOBAL" or an application such as
 * "server"), a type and a name. These are the methods a client may call through the server.
 */
public interface IConfigUtil {
	/** The stored setting; throws "No configuration found" when there is none. */
	public Object loadObject(String scope, String type, String name) throws SQLException;

	public void saveObject(String scope, String type, String name, Serializable object) throws SQLException;

	/** The stored bytes of the setting; throws "No configuration found" when there is none. */
	public byte[] loadBytes(String scope, String type, String name) throws SQLException;

	/** The ids of all users. */
	public String[] getUserIDs() throws SQLException;
}
