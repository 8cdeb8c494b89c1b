/*
 * Replays a flat file in this JVM against an in-memory database whose FLATFILETBL row for cache ID
 * 5 already points past the first transaction. The test then checks that only the later
 * transactions reach TRADES and that the pointer advances to the end of each commit, including a
 * transaction appended while the replay runs. Launch runs on a daemon thread, so every check polls
 * the database with await instead of joining it.
 */
package com.brirador.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TradeMonitorReplayTest {
	private static final String URL = "jdbc:h2:mem:replay;MODE=Oracle;DB_CLOSE_DELAY=-1";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void replaysFlatFileFromRecordedPointerAndRecordsProgress() throws Exception {
		File root = folder.getRoot();
		File flatFiles = new File(root, "flat");
		flatFiles.mkdirs();
		new File(root, "conf").mkdirs();
		// Stored as user properties of tm; TradeDB points the monitor's trade database at the same
		// in-memory URL the test reads.
		TradeDatabase.create(URL, "ROOT", root.getPath(), "FLATFILE_DIR", flatFiles.getPath(), "TradeDB", URL,
				"TM_SHUTDOWN_PORT", "-1", "FLATFILE_POLL_DURATION", "100", "STDOUT", "OFF");

		// Transaction 1 was replayed before: FLATFILETBL points past it for cache ID 5.
		File flatFile = new File(flatFiles, "2024061000001.sql");
		String first = "INSERT INTO TRADES VALUES (1, 'IBM');\nCOMMIT;\n";
		// first is 46 characters long (38 + 8), second 85 (39 + 38 + 8), so the expected pointer
		// after the replay is 131.
		String second = "INSERT INTO TRADES VALUES (2, 'MSFT');\nexecute AdjustTradeFiles('x', 0, 99);\nCOMMIT;\n";
		Files.write(flatFile.toPath(), (first + second).getBytes("US-ASCII"));
		// CACHE_ID=5 selects the FLATFILETBL row inserted on the next line.
		Files.write(new File(root, "conf/flatfile.properties").toPath(), "CACHE_ID=5\n".getBytes("US-ASCII"));
		// The starting pointer is 46, just past the first COMMIT, so trade 1 must not be inserted
		// again.
		TradeDatabase.update(URL, "INSERT INTO FLATFILETBL VALUES (5, '" + flatFile.getAbsolutePath() + "', " + first.length() + ", CURRENT_TIMESTAMP)");

		TradeDatabase.setLoginProperties(URL, "secret");
		TradeMonitor tradeMonitor = new TradeMonitor();
		tradeMonitor.attemptLogin();
		TradeDatabase.launch(tradeMonitor);

		String pointer = "SELECT FILEPOINTER FROM FLATFILETBL WHERE CACHEID = 5";
		// await polls every 100 ms, for up to 20 seconds, until the pointer reads 131, and returns
		// the last value it read.
		assertEquals(String.valueOf(first.length() + second.length()), TradeDatabase.await(URL, pointer, String.valueOf(first.length() + second.length())));
		assertEquals("only the transaction after the recorded pointer is replayed", "2", TradeDatabase.tradeIds(URL));
		// The execute line is expected to leave a row for cache ID 99 with file name x and pointer
		// 0.
		assertEquals("the procedure line ran as a call", "x@0", TradeDatabase.query(URL, "SELECT FILENAME || '@' || FILEPOINTER FROM FLATFILETBL WHERE CACHEID = 99"));

		// A transaction appended later is tailed.
		String third = "INSERT INTO TRADES VALUES (3, 'AAPL');\nCOMMIT;\n";
		// The true argument opens the file for appending, so the earlier 131 characters stay in
		// place.
		FileWriter writer = new FileWriter(flatFile, true);
		writer.write(third);
		writer.close();
		// 131 plus the 47 characters of third gives 178.
		long end = first.length() + second.length() + third.length();
		assertEquals(String.valueOf(end), TradeDatabase.await(URL, pointer, String.valueOf(end)));
		assertEquals("2,3", TradeDatabase.tradeIds(URL));
		assertEquals(flatFile.getAbsolutePath(), TradeDatabase.query(URL, "SELECT FILENAME FROM FLATFILETBL WHERE CACHEID = 5"));
	}
}
