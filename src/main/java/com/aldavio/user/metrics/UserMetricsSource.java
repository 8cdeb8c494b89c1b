/*
 * Holds the process's single user metrics table behind IUserMetricsSource. addColumns and update
 * hold the table's lock for the whole batch, so other callers that synchronize on the same table
 * see either none of the batch or all of it.
 */
package com.aldavio.user.metrics;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The user metrics of this process.
 */
public class UserMetricsSource implements IUserMetricsSource {
	private static final UserMetricsSource INSTANCE = new UserMetricsSource();

	private final UserMetrics userMetrics = new UserMetrics();

	private UserMetricsSource() {
	}

	public static IUserMetricsSource getUserMetricsSource() {
		return INSTANCE;
	}

	public UserMetrics getUserMetrics() {
		return userMetrics;
	}

	public void addColumns(List<UserMetricsColumn> columns) {
		synchronized (userMetrics) {
			for (UserMetricsColumn column : columns) {
				userMetrics.addColumn(column.getName(), column.getGroup(), column.getType());
			}
		}
	}

	public void update(String[] userIDs, Map<String, Serializable>[] rows) {
		synchronized (userMetrics) {
			// The loop stops at the shorter of the two arrays, so with 3 user IDs and 2 rows only
			// the first two users are updated.
			for (int i = 0; i < userIDs.length && i < rows.length; i++) {
				if (rows[i] == null) {
					continue;
				}
				for (Map.Entry<String, Serializable> value : rows[i].entrySet()) {
					userMetrics.setValue(userIDs[i], value.getKey(), value.getValue());
				}
			}
		}
	}
}
