package com.aldavio.criticalalert;

/**
 * The critical alert manager of this process.
 */
public class CriticalAlertManagerSource {
	private static final CriticalAlertManager MANAGER = new CriticalAlertManager();

	public static CriticalAlertManager getManager() {
		return MANAGER;
	}
}
