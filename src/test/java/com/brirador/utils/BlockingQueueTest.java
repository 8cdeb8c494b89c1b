package com.brirador.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlockingQueueTest {
	@Test
	public void topWaitsForAnItemAndKeepsItUntilDequeued() throws Exception {
		final BlockingQueue queue = new BlockingQueue();
		final Object[] head = new Object[1];
		Thread reader = new Thread() {
			public void run() {
				head[0] = queue.top();
			}
		};
		reader.start();
		reader.join(300);
		assertTrue(reader.isAlive());

		queue.enqueue("first");
		queue.enqueue("second");
		reader.join(5000);
		assertEquals("first", head[0]);
		assertEquals("first", queue.top());
		queue.dequeue();
		assertEquals("second", queue.top());
		assertEquals(1, queue.size());
	}
}
