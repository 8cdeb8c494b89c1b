package com.brirador.utils;

import java.util.LinkedList;

/**
 * A first-in first-out queue whose head is read with top(), which waits while the queue is empty,
 * and removed with dequeue() once it has been handled.
 */
public class BlockingQueue {
	private final LinkedList<Object> items = new LinkedList<Object>();

	public synchronized void enqueue(Object item) {
		items.addLast(item);
		notifyAll();
	}

	/**
	 * Returns the head without removing it, waiting until there is one.
	 * Returns null, with the thread's interrupt flag set, if the wait is interrupted.
	 */
	public synchronized Object top() {
		while (items.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return items.getFirst();
	}

	/**
	 * Removes the head; does nothing when the queue is empty.
	 */
	public synchronized void dequeue() {
		if (!items.isEmpty()) {
			items.removeFirst();
		}
	}

	public synchronized int size() {
		return items.size();
	}
}
