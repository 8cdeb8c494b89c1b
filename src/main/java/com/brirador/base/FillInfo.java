package com.brirador.base;

import java.io.Serializable;

/**
 * One fill of a ticket, kept by its ExecID so that a later cancel or correction of the fill can
 * be applied.
 */
public class FillInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private double quantity;
	private double price;

	public FillInfo(double quantity, double price) {
		this.quantity = quantity;
		this.price = price;
	}

	public double getQuantity() {
		return quantity;
	}

	public double getPrice() {
		return price;
	}

	void correct(double quantity, double price) {
		this.quantity = quantity;
		this.price = price;
	}
}
