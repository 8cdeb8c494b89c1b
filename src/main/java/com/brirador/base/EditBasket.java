package com.brirador.base;

import java.util.HashMap;

/**
 * A change to a basket's header, keyed by short names: "a" customer, "b" account,
 * "c" strategy.
 */
public class EditBasket extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public static final String CUSTOMER = "a";
	public static final String ACCOUNT = "b";
	public static final String STRATEGY = "c";
}
