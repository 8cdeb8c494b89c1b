package com.brirador.basketserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirador.base.BasketData;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.jms.StandInBroker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * A secondary basket server (SecondaryServerStartupProcess, user bs2, in its own JVM) fed by a
 * primary (user bs, in this JVM), both behind the licence check.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecondaryServerTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Server[] database = new Server[1];
	private static FileLock jmxPortLock;
	private static Properties settings = new Properties();
	private static Process secondary;
	private static BufferedReader out;

	@BeforeClass
	public static void startPrimary() throws Throwable {
		File root = folder.getRoot();
		new File(root, "conf").mkdirs();
		ServerHarness.startDatabase(database);
		jmxPortLock = ServerHarness.startBroker(settings);
		ServerSocket fixPeer = new ServerSocket(0);
		ServerHarness.startFixPeer(fixPeer, new LinkedBlockingQueue<String>());
		String rmiPort = "" + StandInBroker.freePort();
		String naming = settings.getProperty("java.naming.provider.url");
		ServerHarness.setProperties("bs", "ROOT", root.getPath(), "BasketServer_PORT", rmiPort, "BasketServer_PORT2", "" + StandInBroker.freePort(),
				"BasketServer_SHUTDOWN_PORT", "" + StandInBroker.freePort(), "NETWORK_SPEED_TEST_PORT", "" + StandInBroker.freePort(),
				"java.naming.provider.url", naming, "FIX_PORT", "" + fixPeer.getLocalPort(), "STDOUT", "OFF");
		ServerHarness.setProperties("bs2", "ROOT", root.getPath(), "BasketServer_LOG_DIR", root.getPath() + "/logs", "BasketServer_PORT", rmiPort, "BasketServer_SHUTDOWN_PORT", "" + StandInBroker.freePort(),
				"NETWORK_SPEED_TEST_PORT", "" + StandInBroker.freePort(), "Telnet_Port", "127.0.0.1:" + StandInBroker.freePort(),
				"java.naming.provider.url", naming);
		System.setProperty("java.security.policy", "src/main/resources/security/trademonitor.policy");
		ServerHarness.startBehindLicence("bs", "secret", new ServerStartupProcess());
		ZConnection.getInstance().getClientSideConnection().createBasket(basket("STORED", "IBM"));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (secondary != null) {
			secondary.destroyForcibly();
		}
		database[0].stop();
		jmxPortLock.release();
	}

	private static BasketData basket(String id, String symbol) {
		BasketData data = new BasketData(id, "1", "C1", "A1", "S1", "1");
		data.getSymbols().add(BasketSymbolStatus.createBasketSymbolStatus(symbol, 100, 0, 1));
		return data;
	}

	@Test(timeout = 120000)
	public void aSecondaryReceivesCollectionsThenNewBasket() throws Throwable {
		secondary = ServerHarness.startServer("bs2", "secret", "secondary");
		out = new BufferedReader(new InputStreamReader(secondary.getInputStream()));
		ServerHarness.readLines(out, "BASKET STORED", "Load process complete.", "Started service: SHUTDOWN_HANDLER_SERVICE");
		ZConnection.getInstance().getClientSideConnection().createBasket(basket("NEW", "MSFT"));
		ServerHarness.readLines(out, "BASKET NEW");
	}

	@Test(timeout = 120000)
	public void bSecondaryShutDownByJmsMessage() throws Exception {
		Properties naming = new Properties();
		naming.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.naming.remote.client.InitialContextFactory");
		naming.setProperty(Context.PROVIDER_URL, settings.getProperty("java.naming.provider.url"));
		Context context = new InitialContext(naming);
		TopicConnection connection = ((TopicConnectionFactory) context.lookup("ConnectionFactory")).createTopicConnection();
		try {
			TopicSession session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
			Map<String, Object> shutdown = new HashMap<String, Object>();
			shutdown.put("source", "UserMetricsAlgorithm");
			shutdown.put("target", "UserMetricsMonitorAlgorithm");
			shutdown.put("userids", new String[] {"bs2"});
			shutdown.put("method", "shutdown");
			shutdown.put("initiator", "admin");
			ObjectMessage message = session.createObjectMessage(new HashMap<String, Object>(shutdown));
			session.createPublisher((Topic) context.lookup("topic/configTopic")).publish(message);
		} finally {
			connection.close();
		}
		ServerHarness.readLines(out, "processShutdown: message[null] received from user admin");
		assertTrue("secondary ended", secondary.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, secondary.exitValue());
	}
}
