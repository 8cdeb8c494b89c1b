package com.brirador.config.validators;

import com.brirador.base.Basket;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.EditBasket;
import com.brirador.message.Message;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A no-op base class. Subclasses override only the hooks they need. The basket checks here never
 * throw, so every basket operation passes.
 */
public abstract class AbstractValidator implements Validator {
  private Map paramsMap = new HashMap();

  public void init(){
  }

  public void destroy() {
  }

  /**
   * Returns an empty ValidatorResult; subclasses fill in the valid
   * and invalid messages.
   *
   * @param Collection - msgs - collection of messages to be validated.
   * @return ValidatorResult - Object holding lists of valid and invalid messages
   */
  public ValidatorResult validate(Collection msgs, short msgType) {
    // Returns a new empty result, so no message is marked valid or invalid.
    ValidatorResult vr = new ValidatorResult();
    return vr;
  }

  /**
   * Returns ValidatorResult object for a single Message
   *
   * @param msg Message
   * @return ValidatorResult
   */
  public ValidatorResult validate(Message msg) {
    ValidatorResult vr = new ValidatorResult();
    return vr;
  }

  public void validate(Basket basket) throws Exception {}
  
  public void validate(Basket basket, BasketSymbolStatus[] symbolStatusArray) throws Exception {}

  public void validate(Basket basket, EditBSS[] editBss) throws Exception {}

  public void validate(Basket basket, EditBasket editBasket) throws Exception {}

  public void validateBasketDeletion(Basket basket) throws Exception {}

  public void validateBSSDeletion(Basket basket, BasketSymbolStatus[] bss)
    throws Exception {}

  /**
   * Ignores its argument. getParams always returns the same map, which is never filled here.
   */
  public void setParams(java.util.Map paramsMap) throws Throwable {
  }

  public java.util.Map getParams() throws Throwable {
    return paramsMap;
  }
}
