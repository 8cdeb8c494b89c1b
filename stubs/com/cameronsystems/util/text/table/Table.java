/*
 * Stand-in for the Cameron text-table utilities, which cannot be had here: one table of a
 * TableSet, a header row and data rows whose first column is the row's key.
 */
package com.cameronsystems.util.text.table;

import java.util.ArrayList;
import java.util.List;

public class Table {

    public static class Row {

        public final String[] data;

        Row(String[] data) {
            this.data = data;
        }
    }

    private final Row header;

    final List<Row> rows = new ArrayList<Row>();

    Table(String[] header) {
        this.header = new Row(header);
    }

    public Row getHeader() {
        return header;
    }

    public String[][] getData() {
        String[][] data = new String[rows.size()][];
        for (int i = 0; i < data.length; i++) {
            data[i] = rows.get(i).data;
        }
        return data;
    }
}
