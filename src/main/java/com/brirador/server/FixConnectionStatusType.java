package com.brirador.server;

/**
 * The state of the FIX engine connection or of one FIX session.
 */
public enum FixConnectionStatusType {
	UP, DOWN, UNKNOWN
}
