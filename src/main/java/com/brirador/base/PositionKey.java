/*
 * Holds a position's four names as one immutable value that is compared field by field, so it can
 * key hash maps and sets.
 */
package com.brirador.base;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names a position: customer, account, strategy and symbol.
 */
public class PositionKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String customer;
	private final String account;
	private final String strategy;
	private final String symbol;

	public PositionKey(String customer, String account, String strategy, String symbol) {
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

	/**
	 * Keys are equal when all four names match; a null name matches only another null, so partly
	 * filled keys still compare without throwing.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof PositionKey)) {
			return false;
		}
		PositionKey key = (PositionKey) other;
		return Objects.equals(customer, key.customer) && Objects.equals(account, key.account)
				&& Objects.equals(strategy, key.strategy) && Objects.equals(symbol, key.symbol);
	}

	/**
	 * Hashes the same four fields that equals compares, so equal keys land in the same hash
	 * bucket.
	 */
	public int hashCode() {
		return Objects.hash(customer, account, strategy, symbol);
	}

	public String toString() {
		return "[" + customer + "," + account + "," + strategy + "," + symbol + "]";
	}
}
