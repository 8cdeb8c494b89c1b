/*
 * An exception whose message comes from an AllocationError's message formatted with the given
 * arguments. Errors can be added afterwards with addErrors, and getMessage adds them to the end of
 * that message.
 */
package com.brirador.base;

import com.aldavio.exception.AllocationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A failed change of a basket's allocation accounts, with the errors the allocation controller
 * gave.
 */
public class AllocationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final List<Object> errors = new ArrayList<Object>();

	public AllocationException(AllocationError error) {
		this(error, new Object[0]);
	}

	public AllocationException(AllocationError error, Object[] arguments) {
		super(error.message.format(arguments));
	}

	/**
	 * An array or List adds each of its elements, any other non-null object adds itself, and null
	 * adds nothing; for example, new Object[]{"a", "b"} adds two errors.
	 */
	public void addErrors(Object moreErrors) {
		if (moreErrors instanceof Object[]) {
			errors.addAll(Arrays.asList((Object[]) moreErrors));
		} else if (moreErrors instanceof List) {
			errors.addAll((List<?>) moreErrors);
		} else if (moreErrors != null) {
			errors.add(moreErrors);
		}
	}

	public String getMessage() {
		// With errors "a" and "b" the result is the base message followed by " [a, b]".
		return errors.isEmpty() ? super.getMessage() : super.getMessage() + " " + errors;
	}
}
