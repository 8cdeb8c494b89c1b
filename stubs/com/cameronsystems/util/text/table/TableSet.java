/*
 * Stand-in for the Cameron text-table utilities, which cannot be had here: a list of tables with
 * its own text encoding, the same on both ends.
 *
 * Text: one line per row, ended by '\n'. A line is a kind ("H" starts a new table with this
 * header, "R" is a data row of the current table) followed by the fields, each after a tab.
 * In fields, backslash, tab, CR and LF are written as \\, \t, \r and \n, and other characters
 * outside printable ASCII as a backslash, 'u' and four hex digits, so the text is plain ASCII.
 * A null field is written empty.
 */
package com.cameronsystems.util.text.table;

import java.util.ArrayList;
import java.util.List;

public class TableSet {

    private final List<Table> tables = new ArrayList<Table>();

    /**
     * Starts a new table with the header; later rows go to it.
     */
    public void header(String[] header) {
        tables.add(new Table(header));
    }

    /**
     * Adds the row (key, values...) to the last table. With replace, a row with the same key is
     * replaced in place instead.
     */
    public void add(String key, boolean replace, String[] values) {
        if (tables.isEmpty()) {
            throw new IllegalStateException("No header yet.");
        }
        String[] data = new String[values.length + 1];
        data[0] = key;
        System.arraycopy(values, 0, data, 1, values.length);
        List<Table.Row> rows = tables.get(tables.size() - 1).rows;
        if (replace) {
            for (int i = 0; i < rows.size(); i++) {
                if (key.equals(rows.get(i).data[0])) {
                    rows.set(i, new Table.Row(data));
                    return;
                }
            }
        }
        rows.add(new Table.Row(data));
    }

    /**
     * The number of tables.
     */
    public int size() {
        return tables.size();
    }

    public Table get(int index) {
        return tables.get(index);
    }

    public String encode() {
        StringBuilder sb = new StringBuilder();
        for (Table table : tables) {
            line(sb, "H", table.getHeader().data);
            for (Table.Row row : table.rows) {
                line(sb, "R", row.data);
            }
        }
        return sb.toString();
    }

    private static void line(StringBuilder sb, String kind, String[] fields) {
        sb.append(kind);
        for (String field : fields) {
            sb.append('\t');
            if (field == null) {
                continue;
            }
            for (char c : field.toCharArray()) {
                if (c == '\\') {
                    sb.append("\\\\");
                }
                else if (c == '\t') {
                    sb.append("\\t");
                }
                else if (c == '\r') {
                    sb.append("\\r");
                }
                else if (c == '\n') {
                    sb.append("\\n");
                }
                else if (c < 0x20 || c > 0x7e) {
                    sb.append(String.format("\\u%04x", (int) c));
                }
                else {
                    sb.append(c);
                }
            }
        }
        sb.append('\n');
    }

    public static TableSet decode(String text) {
        TableSet set = new TableSet();
        for (String line : text.split("\n")) {
            if (line.length() == 0) {
                continue;
            }
            String[] parts = line.split("\t", -1);
            String[] fields = new String[parts.length - 1];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = unescape(parts[i + 1]);
            }
            if (parts[0].equals("H")) {
                set.header(fields);
            }
            else if (parts[0].equals("R") && fields.length > 0 && !set.tables.isEmpty()) {
                set.tables.get(set.tables.size() - 1).rows.add(new Table.Row(fields));
            }
            else {
                throw new IllegalArgumentException("Bad table line: " + line);
            }
        }
        return set;
    }

    private static String unescape(String field) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = i + 1 < field.length() ? field.charAt(++i) : ' ';
            if (e == '\\') {
                sb.append('\\');
            }
            else if (e == 't') {
                sb.append('\t');
            }
            else if (e == 'r') {
                sb.append('\r');
            }
            else if (e == 'n') {
                sb.append('\n');
            }
            else if (e == 'u' && i + 4 < field.length()) {
                sb.append((char) Integer.parseInt(field.substring(i + 1, i + 5), 16));
                i += 4;
            }
            else {
                throw new IllegalArgumentException("Bad escape in: " + field);
            }
        }
        return sb.toString();
    }
}
