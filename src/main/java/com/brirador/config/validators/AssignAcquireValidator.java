package com.brirador.config.validators;

import com.brirador.base.Basket;
import com.brirador.base.EditBSS;
import com.brirador.message.Message;

import java.util.Collection;

/**
 * Checks the assignment of basket symbols to user groups: an edit that sets a symbol's user
 * group ("k") must name one, or the symbol would belong to nobody. Messages all pass.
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

	public void validate(Basket basket, EditBSS[] editBss) throws Exception {
		for (EditBSS edit : editBss) {
			if (edit.containsKey(EditBSS.USER_GROUP)) {
				Object group = edit.get(EditBSS.USER_GROUP);
				if (group == null || group.toString().trim().isEmpty()) {
					throw new Exception("Symbol " + edit.get(EditBSS.SYMBOL) + " of basket " + basket.getID()
							+ " cannot be assigned to an empty user group");
				}
			}
		}
	}
}
