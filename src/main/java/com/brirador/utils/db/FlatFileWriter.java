package com.brirador.utils.db;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

/**
 * The flat files the trade monitor replays into the trade database: FLATFILE_DIR/<yyyyMMdd><digits>.sql,
 * one statement a line, each transaction ended by COMMIT;. The file is opened on the first write
 * and kept until {@link #close()}; the next write then opens a new file, named after the last. One
 * for the process, so that the trade monitor finds its transactions in the order written.
 */
class FlatFileWriter {
	private static final String CLASSNAME = "FlatFileWriter";
	private static final FlatFileWriter singleton = new FlatFileWriter();

	private Writer out;
	private String lastName;

	static FlatFileWriter getInstance() {
		return singleton;
	}

	/** Writes a transaction: its statements, each on its line, then COMMIT;. */
	synchronized void write(Collection<String> statements) throws IOException {
		if (out == null) {
			open();
		}
		for (String statement : statements) {
			out.write(statement + ";\n");
		}
		out.write("COMMIT;\n");
		out.flush();
	}

	synchronized void close() throws IOException {
		if (out != null) {
			out.close();
			out = null;
		}
	}

	private void open() throws IOException {
		File dir = new File(PropertyFile.getInstance().getFlatFileDir());
		dir.mkdirs();
		String name = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		if (lastName != null && name.compareTo(lastName) <= 0) {
			name = String.valueOf(Long.parseLong(lastName) + 1);
		}
		lastName = name;
		File file = new File(dir, name + ".sql");
		// The trade monitor reads the file byte by byte as characters.
		out = new OutputStreamWriter(new FileOutputStream(file, true), "ISO-8859-1");
		Log.notice(CLASSNAME, "open", "Writing the trade store to flat file " + file.getAbsolutePath());
	}

	/** The statement with each ? replaced by the literal of its parameter, in order. */
	static String statement(String sql, Object... parameters) {
		StringBuilder statement = new StringBuilder();
		int next = 0;
		for (char ch : sql.toCharArray()) {
			if (ch == '?') {
				statement.append(literal(parameters[next++]));
			} else {
				statement.append(ch);
			}
		}
		return statement.toString();
	}

	/**
	 * A value as an SQL literal that H2 in Oracle mode and Oracle both read: NULL, a number, a
	 * timestamp, or a string in quotes, its quotes doubled and its line breaks written as CHR(),
	 * so that the statement stays on its line.
	 */
	static String literal(Object value) {
		if (value == null) {
			return "NULL";
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString()).toPlainString();
		}
		if (value instanceof Date) {
			return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) value) + "'";
		}
		return "'" + value.toString().replace("'", "''").replace("\r", "' || CHR(13) || '").replace("\n", "' || CHR(10) || '") + "'";
	}
}
