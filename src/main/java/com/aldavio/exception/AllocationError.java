package com.aldavio.exception;

/**
 * Error codes 2000 and up; each constant's message holds its code and text.
 */
public enum AllocationError {
	add_allocation_account_error(2001, "Unable to add the allocation accounts"),
	update_allocation_account_error(2002, "Unable to update the allocation accounts"),
	delete_allocation_account_error(2003, "Unable to delete the allocation accounts");

	public final ErrorMessage message;

	private AllocationError(int code, String text) {
		message = new ErrorMessage(code, text);
	}
}
