/*
 * Carries a rename's old and new path; ConfigManagerImpl sends one to each listener of either
 * description path.
 */
package com.aldavio.configuration.event;

import com.aldavio.configuration.ConfigPath;

/**
 * A configuration moved from one path to another.
 */
public class RenameConfigEvent extends ConfigEvent {
	private static final long serialVersionUID = 1L;

	private final ConfigPath oldPath;
	private final ConfigPath newPath;

	public RenameConfigEvent(ConfigPath oldPath, ConfigPath newPath) {
		this.oldPath = oldPath;
		this.newPath = newPath;
	}

	public ConfigPath getOldPath() {
		return oldPath;
	}

	public ConfigPath getNewPath() {
		return newPath;
	}

	/**
	 * Reads like "RenameConfigEvent[/Destination:A -> /Destination:B]" through ConfigPath's
	 * toString.
	 */
	public String toString() {
		return "RenameConfigEvent[" + oldPath + " -> " + newPath + "]";
	}
}
