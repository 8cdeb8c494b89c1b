/*
 * Null-safe string checks; isNullOrWhitespace also counts all-blank text such as "  " as empty.
 */
package com.brirador.utils;

public class StringUtils {
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrWhitespace(String s) {
		return s == null || s.trim().length() == 0;
	}
}
