/*
 * Checks that the level-2 runner, given a properties file path and a server class name, creates
 * that server and starts it with only the LEVEL2_ settings, and writes its log under ROOT. The
 * test writes the properties file, calls main, then compares what RecordingServer captured and
 * lists the log directory.
 */
package com.brirador.sahara.quotefeed.level2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirador.utils.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Level2ServerRunnerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void closeLog() {
		Log.shutdown();
	}

	/** The level-2 server the runner is told to start. */
	public static class RecordingServer extends AbstractLevel2Server {
		/**
		 * Static because the runner creates its own instance from the class name, so the test can
		 * reach the received properties only through the class.
		 */
		static Properties started;

		public void startUp(Properties level2Properties) {
			started = level2Properties;
		}
	}

	@Test
	public void startsTheNamedServerWithTheLevel2PropertiesAndLogsUnderRoot() throws Exception {
		File root = folder.newFolder("root");
		File props = folder.newFile("level2.properties");
		FileWriter w = new FileWriter(props);
		w.write("ROOT=" + root.getPath() + "\nLOG_LEVEL=3\nSTDOUT=OFF\nLEVEL2_PORT=7300\nLEVEL2_FEED=depth\n");
		w.close();

		Level2ServerRunner.main(new String[] {props.getPath(), RecordingServer.class.getName()});

		Properties expected = new Properties();
		expected.setProperty("LEVEL2_PORT", "7300");
		expected.setProperty("LEVEL2_FEED", "depth");
		// Equality shows ROOT, LOG_LEVEL and STDOUT were left out of what the server received.
		assertEquals(expected, RecordingServer.started);
		String[] logs = new File(root, "data/logs").list();
		// Exactly one file ending in .log must appear in ROOT/data/logs.
		assertTrue(logs != null && logs.length == 1 && logs[0].endsWith(".log"));
	}
}
