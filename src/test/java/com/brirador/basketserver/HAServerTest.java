package com.brirador.basketserver;

import static org.junit.Assert.assertNotNull;

import com.brirador.utils.jms.StandInBroker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.channels.FileLock;
import java.rmi.registry.LocateRegistry;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An HA pair (users server0 and server1, each in its own JVM behind the licence check) on
 * loopback ports: ServerStartupProcess.stateChanged starts the first as primary and the second as
 * its secondary, and promotes the secondary when the primary stops.
 */
public class HAServerTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Server[] database = new Server[1];
	private static FileLock jmxPortLock;
	private static Process[] nodes = new Process[2];

	@AfterClass
	public static void stop() throws Exception {
		for (Process node : nodes) {
			if (node != null) {
				node.destroyForcibly();
			}
		}
		database[0].stop();
		jmxPortLock.release();
	}

	@Test(timeout = 180000)
	public void secondaryStartedThenPromotedWhenPrimaryStops() throws Exception {
		File root = folder.getRoot();
		new File(root, "data/flatfiles").mkdirs();
		String url = ServerHarness.startDatabase(database);
		Properties settings = new Properties();
		jmxPortLock = ServerHarness.startBroker(settings);
		ServerSocket fixPeer = new ServerSocket(0);
		ServerHarness.startFixPeer(fixPeer, new LinkedBlockingQueue<String>());
		int[] rmi = {StandInBroker.freePort(), StandInBroker.freePort()};
		int[] ha = {StandInBroker.freePort(), StandInBroker.freePort()};
		for (int i = 0; i < 2; i++) {
			ServerHarness.setProperties("server" + i, "ROOT", root.getPath(), "BasketServer_LOG_DIR", root.getPath() + "/logs" + i, "BasketServer_PORT", rmi[i] + "," + rmi[1 - i],
					"BasketServer_PORT2", "" + StandInBroker.freePort(), "BasketServer_SHUTDOWN_PORT", "" + StandInBroker.freePort(),
					"NETWORK_SPEED_TEST_PORT", "" + StandInBroker.freePort(), "HA_LISTEN_PORT", "" + ha[i], "HA_CONNECT_PORT", "" + ha[1 - i],
					"HA_HEARTBEAT_DURATION", "200", "HA_HEARTBEATS_TIMEOUT", "3000", "FLATFILE_DIR", root.getPath() + "/data/flatfiles",
					"TradeDB", url, "java.naming.provider.url", settings.getProperty("java.naming.provider.url"),
					"FIX_PORT", "" + fixPeer.getLocalPort());
		}
		BufferedReader[] out = new BufferedReader[2];
		for (int i = 0; i < 2; i++) {
			nodes[i] = ServerHarness.startServer("server" + i, "secret", "ha");
			out[i] = new BufferedReader(new InputStreamReader(nodes[i].getInputStream()));
			ServerHarness.readLines(out[i], i == 0 ? "HA: Starting up as primary." : "HA: Starting up as secondary.", "Startup complete.");
		}
		nodes[0].destroy();
		ServerHarness.readLines(out[1], "HA: Promoting to primary.", "HA: Promotion to primary complete.");
		assertNotNull(LocateRegistry.getRegistry("127.0.0.1", rmi[1]).lookup("AldavioServer_RMIRemoteServer"));
	}
}
