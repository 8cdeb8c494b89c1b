package com.aldavio.utils.validators;

import com.brirador.message.Message;

/**
 * The validator methods of a server whose destinations name no broker algorithm: a message goes
 * out with the tags it was given.
 */
public class DefaultValidatorMethods implements ValidatorMethods {
	private static final DefaultValidatorMethods singleton = new DefaultValidatorMethods();

	public static ValidatorMethods getInstance() {
		return singleton;
	}

	public void decorateMessageForBrokerAlgos(Message message) {
	}
}
