/*
 * Lets code outside the package make positions, since the PositionImpl constructor is
 * package-private; the four names become the position's key.
 */
package com.brirador.base;

/**
 * Makes positions.
 */
public final class PositionImplFactory {

	private PositionImplFactory() {
	}

	public static PositionImpl createPosition(String customer, String account, String strategy, String symbol,
			double openingPos, double openingPosPrx) {
		return new PositionImpl(new PositionKey(customer, account, strategy, symbol), openingPos, openingPosPrx);
	}
}
