/*
 * Unchecked exception for basket server connection failures. It is built from a
 * BasketServerConnectionError, whose message text is passed to AldavioRuntimeException along with
 * an optional cause and any replacement values.
 */
package com.brirador.basketserver;

import com.aldavio.exception.BasketServerConnectionError;
import com.aldavio.exception.AldavioRuntimeException;

public class BasketServerConnectionException extends AldavioRuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
     * Custom Exception for Basket Server Connection Class
     */
    public BasketServerConnectionException(BasketServerConnectionError error, Throwable th, Object... replacements)
    {
        super(error.message, th, replacements);
    }
       
    public BasketServerConnectionException(BasketServerConnectionError error, Object... replacements)
    {
    	super(error.message, replacements);
    }
}
