package com.brirador.utils;

/**
 * Helpers on FIX field values.
 */
public class Fields {

	/** FIX sides 5 (sell short) and 6 (sell short exempt). */
	public static boolean isSellShort(String side) {
		return "5".equals(side) || "6".equals(side);
	}
}
