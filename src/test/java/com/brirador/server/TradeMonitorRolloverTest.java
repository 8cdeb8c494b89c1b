/*
 * Checks that a forced commit records the file and pointer of the last COMMIT, even after the
 * replay has moved on to a file that holds only an uncommitted statement. Two transactions are
 * needed before a regular commit, so the single committed transaction in the first file stays
 * pending until moveRemainingFlatFileToDatabase forces it. The expected result is trade 1 in
 * TRADES and the row for cache ID 5 pointing at offset 46 of the first file.
 */
package com.brirador.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Commits gathered over two transactions, forced (as the commit timer and a basket server's
 * moveRemainingFlatFileToDatabase do) after the replay went on to the next flat file.
 */
public class TradeMonitorRolloverTest {
	private static final String URL = "jdbc:h2:mem:rollover;MODE=Oracle;DB_CLOSE_DELAY=-1";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Fails the test if it runs past 60 seconds, for example if the forced commit never returns.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Test
	public void forcedCommitRecordsTheFileOfTheLastCommit() throws Exception {
		File root = folder.getRoot();
		File flatFiles = new File(root, "flat");
		flatFiles.mkdirs();
		new File(root, "conf").mkdirs();
		TradeDatabase.create(URL, "ROOT", root.getPath(), "FLATFILE_DIR", flatFiles.getPath(), "TradeDB", URL,
				"TM_SHUTDOWN_PORT", "-1", "FLATFILE_POLL_DURATION", "100", "STDOUT", "OFF",
				"TRANSACTIONS_BEFORE_COMMIT", "2", "TRANSACTIONS_BEFORE_COMMIT_RECOVERY", "2");
		File first = new File(flatFiles, "2024061000001.sql");
		// 46 characters, the pointer expected for the first file after the forced commit.
		String committed = "INSERT INTO TRADES VALUES (1, 'IBM');\nCOMMIT;\n";
		Files.write(first.toPath(), committed.getBytes("US-ASCII"));
		// The next file holds a statement whose transaction is not committed yet.
		Files.write(new File(flatFiles, "2024061000002.sql").toPath(), "INSERT INTO TRADES VALUES (2, 'MSFT');\n".getBytes("US-ASCII"));
		Files.write(new File(root, "conf/flatfile.properties").toPath(), "CACHE_ID=5\n".getBytes("US-ASCII"));

		TradeDatabase.setLoginProperties(URL, "secret");
		TradeMonitor tradeMonitor = new TradeMonitor();
		tradeMonitor.attemptLogin();
		TradeDatabase.launch(tradeMonitor);
		// Called on the test thread right after launch starts; nothing polls afterwards, so the
		// assertions rely on this call having committed before it returns.
		tradeMonitor.moveRemainingFlatFileToDatabase();

		assertEquals("1", TradeDatabase.tradeIds(URL));
		// The expected text is the first file's absolute path, an @ and 46.
		assertEquals(first.getAbsolutePath() + "@" + committed.length(),
				TradeDatabase.query(URL, "SELECT FILENAME || '@' || FILEPOINTER FROM FLATFILETBL WHERE CACHEID = 5"));
	}
}
