package com.aldavio.columnsfilters;

/**
 * The column and filter manager of this process.
 */
public class ColumnFilterManagerSource {
	private static final ColumnFilterManager MANAGER = new ColumnFilterManager();

	public static ColumnFilterManager getColumnFilterManager() {
		return MANAGER;
	}
}
