package com.aldavio.exception;

/**
 * Error codes 6000 and up; each constant's message holds its code and text.
 */
public enum ClocksOutOfSyncError {
	clocks_out_of_sync_error(6001, "The clocks of this client and the basket server are out of sync");

	public final ErrorMessage message;

	private ClocksOutOfSyncError(int code, String text) {
		message = new ErrorMessage(code, text);
	}
}
