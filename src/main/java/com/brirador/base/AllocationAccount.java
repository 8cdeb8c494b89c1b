package com.brirador.base;

import java.io.Serializable;

/**
 * An account a basket's fills are allocated to, with the quantity it gets.
 */
public class AllocationAccount implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String account;
	private final double quantity;

	public AllocationAccount(String account, double quantity) {
		this.account = account;
		this.quantity = quantity;
	}

	public String getAccount() {
		return account;
	}

	public double getQuantity() {
		return quantity;
	}
}
