/*
 * Runs the trade monitor as its own JVM, with the temporary folder as its working directory. It
 * waits for its startup line, then stops it through the shutdown port and checks the database file
 * it replayed into. The database is created at data/aldavio under the folder before the process
 * starts, and the child reaches the same file through its relative DB_URL. Its ports come from
 * user properties written by TradeDatabase.create, not from the command line. The final checks
 * open the file only after the child has exited.
 */
package com.brirador.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirador.basketserver.ShutdownSocketClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The trade monitor run as README starts it, in its own JVM, stopped through its shutdown port.
 */
public class TradeMonitorProgramTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void replaysFlatFileAndStopsOnShutdownSocketClient() throws Exception {
		File root = folder.getRoot();
		// A file database with no close delay, so its contents survive on disk between this JVM's
		// connections and the child's.
		String url = "jdbc:h2:" + new File(root, "data/aldavio").getAbsolutePath() + ";MODE=Oracle";
		int shutdownPort = TradeDatabase.freePort();
		// Each port is stored as a user property of tm in the database, which is where the child
		// reads the ports it listens on.
		TradeDatabase.create(url, "TM_PORT", String.valueOf(TradeDatabase.freePort()), "TM_PORT2", String.valueOf(TradeDatabase.freePort()),
				"TM_SHUTDOWN_PORT", String.valueOf(shutdownPort));
		new File(root, "conf").mkdirs();
		File flatFiles = new File(root, "data/flatfiles");
		flatFiles.mkdirs();
		String content = "INSERT INTO TRADES VALUES (1, 'IBM');\nINSERT INTO TRADES VALUES (2, 'MSFT');\nCOMMIT;\n";
		Files.write(new File(flatFiles, "2024061000001.sql").toPath(), content.getBytes("US-ASCII"));

		// java.security.manager=allow lets the program install a security manager at run time on
		// newer JDKs; AUTO_SERVER=TRUE lets more than one process open the database file.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.security.manager=allow",
				"-Djava.security.policy=" + new File("src/main/resources/security/trademonitor.policy").getAbsolutePath(),
				"-DTM_User=tm", "-DTM_Password=secret",
				"-DDB_Driver=org.h2.Driver", "-DDB_URL=jdbc:h2:./data/aldavio;MODE=Oracle;AUTO_SERVER=TRUE",
				"-DDB_LoginUser=sa", "-DDB_LoginPassword=sa", "-DDB_User=sa",
				"-cp", System.getProperty("java.class.path"), "com.brirador.server.TradeMonitor");
		// The working directory makes ./data/aldavio resolve to the file created above; merging
		// stderr into stdout lets one reader see all output and keeps stderr from filling up
		// unread.
		builder.directory(root).redirectErrorStream(true);
		Process process = builder.start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			boolean started = false;
			// Stops at the first line containing "Startup complete." or when the stream ends, in
			// which case started stays false and the assertion below fails.
			while (!started && (line = out.readLine()) != null) {
				System.out.println(line);
				started = line.contains("Startup complete.");
			}
			assertTrue("trade monitor started", started);

			// Tries a connection on each non-loopback IPv4 address of this machine; a refused
			// connection is the passing case.
			TradeDatabase.assertClosedToOtherHosts(shutdownPort);
			File shutdownProperties = new File(root, "shutdown.properties");
			// ShutdownSocketClient is given a properties file naming the loopback host and the
			// shutdown port rather than the values themselves.
			Files.write(shutdownProperties.toPath(), ("host=127.0.0.1\nport=" + shutdownPort + "\n").getBytes("US-ASCII"));
			new ShutdownSocketClient(new String[] { shutdownProperties.getPath() });
			// waitFor returns false if the process is still running after 30 seconds.
			assertTrue("trade monitor stopped", process.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, process.exitValue());
		} finally {
			// Runs even when an assertion fails, so a child that did not stop is still killed.
			process.destroyForcibly();
		}
		assertEquals("1,2", TradeDatabase.tradeIds(url));
		assertEquals(String.valueOf(content.length()), TradeDatabase.query(url, "SELECT FILEPOINTER FROM FLATFILETBL"));
	}
}
