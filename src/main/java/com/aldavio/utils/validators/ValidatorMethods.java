package com.aldavio.utils.validators;

import com.brirador.message.Message;

/**
 * What validators do to the messages they let through.
 */
public interface ValidatorMethods {
	/** Adds to the message the FIX tags its destination's broker algorithm needs. */
	public void decorateMessageForBrokerAlgos(Message message);
}
