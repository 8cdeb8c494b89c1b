package com.brirador.utils;

import com.brirador.utils.logging.LogLevel;
import com.brirador.utils.properties.PropertyFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * The process log. Each message has a level from 1 (DEBUG) to 8 (EMERGENCY) and is written only
 * when its level is at or above the current level. Messages go to the file
 * &lt;log dir&gt;/&lt;yyyyMMdd&gt;.log and, when STDOUT is ON, to standard output. Until init (and after
 * shutdown) they go to standard output only.
 *
 * A text given with arguments is a java.text.MessageFormat pattern ("VERSION={0}").
 */
public class Log {
	private static volatile LogLevel level = LogLevel.NOTICE;
	private static boolean toStdout = true;
	private static PrintWriter logFile;
	private static boolean statusGatherer;

	/**
	 * Opens the log file in logDir. The level is read from LOG_LEVEL (1 to 8, default 3) and
	 * STDOUT (ON or OFF, default ON) of the property file.
	 */
	public static void init(String logDir) {
		PropertyFile properties = PropertyFile.getInstance();
		open(logDir, properties.getInteger("LOG_LEVEL", 3), "ON".equalsIgnoreCase(properties.getProperty("STDOUT", "ON")));
	}

	/**
	 * Opens the log file in &lt;rootDir&gt;/data/logs with the given level and stdout setting, without
	 * reading the property file.
	 */
	public static void proplessInit(String rootDir, int logLevel, boolean logToStdout) {
		open(rootDir + File.separator + "data" + File.separator + "logs", logLevel, logToStdout);
	}

	private static synchronized void open(String logDir, int logLevel, boolean logToStdout) {
		level = LogLevel.valueOf(logLevel);
		toStdout = logToStdout;
		closeFile();
		Directory.mkdir(logDir);
		File file = new File(logDir, new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
		try {
			logFile = new PrintWriter(new FileWriter(file, true));
		} catch (IOException e) {
			System.err.println("Unable to open log file " + file + ": " + e + "; logging to standard output.");
			toStdout = true;
		}
	}

	/**
	 * Closes the log file; later messages go to standard output.
	 */
	public static synchronized void shutdown() {
		closeFile();
	}

	private static void closeFile() {
		if (logFile != null) {
			logFile.close();
			logFile = null;
		}
	}

	public static LogLevel getLogLevel() {
		return level;
	}

	/**
	 * Sets the current level, 1 (DEBUG) to 8 (EMERGENCY); another number throws
	 * IllegalArgumentException.
	 */
	public static void setLogLevel(int logLevel) {
		level = LogLevel.valueOf(logLevel);
	}

	/**
	 * Marks this process as one whose log is gathered for status reports.
	 */
	public static void setStatusGatherer(boolean gatherer) {
		statusGatherer = gatherer;
	}

	/**
	 * True only below DEBUG, for entry and exit tracing; levels start at 1, so this stays off.
	 */
	public static boolean isLogDebugNot() {
		return level.intValue() < LogLevel.DEBUG.intValue();
	}

	public static boolean isLogFine() {
		return isLogDebug();
	}

	public static boolean isLogDebug() {
		return level.intValue() <= LogLevel.DEBUG.intValue();
	}

	public static boolean isLogInfo() {
		return level.intValue() <= LogLevel.INFO.intValue();
	}

	public static boolean isLogNotice() {
		return level.intValue() <= LogLevel.NOTICE.intValue();
	}

	public static boolean isLogWarning() {
		return level.intValue() <= LogLevel.WARNING.intValue();
	}

	/**
	 * Logs a throwable at the given level (1 to 8) under the class and method that threw it.
	 */
	public static void logException(int logLevel, Throwable t) {
		logException(logLevel, String.valueOf(t), t);
	}

	public static void logException(int logLevel, String text, Throwable t) {
		StackTraceElement[] trace = t.getStackTrace();
		String className = trace.length > 0 ? trace[0].getClassName() : t.getClass().getName();
		String method = trace.length > 0 ? trace[0].getMethodName() : "";
		write(LogLevel.valueOf(logLevel), className, method, text, t);
	}

	public static void debug(String className, String method, Object message) {
		write(LogLevel.DEBUG, className, method, message);
	}

	public static void debug(String className, String method, String pattern, Object... args) {
		write(LogLevel.DEBUG, className, method, format(pattern, args), null);
	}

	public static void info(String className, String method, Object message) {
		write(LogLevel.INFO, className, method, message);
	}

	public static void info(String className, String method, String pattern, Object... args) {
		write(LogLevel.INFO, className, method, format(pattern, args), null);
	}

	public static void notice(String className, String method, Object message) {
		write(LogLevel.NOTICE, className, method, message);
	}

	public static void notice(String className, String method, String text, Throwable t) {
		write(LogLevel.NOTICE, className, method, text, t);
	}

	public static void notice(String className, String method, String pattern, Object... args) {
		write(LogLevel.NOTICE, className, method, format(pattern, args), null);
	}

	public static void warning(String className, String method, Object message) {
		write(LogLevel.WARNING, className, method, message);
	}

	public static void warning(String className, String method, String text, Throwable t) {
		write(LogLevel.WARNING, className, method, text, t);
	}

	public static void warning(String className, String method, String pattern, Object... args) {
		write(LogLevel.WARNING, className, method, format(pattern, args), null);
	}

	public static void warning(String className, String method, String pattern, Throwable t, Object... args) {
		write(LogLevel.WARNING, className, method, format(pattern, args), t);
	}

	public static void error(String className, String method, Object message) {
		write(LogLevel.ERROR, className, method, message);
	}

	public static void error(String className, String method, String text, Throwable t) {
		write(LogLevel.ERROR, className, method, text, t);
	}

	public static void error(String className, String method, String pattern, Object... args) {
		write(LogLevel.ERROR, className, method, format(pattern, args), null);
	}

	public static void critical(String className, String method, Object message) {
		write(LogLevel.CRITICAL, className, method, message);
	}

	public static void critical(String className, String method, String text, Throwable t) {
		write(LogLevel.CRITICAL, className, method, text, t);
	}

	public static void alert(String className, String method, Object message) {
		write(LogLevel.ALERT, className, method, message);
	}

	public static void emergency(String className, String method, Object message) {
		write(LogLevel.EMERGENCY, className, method, message);
	}

	public static void emergency(String className, String method, String text, Throwable t) {
		write(LogLevel.EMERGENCY, className, method, text, t);
	}

	private static String format(String pattern, Object[] args) {
		if (args == null || args.length == 0) {
			return pattern;
		}
		try {
			return MessageFormat.format(pattern, args);
		} catch (IllegalArgumentException e) {
			return pattern + " " + Arrays.toString(args);
		}
	}

	private static void write(LogLevel messageLevel, String className, String method, Object message) {
		if (message instanceof Throwable) {
			write(messageLevel, className, method, String.valueOf(message), (Throwable) message);
		} else {
			write(messageLevel, className, method, String.valueOf(message), null);
		}
	}

	private static void write(LogLevel messageLevel, String className, String method, String text, Throwable t) {
		if (messageLevel.intValue() < level.intValue()) {
			return;
		}
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + messageLevel.getName()
				+ " [" + Thread.currentThread().getName() + "] " + className + "." + method + ": " + text;
		synchronized (Log.class) {
			if (logFile != null) {
				logFile.println(line);
				if (t != null) {
					t.printStackTrace(logFile);
				}
				logFile.flush();
			}
			if (toStdout || logFile == null) {
				System.out.println(line);
				if (t != null) {
					t.printStackTrace(System.out);
				}
			}
		}
	}
}
