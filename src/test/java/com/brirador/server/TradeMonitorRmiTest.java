/*
 * Starts one trade monitor for the whole class and calls it over RMI. Before any test runs, the
 * setup logs in, calls startUp and launches the replay on a daemon thread, then keeps a registry
 * on the loopback address and the TM_PORT port. The monitor, the database, the flat file and the
 * registry are static, so both tests work against the same running instance and the same file. The
 * file starts with one committed transaction of 46 characters.
 */
package com.brirador.server;

import static org.junit.Assert.assertEquals;

import com.aldavio.shutdown.client.IShutdown;
import com.aldavio.utils.messages.FlatFilePointer;
import com.aldavio.utils.rmi.RMIUtil;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.rmi.registry.Registry;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A trade monitor started as its main does (login, RMI export under the security manager and
 * the shipped policy, service registry, flat-file replay), called over RMI.
 */
public class TradeMonitorRmiTest {
	private static final String URL = "jdbc:h2:mem:rmi;MODE=Oracle;DB_CLOSE_DELAY=-1";
	/**
	 * 46 characters: 38 for the insert line and 8 for the COMMIT line.
	 */
	private static final String CONTENT = "INSERT INTO TRADES VALUES (1, 'IBM');\nCOMMIT;\n";

	/**
	 * A class rule keeps the folder, and so the flat file, for as long as the monitor started in
	 * setup runs.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File flatFile;
	private static Registry registry;

	@BeforeClass
	public static void startTradeMonitor() throws Exception {
		File root = folder.getRoot();
		File flatFiles = new File(root, "flat");
		flatFiles.mkdirs();
		new File(root, "conf").mkdirs();
		int port = TradeDatabase.freePort();
		TradeDatabase.create(URL, "ROOT", root.getPath(), "FLATFILE_DIR", flatFiles.getPath(), "TradeDB", URL,
				"TM_SHUTDOWN_PORT", "-1", "FLATFILE_POLL_DURATION", "100", "STDOUT", "OFF",
				"TM_PORT", String.valueOf(port), "TM_PORT2", String.valueOf(TradeDatabase.freePort()),
				"POLLING_INTERVAL", "1", "FLAT_FILE_MONITOR_TIME_OUT", "1");
		flatFile = new File(flatFiles, "2024061000001.sql");
		Files.write(flatFile.toPath(), CONTENT.getBytes("US-ASCII"));

		// Set before startUp, which runs under the security manager and this policy.
		System.setProperty("java.security.policy", "src/main/resources/security/trademonitor.policy");
		TradeDatabase.setLoginProperties(URL, "secret");
		TradeMonitor tradeMonitor = new TradeMonitor();
		tradeMonitor.attemptLogin();
		try {
			// startUp can throw any Throwable, which the Exception in this method's throws clause
			// does not cover, so it is wrapped to fail the setup with its cause.
			tradeMonitor.startUp();
		} catch (Throwable t) {
			throw new AssertionError(t);
		}
		TradeDatabase.launch(tradeMonitor);
		// The monitor's registry is at the TM_PORT value stored above, not at the default RMI
		// port.
		registry = RMIUtil.getRegistry("127.0.0.1", port);
	}

	@Test
	public void pingStatusTellsTheFlatFileAndPointerCommitted() throws Exception {
		ITradeMonitor tradeMonitor = (ITradeMonitor) registry.lookup(TradeMonitor.RMI_REMOTE_OBJECT_NAME);
		FlatFilePointer pointer = tradeMonitor.pingStatus();
		// Polls every 100 ms, for up to 20 seconds, until the reported pointer reaches 46.
		for (long end = System.currentTimeMillis() + 20000; pointer.getFilePointer() != CONTENT.length() && System.currentTimeMillis() < end; Thread.sleep(100)) {
			pointer = tradeMonitor.pingStatus();
		}
		assertEquals(CONTENT.length(), pointer.getFilePointer());
		assertEquals(flatFile.getAbsolutePath(), pointer.getFileName());
		assertEquals(0, pointer.getPingStatus());
	}

	@Test
	public void shutdownServiceRefusesWhileTheFlatFileIsNotInTheDatabase() throws Exception {
		// The shutdown service is bound in the trade monitor's own registry, on the same port.
		IShutdown shutdown = (IShutdown) registry.lookup("AldavioRemoteObject_Shutdown");
		// Waits until the replay has recorded all 46 characters, so the unfinished statement
		// appended next is the only thing left out of sync.
		TradeDatabase.await(URL, "SELECT FILEPOINTER FROM FLATFILETBL", String.valueOf(CONTENT.length()));
		// A statement still being written (no end of line yet) is not replayed.
		FileWriter writer = new FileWriter(flatFile, true);
		// No line end and no COMMIT follow, so this statement is still being written.
		writer.write("INSERT INTO TRADES VALUES (2, 'MSFT');");
		writer.close();
		// The refusal comes back as the returned text, not as an exception.
		assertEquals("Flat File Not In Sync With Database..TradeMonitor ShutDown Aborted", shutdown.shutdown());
	}
}
