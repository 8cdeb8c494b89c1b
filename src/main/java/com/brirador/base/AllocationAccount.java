package com.brirador.base;

import java.io.Serializable;

/**
 * An account a basket's fills are allocated to.
 */
public class AllocationAccount implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String account;

	public AllocationAccount(String account) {
		this.account = account;
	}

	public String getAccount() {
		return account;
	}
}
