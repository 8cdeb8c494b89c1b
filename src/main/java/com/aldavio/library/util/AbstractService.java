package com.aldavio.library.util;

/**
 * A service with its name, description and startup type; subclasses write start and stop.
 */
public abstract class AbstractService implements Service {
	private final String name;
	private final String description;
	private final String startupType;

	protected AbstractService(String name, String description, String startupType) {
		this.name = name;
		this.description = description;
		this.startupType = startupType;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getStartupType() {
		return startupType;
	}

	public String toString() {
		return name;
	}
}
