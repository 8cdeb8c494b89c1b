/*
 * Keyed by AllocID; adding an allocation whose ID is already present replaces the earlier one.
 */
package com.brirador.utils;

import com.brirador.base.Allocation;

/**
 * Allocations by AllocID.
 */
public class AllocationCollection extends FilterableMap<String, Allocation> {

	private static final long serialVersionUID = 1L;

	public synchronized void add(Allocation allocation) {
		put(allocation.getAllocID(), allocation);
	}
}
