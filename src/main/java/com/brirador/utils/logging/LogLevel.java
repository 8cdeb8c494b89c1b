package com.brirador.utils.logging;

import java.util.logging.Level;

/**
 * The eight log levels, numbered 1 (DEBUG) to 8 (EMERGENCY). A message is written when its level
 * is at or above the current level of Log.
 */
public class LogLevel extends Level {
	private static final long serialVersionUID = 1L;

	public static final LogLevel DEBUG = new LogLevel("DEBUG", 1);
	public static final LogLevel INFO = new LogLevel("INFO", 2);
	public static final LogLevel NOTICE = new LogLevel("NOTICE", 3);
	public static final LogLevel WARNING = new LogLevel("WARNING", 4);
	public static final LogLevel ERROR = new LogLevel("ERROR", 5);
	public static final LogLevel CRITICAL = new LogLevel("CRITICAL", 6);
	public static final LogLevel ALERT = new LogLevel("ALERT", 7);
	public static final LogLevel EMERGENCY = new LogLevel("EMERGENCY", 8);

	private static final LogLevel[] LEVELS = {DEBUG, INFO, NOTICE, WARNING, ERROR, CRITICAL, ALERT, EMERGENCY};

	protected LogLevel(String name, int value) {
		super(name, value);
	}

	/**
	 * Returns the level numbered 1 to 8; any other number throws IllegalArgumentException.
	 */
	public static LogLevel valueOf(int value) {
		if (value < 1 || value > LEVELS.length) {
			throw new IllegalArgumentException("Log level must be 1 to " + LEVELS.length + ": " + value);
		}
		return LEVELS[value - 1];
	}
}
