package com.aldavio.audittrail.data;

/**
 * The kind of event within an audit type.
 */
public enum AuditSubtype {
	USER_AUTH
}
