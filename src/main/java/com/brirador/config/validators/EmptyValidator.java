package com.brirador.config.validators;

import com.brirador.message.Message;

import java.util.Collection;

/**
 * Every call on every instance returns one shared static result. Callers must not add to it, or
 * other callers would see the change.
 */
public class EmptyValidator extends AbstractValidator {

  private static ValidatorResult vr = new ValidatorResult();
  public EmptyValidator() {
  }

  public void init(){
  }

  public void destroy() {
  }

  /**
   * Returns the shared, empty ValidatorResult.
   *
   * @param Collection - msgs - collection of messages to be validated.
   * @return ValidatorResult - Object holding lists of valid and invalid messages
   */
  public ValidatorResult validate(Collection msgs, short msgType) {
    return vr;
  }

  /**
   * Returns ValidatorResult object for a single Message
   *
   * @param msg Message
   * @return ValidatorResult
   */
  public ValidatorResult validate(Message msg) {
    return vr;
  }

  public void setParams(java.util.Map paramsMap) throws Throwable {
  }

  public java.util.Map getParams() throws Throwable {
    // Always throws, unlike the base class, which returns a map.
    throw new Throwable("No editable parameters");
  }
}
