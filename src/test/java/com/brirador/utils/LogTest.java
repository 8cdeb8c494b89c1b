/*
 * Configures Log through PropertyFile with level 4 and console output off, logs at several levels,
 * lowers the level to 2 and reads back the file Log wrote. By the checks, notice is below 4,
 * warning is 4 and error is 5, so at level 4 only warning and error are kept. At level 2, info is
 * kept and debug is dropped.
 */
package com.brirador.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirador.utils.properties.PropertyFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Log is static, so each test ends by closing it and restoring level 3, keeping its state from
	 * reaching the next test.
	 */
	@After
	public void closeLog() {
		Log.shutdown();
		Log.setLogLevel(3);
	}

	@Test
	public void writesOnlyMessagesAtOrAboveTheCurrentLevel() throws Exception {
		Properties props = new Properties();
		props.setProperty("LOG_LEVEL", "4");
		props.setProperty("STDOUT", "OFF");
		// The settings reach Log through the shared PropertyFile instance, which is initialised
		// before Log.init.
		PropertyFile.getInstance().init(props);
		File dir = new File(folder.getRoot(), "logs");
		Log.init(dir.getPath());

		Log.notice("LogTest", "run", "notice dropped");
		Log.warning("LogTest", "run", "warning {0} kept", new Object[] {"one"});
		// Level 5 is logged with the ERROR name, and the line carries the fully qualified class
		// and method of the caller, as checked below.
		Log.logException(5, new IllegalStateException("error kept"));
		assertEquals("WARNING", Log.getLogLevel().getName());
		assertTrue(Log.isLogWarning());
		assertFalse(Log.isLogNotice());

		Log.setLogLevel(2);
		Log.info("LogTest", "run", "info kept");
		Log.debug("LogTest", "run", "debug dropped");
		try {
			// 9 is outside the accepted levels and must throw IllegalArgumentException, leaving
			// level 2 in force.
			Log.setLogLevel(9);
			fail("level 9 accepted");
		} catch (IllegalArgumentException expected) {
		}
		// Closed before reading so the file holds every kept line; closeLog calls shutdown a
		// second time.
		Log.shutdown();

		String log = new String(Files.readAllBytes(dir.listFiles()[0].toPath()));
		assertFalse(log, log.contains("notice dropped"));
		// A line reads as level, thread in brackets, then class.method and the message, with {0}
		// filled from the argument array.
		assertTrue(log, log.contains("WARNING [main] LogTest.run: warning one kept"));
		assertTrue(log, log.contains("ERROR [main] com.brirador.utils.LogTest.writesOnlyMessagesAtOrAboveTheCurrentLevel"));
		assertTrue(log, log.contains("java.lang.IllegalStateException: error kept"));
		assertTrue(log, log.contains("INFO [main] LogTest.run: info kept"));
		assertFalse(log, log.contains("debug dropped"));
	}
}
