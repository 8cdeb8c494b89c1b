package com.aldavio.library.util;

/**
 * A service with its name; subclasses write start and stop. The description and startup type
 * the subclasses give describe them to the reader only: the registry starts every service it
 * holds.
 */
public abstract class AbstractService implements Service {
	private final String name;

	protected AbstractService(String name, String description, String startupType) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
