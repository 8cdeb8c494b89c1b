package com.brirador.zclasses;

import java.io.Serializable;

/**
 * A block of unique values handed to a process: the numbers from low to high, each given once
 * after the process's prefix.
 */
public class UniqueValueIterator implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String prefix;
	private final int high;
	private int next;

	public UniqueValueIterator(String prefix, int low, int high) {
		this.prefix = prefix == null ? "" : prefix;
		this.next = low;
		this.high = high;
	}

	public synchronized boolean hasNext() {
		return next <= high;
	}

	/** The next value, not yet given. */
	public synchronized String peek() {
		return prefix + next;
	}

	public synchronized String next() {
		return prefix + next++;
	}
}
