package com.aldavio.user.metrics;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The basket server's table of metrics per connected user: one row per user, one value per
 * column. Callers that make several changes together synchronize on it.
 */
public class UserMetrics implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, UserMetricsColumn> columns = new LinkedHashMap<String, UserMetricsColumn>();
	private final Map<String, Map<String, Serializable>> rows = new LinkedHashMap<String, Map<String, Serializable>>();

	/**
	 * Adds the column unless one of that name is there.
	 */
	public synchronized void addColumn(String name, String group, Class<?> type) {
		if (!columns.containsKey(name)) {
			columns.put(name, new UserMetricsColumn(name, group, type));
		}
	}

	public synchronized void setValue(String user, String column, Serializable value) {
		Map<String, Serializable> row = rows.get(user);
		if (row == null) {
			row = new LinkedHashMap<String, Serializable>();
			rows.put(user, row);
		}
		row.put(column, value);
	}

	public synchronized void removeUser(String user) {
		rows.remove(user);
	}

	public synchronized String toString() {
		return "UserMetrics" + columns.keySet() + rows;
	}
}
