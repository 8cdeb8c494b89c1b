package com.brirador.base;

import com.aldavio.exception.BasketError;

/**
 * A basket operation that breaks a basket rule; the error names the rule and the arguments
 * fill in its text.
 */
public class BasketException extends Exception {

	private static final long serialVersionUID = 1L;

	public BasketException(BasketError error, Object[] arguments) {
		super(error.message.format(arguments));
	}
}
