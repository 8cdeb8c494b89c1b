package com.aldavio.user.metrics;

import java.io.Serializable;

/**
 * A column of the user metrics table: its name, the group it is shown under and the type of its
 * values.
 */
public class UserMetricsColumn implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String group;
	private final Class<?> type;

	public UserMetricsColumn(String name, String group, Class<?> type) {
		this.name = name;
		this.group = group;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getGroup() {
		return group;
	}

	public Class<?> getType() {
		return type;
	}
}
