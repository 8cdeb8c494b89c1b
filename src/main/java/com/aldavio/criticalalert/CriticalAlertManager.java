package com.aldavio.criticalalert;

import com.brirador.utils.Log;

import java.util.List;

/**
 * Raises critical alerts: each goes to the log at alert level with its users.
 */
public class CriticalAlertManager {
	private static final String CLASSNAME = CriticalAlertManager.class.getName();

	public void alert(List<CriticalAlertInfo> alerts) {
		for (CriticalAlertInfo alert : alerts) {
			Log.alert(CLASSNAME, "alert", alert.toString());
		}
	}
}
