package com.brirador.basketserver;

import static com.brirador.basketserver.ServerFixture.clientSettings;
import static com.brirador.basketserver.ServerFixture.createBasket;
import static com.brirador.basketserver.ServerFixture.exits;
import static com.brirador.basketserver.ServerFixture.fixOrders;
import static com.brirador.basketserver.ServerFixture.inproc;
import static com.brirador.basketserver.ServerFixture.wave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirador.base.Basket;
import com.brirador.base.PositionImpl;
import com.brirador.base.PositionKey;
import com.brirador.base.Ticket;
import com.brirador.base.Wave;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.TradeDatabase;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.zclasses.ClorderID;
import com.brirador.zclasses.GroupManager;
import com.aldavio.plugin.PluginManager;
import com.aldavio.plugin.PluginReloadEvent;
import com.aldavio.plugin.PluginReplyEvent;
import com.aldavio.shutdown.client.IShutdown;
import com.aldavio.utils.rmi.RMIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * The basket server behind its licence check (ServerFixture), with a client in its own JVM
 * (ClientProbe) over RMI and JMS. Its RMI shutdown service, then its shutdown port end the run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BasketServerTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(180);

	@BeforeClass
	public static void startServer() throws Exception {
		new File(folder.getRoot(), "lib/plugin.war/p1").mkdirs();
		ServerFixture.start(folder.getRoot(), "DISABLE_STARTUP_SERVICES", "SUPPORT_TOOLS_LOGGING_SERVICE");
		assertEquals("bs-0", ClorderID.getInstance().getUniqueValue((short) 1));
	}

	@AfterClass
	public static void stop() throws Exception {
		ServerFixture.stop();
	}

	private static LockManager lockManager() throws Exception {
		Field field = ServerSideProcessor.class.getDeclaredField("lockManager");
		field.setAccessible(true);
		return (LockManager) field.get(ServerSideProcessor.getInstance());
	}

	@Test
	public void aCollectionsLoadedFromDatabase() {
		Basket stored = ZConnection.getBasketStore().get("STORED");
		assertNotNull(stored);
		assertEquals(100, stored.getSymbol("IBM").getTotalQuantity(), 0);
	}

	/** The server's service registry started its services, but the one DISABLE_STARTUP_SERVICES names. */
	@Test
	public void aServicesStartedButTheDisabledOne() throws Exception {
		List<String> started = new ArrayList<String>();
		for (File log : new File(PropertyFile.getInstance().getBasketServerLogDir()).listFiles()) {
			Matcher m = Pattern.compile("Started service: (.*)").matcher(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
			while (m.find()) {
				started.add(m.group(1).trim());
			}
		}
		assertEquals("[PLUGIN_JAR_VERSION_LOGGER, SYSTEMSTATISTICSMANAGERSERVICE, ServerSideConfigManagerService, GENERALIZED_LOGGER_SERVICE, "
				+ "Shutdown Service, ALGO_SCHEDULER_SERVICE, MIGRATION_SERVICES, SMART_STACK_TRACE_SERVICE, SERVER_USERMETRICS_SERVICE]", started.toString());
	}

	/**
	 * A client hears of a new basket, its creator's, then of the fill and the position it moves; a
	 * plugin reload event reaches the server and its client, who both reply.
	 */
	@Test
	public void bClientLoadsOverRmiAndJmsAndHearsOfFills() throws Throwable {
		ServerFixture.Client client = new ServerFixture.Client();
		try {
			assertEquals("LOADED [STORED]", client.readLine("LOADED"));

			Basket basket = createBasket("B1", "MSFT", 200);
			assertEquals("BASKET B1", client.readLine("BASKET"));
			assertEquals("bs", basket.getSubID());
			assertEquals(0, GroupManager.getInstance().getBasketsForUser("nobody").length);
			Wave wave = inproc().sendWave(wave(basket, "MSFT", 200, "ORD1"));
			String order = fixOrders.poll(30, TimeUnit.SECONDS);
			assertNotNull("order at the FIX peer", order);
			assertTrue(order, order.contains("\u000111=ORD1\u0001") && order.contains("\u000156=BROKER1\u0001"));
			assertEquals("EXECUTION ORD1 cum 200.0", client.readLine("EXECUTION"));
			assertEquals("POSITION MSFT 200.0", client.readLine("POSITION"));
			Ticket ticket = ZConnection.getTicketStore().get("ORD1");
			assertEquals(200, ticket.getCumQuantity(), 0);
			PositionImpl position = (PositionImpl) ZConnection.getPositionCollection().get(new PositionKey("C1", "A1", "S1", "MSFT"));
			assertEquals(200, position.getPosition(), 0);
			assertNotNull(wave);

			ClassLoader loaded = PluginManager.getInstance().getPlugin("p1").getClassLoader();
			PluginReplyEvent reply = (PluginReplyEvent) ServerFixture.publishOnConfigTopic(
					new PluginReloadEvent("p1", Collections.singletonList("global"), true, null, null), 60000);
			assertEquals("{server=succeeded: Successfully handled event, trader=succeeded: Successfully handled reload event}",
					reply.getUserIdToOutcomeEvent().toString());
			assertNotSame(loaded, PluginManager.getInstance().getPlugin("p1").getClassLoader());
		} finally {
			client.close();
		}
	}

	@Test
	public void cLockTakenListedForcedOpenAndWaveRefusedMeanwhile() throws Throwable {
		Basket basket = createBasket("B2", "ORCL", 100);
		assertTrue(lockManager().lock("trader", "B2", LockManager.LockType.BASKET, 100));
		try {
			inproc().sendWave(wave(basket, "ORCL", 100, "ORD2"));
			fail("wave on a locked basket sent");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Another user is working on basket"));
		}
		LockedObjects locked = inproc().getLockedObjects();
		assertEquals(1, locked.getLockedBasketIDList().size());
		LockedObjects.LockedItem item = (LockedObjects.LockedItem) locked.getLockedBasketIDList().get(0);
		assertEquals("B2 trader", item.getId() + " " + item.getOwner());
		inproc().forceUnlock(locked);
		assertEquals(0, inproc().getLockedObjects().getLockedBasketIDList().size());
	}

	@Test
	public void dArchivedAndUnarchived() throws Throwable {
		createBasket("B3", "SAP", 50);
		inproc().archive(new String[] {"B3"});
		inproc().doArchiving();
		assertNull(ZConnection.getBasketStore().get("B3"));
		String[] files = inproc().getArchivedFiles();
		assertEquals(1, files.length);
		inproc().importArchivedData(files[0]);
		inproc().unArchiveBaskets("bs", new String[] {"B3"}, false, files[0]);
		assertNotNull(ZConnection.getBasketStore().get("ARC_B3"));
	}

	/** ServerStartupProcess.main as README starts it: a wrong password, then the licence, stop it. */
	@Test
	public void eStartRefusesWrongPasswordThenStopsAtLicence() throws Exception {
		assertTrue(startServerProcess("wrong").endsWith("InvalidUserException: [8001] Invalid user or password"));
		assertTrue(startServerProcess("secret").contains("license key is never uploaded"));
	}

	/** The ERROR line the server stopped on; its exit status must be 1. */
	private static String startServerProcess(String password) throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DBS_User=bs", "-DBS_Password=" + password,
				"-DDB_Driver=org.h2.Driver", "-DDB_URL=" + ServerFixture.url, "-DDB_LoginUser=sa", "-DDB_LoginPassword=sa", "-DDB_User=sa",
				"-cp", System.getProperty("java.class.path"), ServerStartupProcess.class.getName()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String error = null;
		for (String line; (line = out.readLine()) != null;) {
			if (error == null && line.contains(" ERROR ")) {
				error = line.substring(line.indexOf(": ") + 2);
			}
		}
		assertEquals(1, process.waitFor());
		return error;
	}

	/** The shutdown port takes no connection from another host. */
	@Test
	public void xShutdownPortClosedToOtherHosts() throws Exception {
		TradeDatabase.assertClosedToOtherHosts(ServerFixture.shutdownPort);
	}

	/** The shutdown service in the server's RMI registry stops it. */
	@Test
	public void yShutdownOverRmiStopsServer() throws Exception {
		int rmiPort = Integer.parseInt(clientSettings.getProperty("BasketServer_PORT"));
		IShutdown shutdown = (IShutdown) RMIUtil.getRegistry("127.0.0.1", rmiPort).lookup("AldavioRemoteObject_Shutdown");
		assertNull(shutdown.shutdown());
		assertEquals(Integer.valueOf(0), exits.poll(30, TimeUnit.SECONDS));
		assertFalse("baskets locked for the shutdown", lockManager().lock("bs", "B1", LockManager.LockType.BASKET, 0));
	}

	/** The shutdown port, still listening since the exit above was only recorded, stops it too. */
	@Test
	public void zShutdownPortStopsServer() throws Exception {
		Socket socket = new Socket("127.0.0.1", ServerFixture.shutdownPort);
		socket.getOutputStream().write((ShutdownSocketClient.shutdownMessage + "\n").getBytes("US-ASCII"));
		socket.close();
		assertEquals(Integer.valueOf(0), exits.poll(30, TimeUnit.SECONDS));
	}
}
