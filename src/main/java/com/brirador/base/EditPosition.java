package com.brirador.base;

import java.io.Serializable;
import java.util.Map;

/**
 * A change to the opening values of one position; values left unset stay as they are.
 */
public class EditPosition implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String customer;
	private final String account;
	private final String strategy;
	private final String symbol;
	private Double openingPos;
	private Double openingPosPrx;
	private Map<String, String> udf;

	public EditPosition(String customer, String account, String strategy, String symbol) {
		this.customer = customer;
		this.account = account;
		this.strategy = strategy;
		this.symbol = symbol;
	}

	public String getCustomer() {
		return customer;
	}

	public String getAccount() {
		return account;
	}

	public String getStrategy() {
		return strategy;
	}

	public String getSymbol() {
		return symbol;
	}

	public Double getOpeningPos() {
		return openingPos;
	}

	public void setOpeningPos(double openingPos) {
		this.openingPos = openingPos;
	}

	public Double getOpeningPosPrx() {
		return openingPosPrx;
	}

	public void setOpeningPosPrx(double openingPosPrx) {
		this.openingPosPrx = openingPosPrx;
	}

	public Map<String, String> getUDF() {
		return udf;
	}

	public void setUDF(Map<String, String> udf) {
		this.udf = udf;
	}
}
