package com.brirador.config.validators;

import com.brirador.message.Message;

import java.util.Collection;

/**
 * The core validator of assigning basket symbols to users and acquiring them: every message
 * passes, and the basket checks are AbstractValidator's, which let every change through.
 */
public class AssignAcquireValidator extends AbstractValidator {

	public ValidatorResult validate(Collection msgs, short msgType) {
		ValidatorResult result = new ValidatorResult();
		result.getValid().addAll(msgs);
		return result;
	}

	public ValidatorResult validate(Message msg) {
		ValidatorResult result = new ValidatorResult();
		result.addValid(msg);
		return result;
	}
}
