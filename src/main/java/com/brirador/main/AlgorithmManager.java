package com.brirador.main;

import com.brirador.neuron.client.AlgorithmException;
import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.exception.AlgorithmError;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts and stops the algorithms {@link PTSManager} loaded. An algorithm is a Runnable; started,
 * a new instance runs on its own thread, under the algorithm's name, until it returns or is
 * stopped (its thread interrupted). An algorithm runs once at a time. The setting
 * STARTUP_ALGORITHMS names, comma-separated, those started with the process.
 */
public final class AlgorithmManager {

	private static final String CLASSNAME = "AlgorithmManager";

	private static final Map<String, Class<?>> loaded = new ConcurrentHashMap<String, Class<?>>();

	private AlgorithmManager() {
	}

	static void algorithmLoaded(String name, Class<?> algorithmClass) {
		loaded.put(name, algorithmClass);
	}

	/** False when no algorithm of the name is loaded. */
	public static synchronized boolean startAlgorithm(final String name, int user, int workspace, Object arguments) throws Exception {
		Class<?> algorithmClass = loaded.get(name);
		if (algorithmClass == null) {
			Log.error(CLASSNAME, "startAlgorithm", "No algorithm " + name + " is loaded.");
			return false;
		}
		final Map<String, Thread> running = GlobalSingletonAlgorithmFactory.getGlobalAlgorithmCache();
		if (running.containsKey(name)) {
			throw new AlgorithmException(AlgorithmError.singleton_error);
		}
		final Runnable algorithm = (Runnable) algorithmClass.getDeclaredConstructor().newInstance();
		Thread thread = new Thread(name) {
			public void run() {
				try {
					algorithm.run();
				} catch (Throwable t) {
					Log.error(CLASSNAME, "run", "Algorithm " + name + " failed.", t);
				} finally {
					running.remove(name, this);
					Log.notice(CLASSNAME, "run", "Algorithm " + name + " ended.");
				}
			}
		};
		thread.setDaemon(true);
		running.put(name, thread);
		thread.start();
		Log.notice(CLASSNAME, "startAlgorithm", "Algorithm " + name + " started.");
		return true;
	}

	/** Interrupts the algorithm's thread and waits for it to end. */
	public static void stopAlgorithm(String name, int user, int workspace) throws Exception {
		Thread thread = GlobalSingletonAlgorithmFactory.getGlobalAlgorithmCache().get(name);
		if (thread != null) {
			thread.interrupt();
			thread.join(5000);
			if (thread.isAlive()) {
				Log.error(CLASSNAME, "stopAlgorithm", "Algorithm " + name + " did not stop.");
			} else {
				Log.notice(CLASSNAME, "stopAlgorithm", "Algorithm " + name + " stopped.");
			}
		}
	}

	/** The names of the running algorithms. */
	public static Vector<String> getTopLevelAlgorithms() {
		return new Vector<String>(GlobalSingletonAlgorithmFactory.getGlobalAlgorithmCache().keySet());
	}

	/** Starts the algorithms of the setting STARTUP_ALGORITHMS; a failure is logged. */
	public static void startStartupAlgorithms() {
		String setting = PropertyFile.getInstance().getProperty("STARTUP_ALGORITHMS");
		if (setting == null) {
			return;
		}
		for (String name : setting.split(",")) {
			if (name.trim().length() > 0) {
				try {
					startAlgorithm(name.trim(), 0, 0, null);
				} catch (Exception e) {
					Log.error(CLASSNAME, "startStartupAlgorithms", "Cannot start " + name.trim(), e);
				}
			}
		}
	}
}
