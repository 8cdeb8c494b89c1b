package com.aldavio.killswitch.data;

/**
 * The values of the kill switch status.
 */
public enum StatusKey {
	/** When the status last changed (a Date). */
	TIME_STAMP,
	/** Who changed it last (a user ID). */
	USER,
	/** Whether new orders and replaces may go out (a Boolean). */
	OUTBOUND_ACTIVITY
}
