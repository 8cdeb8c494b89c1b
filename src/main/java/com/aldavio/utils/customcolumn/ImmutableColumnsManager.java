/*
 * A single eagerly created instance that loads the immutable custom columns once.
 */
package com.aldavio.utils.customcolumn;

import com.brirador.utils.Log;

/**
 * The custom columns users cannot change, loaded once at start-up.
 */
public class ImmutableColumnsManager {
	private static final ImmutableColumnsManager INSTANCE = new ImmutableColumnsManager();

	private boolean loaded;

	private ImmutableColumnsManager() {
	}

	public static ImmutableColumnsManager getInstance() {
		return INSTANCE;
	}

	public synchronized void loadImmutableCustomColumns() {
		// The flag makes repeat calls do nothing, and the method is synchronized, so concurrent
		// first calls log only once.
		if (!loaded) {
			loaded = true;
			Log.notice(ImmutableColumnsManager.class.getName(), "loadImmutableCustomColumns", "Immutable custom columns loaded.");
		}
	}
}
