/*
 * The test runs the basket server with trade-monitor settings and a flat-file directory, then
 * sends a wave whose order the FIX peer fills. It checks that the basket reached the first flat
 * file but not the trade database. It then launches the trade monitor as a separate JVM that must
 * replay that file into the database. After the server switches to a new flat file, a second
 * basket must arrive and FLATFILETBL must name the newer file.
 */
package com.brirador.basketserver;

import static com.brirador.basketserver.ServerFixture.createBasket;
import static com.brirador.basketserver.ServerFixture.fixOrders;
import static com.brirador.basketserver.ServerFixture.inproc;
import static com.brirador.basketserver.ServerFixture.url;
import static com.brirador.basketserver.ServerFixture.wave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.TradeDatabase;
import com.brirador.utils.jms.StandInBroker;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The basket server behind its licence (ServerFixture) with the trade monitor's settings, and the
 * trade monitor in its own JVM: the server's trade changes reach the trade database only through
 * the flat files the trade monitor replays.
 */
public class TradeMonitorFlatFileTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Static so that stop() can end the child JVM even when the test fails midway; it stays null
	 * if the test fails before the launch.
	 */
	private static Process tradeMonitor;

	@AfterClass
	public static void stop() throws Exception {
		if (tradeMonitor != null) {
			tradeMonitor.destroyForcibly();
		}
		ServerFixture.stop();
	}

	@Test(timeout = 180000)
	public void basketAndFillReplayedFromFlatFileThenNextFileFollowed() throws Throwable {
		File root = folder.getRoot();
		File flatFiles = new File(root, "data/flatfiles");
		// The same port goes to the server as TM_PORT here and to the trade monitor's properties
		// below.
		int tmPort = StandInBroker.freePort();
		ServerStartupProcess server = ServerFixture.start(root, "TM_ENABLED", "true", "FLATFILE_DIR", flatFiles.getPath(), "TM_HOST", "127.0.0.1",
				"TM_PORT", "" + tmPort);
		inproc().sendWave(wave(createBasket("T1", "MSFT", 100), "MSFT", 100, "T1A"));
		assertNotNull("order at the FIX peer", fixOrders.poll(30, TimeUnit.SECONDS));
		// Polls every 100 ms and fails once the 30 s deadline passes before T1A's cumulative
		// quantity reaches 100.
		for (long end = System.currentTimeMillis() + 30000; ZConnection.getTicketStore().get("T1A").getCumQuantity() < 100; Thread.sleep(100)) {
			assertTrue("T1A filled", System.currentTimeMillis() < end);
		}
		// An empty result shows the server did not write the basket to the database itself.
		assertEquals("", TradeDatabase.query(url, "SELECT BASKETID FROM BASKETS WHERE BASKETID = 'T1'"));
		// Taking index 0 relies on the directory holding exactly one file at this point.
		File first = flatFiles.listFiles()[0];
		assertTrue(new String(Files.readAllBytes(first.toPath()), "ISO-8859-1").contains("'T1'"));

		// The properties are stored for user "tm", the same user the child JVM is given by
		// -DTM_User.
		ServerFixture.setProperties("tm", "ROOT", root.getPath(), "FLATFILE_DIR", flatFiles.getPath(), "TradeDB", url, "TM_PORT", "" + tmPort,
				"TM_PORT2", "" + StandInBroker.freePort(), "TM_SHUTDOWN_PORT", "-1", "FLATFILE_POLL_DURATION", "100");
		// The child JVM runs with this JVM's class path and the trade monitor's policy file; its
		// merged output goes to trademonitor.out under the temporary root.
		tradeMonitor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.security.manager=allow",
				"-Djava.security.policy=src/main/resources/security/trademonitor.policy", "-DTM_User=tm", "-DTM_Password=secret",
				"-DDB_Driver=org.h2.Driver", "-DDB_URL=" + url, "-DDB_LoginUser=sa", "-DDB_LoginPassword=sa", "-DDB_User=sa",
				"-cp", System.getProperty("java.class.path"), "com.brirador.server.TradeMonitor").redirectErrorStream(true)
				.redirectOutput(new File(root, "trademonitor.out")).start();
		// await keeps querying until the result equals the expected value, so this waits for the
		// replay.
		assertEquals("T1", TradeDatabase.await(url, "SELECT BASKETID FROM BASKETS WHERE BASKETID = 'T1'", "T1"));
		assertEquals("1", TradeDatabase.await(url, "SELECT COUNT(*) FROM MESSAGES WHERE MSGTYPE = 2 AND TICKETID = 'T1A'", "1"));

		// T2 reaches the database only if the monitor follows the server onto the new file.
		server.switchToNewFlatFile();
		createBasket("T2", "IBM", 100);
		assertEquals("T2", TradeDatabase.await(url, "SELECT BASKETID FROM BASKETS WHERE BASKETID = 'T2'", "T2"));
		File[] files = flatFiles.listFiles();
		// Sorting puts the newer file second only if file names order by creation.
		Arrays.sort(files);
		assertEquals(2, files.length);
		assertEquals(files[1].getAbsolutePath(), TradeDatabase.query(url, "SELECT FILENAME FROM FLATFILETBL"));
	}
}
