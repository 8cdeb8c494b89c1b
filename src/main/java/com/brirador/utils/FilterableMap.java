package com.brirador.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that gives the part of itself a filter accepts.
 */
public class FilterableMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	/** A new map of the entries whose values the filter accepts. */
	public synchronized FilterableMap<K, V> filter(MapFilter filter) {
		FilterableMap<K, V> result = new FilterableMap<K, V>();
		for (Map.Entry<K, V> entry : entrySet()) {
			if (filter.accept(entry.getValue())) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}
}
