package com.brirador.utils;

/**
 * Chooses the values a {@link FilterableMap#filter(MapFilter)} keeps.
 */
public interface MapFilter {

	boolean accept(Object value);
}
