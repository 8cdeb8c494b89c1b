package com.brirador.config.validators;

import com.brirador.base.Basket;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.EditBasket;
import com.brirador.message.Message;

import java.util.Collection;
import java.util.Map;

/**
 * Checks the messages the basket server sends out and the basket changes users make. The
 * message checks return what passed, what was refused and what the validator changed or added;
 * the basket checks throw to refuse.
 *
 * The two deletion checks have empty defaults: the server skips them for a validator that does
 * not declare them itself.
 */
public interface Validator {

	public void init();

	public void destroy();

	/** Checks messages of one internal type: 1 new order, 3 cancel, 7 replace. */
	public ValidatorResult validate(Collection msgs, short msgType);

	public ValidatorResult validate(Message msg);

	public void validate(Basket basket) throws Exception;

	public void validate(Basket basket, BasketSymbolStatus[] symbolStatusArray) throws Exception;

	public void validate(Basket basket, EditBSS[] editBss) throws Exception;

	public void validate(Basket basket, EditBasket editBasket) throws Exception;

	public default void validateBasketDeletion(Basket basket) throws Exception {
	}

	public default void validateBSSDeletion(Basket basket, BasketSymbolStatus[] bss) throws Exception {
	}

	public void setParams(Map paramsMap) throws Throwable;

	public Map getParams() throws Throwable;
}
