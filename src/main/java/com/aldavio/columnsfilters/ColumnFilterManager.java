package com.aldavio.columnsfilters;

import com.brirador.utils.Log;

/**
 * The columns and filters of the process, loaded once at start-up.
 */
public class ColumnFilterManager {
	private boolean loaded;

	ColumnFilterManager() {
	}

	public synchronized void loadColumnAndFiltersOnStartup() {
		if (!loaded) {
			loaded = true;
			Log.notice(ColumnFilterManager.class.getName(), "loadColumnAndFiltersOnStartup", "Columns and filters loaded.");
		}
	}
}
