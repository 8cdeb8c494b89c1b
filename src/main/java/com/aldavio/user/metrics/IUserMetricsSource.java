package com.aldavio.user.metrics;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The user metrics table of the process and the changes made to it by whole rows.
 */
public interface IUserMetricsSource {
	public UserMetrics getUserMetrics();

	public void addColumns(List<UserMetricsColumn> columns);

	/**
	 * Sets, for each user, the values of the row at the same index; a null row changes nothing.
	 */
	public void update(String[] userIDs, Map<String, Serializable>[] rows);
}
