package com.aldavio.message;

/**
 * Receives the lines read from a socket that are operations, not FIX messages.
 */
public interface OperationMessageListener {

	void operationReceived(String operation);
}
