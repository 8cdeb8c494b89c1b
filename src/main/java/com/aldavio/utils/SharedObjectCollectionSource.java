/*
 * Gives every caller the same concurrent map of shared objects by name; as a ConcurrentHashMap, it
 * rejects null keys and null values.
 */
package com.aldavio.utils;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The objects the processes share, by name.
 */
public class SharedObjectCollectionSource {
	private static final Map<String, Serializable> COLLECTION = new ConcurrentHashMap<String, Serializable>();

	public static Map<String, Serializable> getSharedObjectCollection() {
		return COLLECTION;
	}
}
