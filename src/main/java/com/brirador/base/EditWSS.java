package com.brirador.base;

import java.io.Serializable;

/**
 * A new total quantity for one symbol of a wave; a symbol the wave does not have is added.
 */
public class EditWSS implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String symbol;
	private final double quantity;

	public EditWSS(String symbol, double quantity) {
		this.symbol = symbol;
		this.quantity = quantity;
	}

	public String getSymbol() {
		return symbol;
	}

	public double getQuantity() {
		return quantity;
	}
}
