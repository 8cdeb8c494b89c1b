package com.brirador.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The client's shared cache; init() starts it empty.
 */
public class Cache {
	private static Map<String, Object> entries;

	public static synchronized void init() {
		entries = new HashMap<String, Object>();
	}
}
