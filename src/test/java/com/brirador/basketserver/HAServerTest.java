/*
 * Starts the database, broker and FIX peer once, writes mirrored settings for two nodes, launches
 * each as its own JVM and waits for its start-up lines, then stops the first and checks that the
 * second is promoted and serves RMI. The second node is launched only after the first has printed
 * its start-up, which is the order the test's expected roles depend on.
 */
package com.brirador.basketserver;

import static org.junit.Assert.assertNotNull;

import com.brirador.utils.jms.StandInBroker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.rmi.registry.LocateRegistry;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An HA pair (users server0 and server1, each in its own JVM behind the licence check, by
 * ServerFixture's main) on loopback ports: ServerStartupProcess.stateChanged starts the first as
 * primary and the second as its secondary, and promotes the secondary when the primary stops.
 */
public class HAServerTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Static so that stop() can kill the nodes even when the test fails midway; an entry stays
	 * null if its node was never launched.
	 */
	private static Process[] nodes = new Process[2];

	@AfterClass
	public static void stop() throws Exception {
		// By this point the first node has already been asked to end, while the promoted second
		// node is still running.
		for (Process node : nodes) {
			if (node != null) {
				node.destroyForcibly();
			}
		}
		ServerFixture.stop();
	}

	@Test(timeout = 180000)
	public void secondaryStartedThenPromotedWhenPrimaryStops() throws Exception {
		File root = folder.getRoot();
		// Both nodes are pointed at this folder through FLATFILE_DIR, so it must exist before
		// either starts.
		new File(root, "data/flatfiles").mkdirs();
		ServerFixture.startSurroundings(root);
		// Each node's BasketServer_PORT lists its own port first, then its peer's: node 0 gets
		// "rmi[0],rmi[1]" and node 1 gets "rmi[1],rmi[0]".
		int[] rmi = {StandInBroker.freePort(), StandInBroker.freePort()};
		// Node i listens on ha[i] and connects to ha[1 - i], so each node reaches the port the
		// other listens on.
		int[] ha = {StandInBroker.freePort(), StandInBroker.freePort()};
		for (int i = 0; i < 2; i++) {
			ServerFixture.setProperties("server" + i, "ROOT", root.getPath(), "BasketServer_LOG_DIR", root.getPath() + "/logs" + i, "BasketServer_PORT", rmi[i] + "," + rmi[1 - i],
					"BasketServer_PORT2", "" + StandInBroker.freePort(), "BasketServer_SHUTDOWN_PORT", "" + StandInBroker.freePort(),
					"NETWORK_SPEED_TEST_PORT", "" + StandInBroker.freePort(), "HA_LISTEN_PORT", "" + ha[i], "HA_CONNECT_PORT", "" + ha[1 - i],
					"HA_HEARTBEAT_DURATION", "200", "HA_HEARTBEATS_TIMEOUT", "3000", "FLATFILE_DIR", root.getPath() + "/data/flatfiles",
					"TradeDB", ServerFixture.url, "java.naming.provider.url", ServerFixture.clientSettings.getProperty("java.naming.provider.url"),
					"FIX_PORT", "" + ServerFixture.fixPort);
		}
		BufferedReader[] out = new BufferedReader[2];
		for (int i = 0; i < 2; i++) {
			// main only checks for "secondary", so "ha" makes both nodes plain
			// ServerStartupProcess instances.
			nodes[i] = ServerFixture.startServer("server" + i, "secret", "ha");
			out[i] = new BufferedReader(new InputStreamReader(nodes[i].getInputStream()));
			// Blocks until this node has printed both its role and "Startup complete.", and only
			// then is the next node launched.
			ServerFixture.readLines(out[i], i == 0 ? "HA: Starting up as primary." : "HA: Starting up as secondary.", "Startup complete.");
		}
		nodes[0].destroy();
		ServerFixture.readLines(out[1], "HA: Promoting to primary.", "HA: Promotion to primary complete.");
		// The promoted node must have its remote server bound in the registry on its own port,
		// rmi[1].
		assertNotNull(LocateRegistry.getRegistry("127.0.0.1", rmi[1]).lookup("AldavioServer_RMIRemoteServer"));
	}
}
