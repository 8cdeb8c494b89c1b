package com.aldavio.audittrail;

import com.brirador.utils.Log;
import com.aldavio.audittrail.data.AuditSubtype;
import com.aldavio.audittrail.data.AuditType;
import com.aldavio.audittrail.data.SubSystem;

/**
 * Writes audit trail entries to the log: who, what, from where, and the message (a
 * String.format pattern with its parameters), with the old and new values where given.
 */
public class AuditTrailLogger {
	public static void log(String userId, AuditType type, AuditSubtype subtype, SubSystem subSystem, Object oldValue, Object newValue,
			String message, Object[] parameters) {
		StringBuilder entry = new StringBuilder();
		entry.append(type).append('/').append(subtype).append(" from ").append(subSystem).append(", user ").append(userId).append(": ");
		entry.append(parameters == null ? message : String.format(message, parameters));
		if (oldValue != null || newValue != null) {
			entry.append(" (").append(oldValue).append(" -> ").append(newValue).append(')');
		}
		Log.notice("AuditTrail", "log", entry.toString());
	}
}
