package com.brirador.base;

import java.util.Map;

/**
 * A change to the opening values of the position its key names; values left unset stay as they
 * are.
 */
public class EditPosition extends PositionKey {

	private static final long serialVersionUID = 1L;

	private Double openingPos;
	private Double openingPosPrx;
	private Map<String, String> udf;

	public EditPosition(String customer, String account, String strategy, String symbol) {
		super(customer, account, strategy, symbol);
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
