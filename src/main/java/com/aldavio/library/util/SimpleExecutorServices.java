package com.aldavio.library.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.SwingUtilities;

/**
 * Runs work away from the Swing event thread.
 */
public class SimpleExecutorServices {
	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "SimpleExecutorServices");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Runs the task on a pool thread. With wait, the caller waits for it to end, unless the caller
	 * is not the event thread, in which case the task runs on the caller's thread.
	 */
	public static void runInNonEDT(Runnable task, boolean wait) {
		if (!wait) {
			executor.execute(task);
		} else if (!SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			try {
				executor.submit(task).get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				throw new RuntimeException(e.getCause());
			}
		}
	}
}
