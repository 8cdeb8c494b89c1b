package com.brirador.main;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The algorithms running in this process, by name: each runs once at a time.
 */
public final class GlobalSingletonAlgorithmFactory {

	private static final Map<String, Thread> globalAlgorithmCache = new ConcurrentHashMap<String, Thread>();

	private GlobalSingletonAlgorithmFactory() {
	}

	/** The running algorithms, each by its name with the thread it runs on. */
	public static Map<String, Thread> getGlobalAlgorithmCache() {
		return globalAlgorithmCache;
	}
}
