package com.brirador.basketserver;

import com.aldavio.exception.AldavioRuntimeException;
import com.aldavio.exception.ClocksOutOfSyncError;

/**
 * The clocks of a client and of the basket server differ by more than a message may live.
 */
public class ClocksOutOfSyncException extends AldavioRuntimeException {

	private static final long serialVersionUID = 1L;

	public ClocksOutOfSyncException(ClocksOutOfSyncError error, Object... replacements) {
		super(error.message, replacements);
	}
}
