package com.brirador.sahara.server.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level and message, followed by the stack trace of a thrown
 * exception.
 */
public class BasicFormatter extends Formatter {
	public String format(LogRecord record) {
		StringBuilder line = new StringBuilder();
		line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
		line.append(' ').append(record.getLevel().getName()).append(' ').append(formatMessage(record));
		line.append(System.getProperty("line.separator"));
		if (record.getThrown() != null) {
			StringWriter trace = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(trace));
			line.append(trace);
		}
		return line.toString();
	}
}
