package com.brirador.sahara.communicator;

import com.brirador.message.Message;

/**
 * Where a FIX driver hands what it receives, and the messages it could not send.
 */
public interface IMessageProcessor {

	/** A raw FIX message received from the engine (SOH-delimited). */
	void handleIncomingMessageObject(String message);

	/** The message could not be sent; it is rejected back to its sender. */
	void rejectMessage(Message message);
}
