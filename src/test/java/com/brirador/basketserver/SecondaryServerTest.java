/*
 * Starts the primary once, with basket OWN and a client that has finished loading. Test a launches
 * the secondary and checks that it receives OWN in its initial load and NEW as it is added, and
 * that the client is told the secondary connected. Test b asks the secondary to shut down over
 * configTopic and checks that it exits with 0 and that the client is told. Name order runs a
 * before b, and b relies on the process and output that a stores.
 */
package com.brirador.basketserver;

import static com.brirador.basketserver.ServerFixture.clientSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirador.utils.jms.StandInBroker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * A secondary basket server (SecondaryServerStartupProcess, user bs2, in its own JVM) fed by a
 * primary (user bs, in this JVM, ServerFixture), both behind the licence check; a client of the
 * primary is told when the secondary connects and when it shuts down.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecondaryServerTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Static because b uses the process and its output reader that a sets up.
	 */
	private static Process secondary;
	private static BufferedReader out;
	/** A client of the primary (trader), told of the secondary's status. */
	private static ServerFixture.Client client;

	@BeforeClass
	public static void startPrimary() throws Throwable {
		ServerFixture.start(folder.getRoot());
		String root = folder.getRoot().getPath();
		// bs2 is given the primary's BasketServer_PORT, the port that clientSettings holds for
		// user bs's registry.
		ServerFixture.setProperties("bs2", "ROOT", root, "BasketServer_LOG_DIR", root + "/logs", "BasketServer_PORT", clientSettings.getProperty("BasketServer_PORT"),
				"BasketServer_SHUTDOWN_PORT", "" + StandInBroker.freePort(), "NETWORK_SPEED_TEST_PORT", "" + StandInBroker.freePort(),
				"Telnet_Port", "127.0.0.1:" + StandInBroker.freePort(), "java.naming.provider.url", clientSettings.getProperty("java.naming.provider.url"));
		// OWN exists before the secondary starts, so it can only reach the secondary through its
		// initial load; NEW is created afterwards, so it shows the live feed.
		ServerFixture.createBasket("OWN", "IBM", 100);
		client = new ServerFixture.Client();
		// Waits for the initial load, so the client is connected before the secondary arrives.
		client.readLine("LOADED");
	}

	@AfterClass
	public static void stop() throws Exception {
		client.close();
		if (secondary != null) {
			secondary.destroyForcibly();
		}
		ServerFixture.stop();
	}

	@Test(timeout = 120000)
	public void aSecondaryReceivesCollectionsThenNewBasket() throws Throwable {
		secondary = ServerFixture.startServer("bs2", "secret", "secondary");
		out = new BufferedReader(new InputStreamReader(secondary.getInputStream()));
		ServerFixture.readLines(out, "BASKET OWN", "Load process complete.", "Started service: SHUTDOWN_HANDLER_SERVICE");
		ServerFixture.createBasket("NEW", "MSFT", 100);
		ServerFixture.readLines(out, "BASKET NEW");
		// readLines matches the text anywhere in a line, whereas Client.readLine matches only a
		// line prefix.
		ServerFixture.readLines(client.out, "secondaryServerStatusChanged: 2: Secondary Basket Server connected.");
	}

	@Test(timeout = 120000)
	public void bSecondaryShutDownByJmsMessage() throws Exception {
		HashMap<String, Object> shutdown = new HashMap<String, Object>();
		shutdown.put("source", "UserMetricsAlgorithm");
		shutdown.put("target", "UserMetricsMonitorAlgorithm");
		// Only bs2 is named, so the request targets the secondary alone.
		shutdown.put("userids", new String[] {"bs2"});
		shutdown.put("method", "shutdown");
		shutdown.put("initiator", "admin");
		// A replyMillis of 0 skips the reply loop, so publishOnConfigTopic returns null at once.
		ServerFixture.publishOnConfigTopic(shutdown, 0);
		ServerFixture.readLines(out, "processShutdown: message[null] received from user admin");
		assertTrue("secondary ended", secondary.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, secondary.exitValue());
		ServerFixture.readLines(client.out, "secondaryServerStatusChanged: 1: Secondary Basket Server is shut down.");
	}
}
