package com.brirador.base;

import java.math.BigDecimal;

/**
 * Compares quantities and prices that are doubles. Two values closer than {@link #EPSILON} are
 * equal, so sums of fills compare as the shares they stand for.
 */
public final class Quant {

	public static final double EPSILON = 0.000001;

	private Quant() {
	}

	public static boolean equals(double a, double b) {
		return Math.abs(a - b) < EPSILON;
	}

	public static boolean less(double a, double b) {
		return a < b && !equals(a, b);
	}

	public static boolean lessEquals(double a, double b) {
		return a < b || equals(a, b);
	}

	public static boolean greater(double a, double b) {
		return a > b && !equals(a, b);
	}

	/**
	 * The quantity as shown to users: a whole number without decimals, else the decimals it has
	 * (100 shows as 100, 100.5 as 100.5).
	 */
	public static String getDisplayQuantity(double quantity) {
		if (equals(quantity, Math.rint(quantity))) {
			return Long.toString(Math.round(quantity));
		}
		return BigDecimal.valueOf(quantity).stripTrailingZeros().toPlainString();
	}
}
