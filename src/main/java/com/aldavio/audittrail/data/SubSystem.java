package com.aldavio.audittrail.data;

/**
 * The part of the system an audited event came from.
 */
public enum SubSystem {
	CLIENT
}
