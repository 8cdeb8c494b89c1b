package com.brirador.utils;

import com.brirador.main.AlgorithmManager;

/**
 * Where the algorithms' part of the log ends: at shutdown it records the algorithms that are
 * still running.
 */
public final class AlgorithmLogger {

	private static final AlgorithmLogger singleton = new AlgorithmLogger();

	private AlgorithmLogger() {
	}

	public static AlgorithmLogger getInstance() {
		return singleton;
	}

	public void shutdown() {
		Log.notice("AlgorithmLogger", "shutdown", "Algorithms running at shutdown: " + AlgorithmManager.getTopLevelAlgorithms());
	}
}
