/*
 * Holds a table as a mutable list of rows, each a map from column name to value; callers fill it
 * through getRows, since the list itself is returned.
 */
package com.aldavio.configuration.ui.editor.mapping.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A table of values: rows of named columns.
 */
public class GridData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Row> rows = new ArrayList<Row>();

	public List<Row> getRows() {
		return rows;
	}

	public static class Row implements Serializable {
		private static final long serialVersionUID = 1L;

		private final Map<String, Object> columnValues;

		public Row(Map<String, Object> columnValues) {
			this.columnValues = columnValues;
		}

		/**
		 * Null for a column the row lacks, as with any missing map key.
		 */
		public Object getColumnValue(String column) {
			return columnValues.get(column);
		}

		public String toString() {
			return "Row" + columnValues;
		}
	}
}
