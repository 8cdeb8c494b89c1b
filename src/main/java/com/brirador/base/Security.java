package com.brirador.base;

import java.io.Serializable;

/**
 * A tradable instrument as the security master knows it.
 */
public class Security implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String symbol;

	public Security(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}
}
