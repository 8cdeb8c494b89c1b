package com.aldavio.shutdown.util;

/**
 * Names of the shutdown settings in the property file (each constant's name is its key).
 */
public class ShutDownConstants {
	public enum ShutDownConstant {
		/** Seconds between checks that the flat file has been replayed (default 5). */
		POLLING_INTERVAL,
		/** Seconds to wait for the flat file to be replayed (default 300). */
		FLAT_FILE_MONITOR_TIME_OUT,
		/** Comma list of the hosts (IP or name) allowed to shut down over RMI; unset or blank for any. */
		SHUTDOWN_ALLOWED_CLIENTS
	}
}
