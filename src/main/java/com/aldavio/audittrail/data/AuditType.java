package com.aldavio.audittrail.data;

/**
 * What an audit trail entry is about.
 */
public enum AuditType {
	USER
}
