/*
 * Carries a request to make a basket: six header strings, set once in the constructor, and a list
 * of symbols that starts empty. Callers fill that list through getSymbols, since no setter or
 * constructor argument takes symbols.
 */
package com.brirador.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a client gives to have a basket made: the header and the symbols.
 */
public class BasketData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String side;
	private final String customerName;
	private final String accountNO;
	private final String strategy;
	private final String basketType;
	/**
	 * getSymbols returns this list itself, not a copy, so symbols added through it become part of
	 * this object and are serialized with it.
	 */
	private final List<BasketSymbolStatus> symbols = new ArrayList<BasketSymbolStatus>();

	public BasketData(String id, String side, String customerName, String accountNO, String strategy, String basketType) {
		this.id = id;
		this.side = side;
		this.customerName = customerName;
		this.accountNO = accountNO;
		this.strategy = strategy;
		this.basketType = basketType;
	}

	public String getID() {
		return id;
	}

	public String getSide() {
		return side;
	}

	public String getCustomerName() {
		return customerName;
	}

	public String getAccountNO() {
		return accountNO;
	}

	public String getStrategy() {
		return strategy;
	}

	public String getBasketType() {
		return basketType;
	}

	public List<BasketSymbolStatus> getSymbols() {
		return symbols;
	}
}
