package com.brirador.basketserver;

import com.aldavio.exception.AldavioRuntimeException;
import com.aldavio.exception.ClientAlreadyConnectedError;

/**
 * A client connected under a sub ID that is connected already.
 */
public class ClientAlreadyConnectedException extends AldavioRuntimeException {

	private static final long serialVersionUID = 1L;

	public ClientAlreadyConnectedException(ClientAlreadyConnectedError error, String subid, Object... replacements) {
		super(error.message, replacements);
	}
}
