package com.brirador.base;

import java.io.Serializable;
import java.util.Map;

/**
 * What a customer's account holds of a symbol under one strategy: the opening position and
 * price, and the position now, which adds the fills of the baskets trading it.
 */
public interface Position extends Serializable {

	String getCustomer();

	String getAccount();

	String getStrategy();

	String getSymbol();

	double getOpeningPos();

	double getOpeningPosPrx();

	/** The opening position plus what was bought less what was sold since. */
	double getPosition();

	Map<String, String> getAllUDFs();
}
