package com.brirador.basketserver;

import com.brirador.utils.Log;

/**
 * Logs that the collections were loaded.
 */
public class DefaultCollectionsLoadListener implements ICollectionsLoadListener {

	public void collectionsLoaded() {
		Log.notice("DefaultCollectionsLoadListener", "collectionsLoaded", "Collections loaded.");
	}
}
