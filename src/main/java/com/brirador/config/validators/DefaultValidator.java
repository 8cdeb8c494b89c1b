/*
 * Accepts every message as valid, whatever its type, with no checks and no decoration.
 */
package com.brirador.config.validators;

import com.brirador.message.Message;
import com.brirador.utils.Log;
import com.aldavio.utils.validators.DefaultValidatorMethods;
import com.aldavio.utils.validators.ValidatorMethods;

import java.util.Collection;

public class DefaultValidator extends AbstractValidator {
    protected ValidatorMethods validatorMethods = DefaultValidatorMethods.getInstance();

    public void init() {
        Log.notice("DefaultValidator", "init", "Version-1.5_11-14-2012");
    }

    public ValidatorResult validate(Collection msgs, short msgType) {
        ValidatorResult result = new ValidatorResult();
        // msgType is ignored, and the whole collection is copied into the valid list.
        result.getValid().addAll(msgs);
        return result;
    }

    public ValidatorResult validate(Message msg) {
        ValidatorResult result = new ValidatorResult();
        result.addValid(msg);
        return result;
    }

    protected void decorateMessageForBrokerAlgos(Message message) {
    }
}
