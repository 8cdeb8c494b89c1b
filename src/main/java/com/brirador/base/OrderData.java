package com.brirador.base;

/**
 * Facts about orders that do not depend on one order.
 */
public final class OrderData {

	/** The CompID of paper trading: orders to it go to no FIX destination. */
	public static final String PAPER = "PAPER";

	private OrderData() {
	}

	public static boolean isPaper(String compID) {
		return PAPER.equals(compID);
	}
}
