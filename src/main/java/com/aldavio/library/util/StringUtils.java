/*
 * Tests whether a string holds no characters, treating null the same as empty.
 */
package com.aldavio.library.util;

public class StringUtils {
	public static boolean nullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
