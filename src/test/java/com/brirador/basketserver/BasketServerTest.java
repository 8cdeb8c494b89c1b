package com.brirador.basketserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirador.base.Basket;
import com.brirador.base.BasketData;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.MessageBean;
import com.brirador.base.PositionImpl;
import com.brirador.base.PositionKey;
import com.brirador.base.Ticket;
import com.brirador.base.Wave;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.jms.StandInBroker;
import com.brirador.zclasses.ClorderID;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The basket server behind its licence check (ServerHarness: the steps init() takes after the
 * licence) against H2 (shipped schema and sample users), the application-server stand-in and a FIX
 * peer that fills every order (through the Appia stand-in). A client in its own
 * JVM (ClientProbe) connects over RMI and JMS. The shutdown port ends the run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BasketServerTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Server[] database = new Server[1];
	private static String url;
	private static FileLock jmxPortLock;
	private static Properties clientSettings = new Properties();
	private static final BlockingQueue<String> fixOrders = new LinkedBlockingQueue<String>();
	private static final BlockingQueue<Integer> exits = new LinkedBlockingQueue<Integer>();
	private static int shutdownPort;

	@BeforeClass
	public static void startServer() throws Throwable {
		File root = folder.getRoot();
		new File(root, "conf").mkdirs();
		url = ServerHarness.startDatabase(database);
		// A basket stored before the start, with its symbol's position.
		Connection c = DriverManager.getConnection(url, "sa", "sa");
		c.createStatement().execute("INSERT INTO BASKETS (BASKETID, BASKETTYPE, SIDE, CUSTOMER, ACCOUNT, STRATEGY, USERID, COMPID, SUBID)"
				+ " VALUES ('STORED', '1', '1', 'C1', 'A1', 'S1', 'trader', 'BS', 'trader')");
		c.createStatement().execute("INSERT INTO BASKETSYMBOLS (BASKETID, SYMBOL, SEQNO, SYMBOLTYPE, TOTALQUANTITY, STRIKEPRICE, CUSTOMER, ACCOUNT, STRATEGY)"
				+ " VALUES ('STORED', 'IBM', 1, 1, 100, 0, 'C1', 'A1', 'S1')");
		c.close();
		jmxPortLock = ServerHarness.startBroker(clientSettings);

		ServerSocket fixPeer = new ServerSocket(0);
		ServerHarness.startFixPeer(fixPeer, fixOrders);
		shutdownPort = StandInBroker.freePort();
		int rmiPort = StandInBroker.freePort();
		ServerHarness.setProperties("bs", "ROOT", root.getPath(), "BasketServer_PORT", "" + rmiPort, "BasketServer_PORT2", "" + StandInBroker.freePort(),
				"BasketServer_SHUTDOWN_PORT", "" + shutdownPort, "NETWORK_SPEED_TEST_PORT", "" + StandInBroker.freePort(),
				"java.naming.provider.url", clientSettings.getProperty("java.naming.provider.url"), "FIX_PORT", "" + fixPeer.getLocalPort(),
				"BasketServer_LOCK_TIMEOUT_SINGLE", "300", "STDOUT", "OFF");
		clientSettings.setProperty("BasketServer_HOST", "127.0.0.1");
		clientSettings.setProperty("BasketServer_PORT", "" + rmiPort);
		clientSettings.setProperty("ROOT", root.getPath());

		// The server ends with System.exit: the test records the status instead. The security
		// manager is the one the server would install (all permissions by the shipped policy).
		System.setProperty("java.security.policy", "src/main/resources/security/trademonitor.policy");
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
		ServerHarness.startBehindLicence("bs", "secret", new ServerStartupProcess());
		assertEquals("bs-0", ClorderID.getInstance().getUniqueValue((short) 1));
	}

	@AfterClass
	public static void stop() throws Exception {
		System.setSecurityManager(null);
		database[0].stop();
		jmxPortLock.release();
	}

	private static IClientSideProtocolDriver inproc() {
		return ZConnection.getInstance().getClientSideConnection();
	}

	/** A basket of one symbol, made through the server's in-process client. */
	private static Basket createBasket(String id, String symbol, int quantity) throws Throwable {
		BasketData data = new BasketData(id, "1", "C1", "A1", "S1", "1");
		data.getSymbols().add(BasketSymbolStatus.createBasketSymbolStatus(symbol, quantity, 0, 1));
		return inproc().createBasket(data);
	}

	/** A wave of one order for the basket's symbol, to BROKER1. */
	private static Wave wave(Basket basket, String symbol, int quantity, String clOrdID) {
		ZOrder order = new ZOrder("35=D\u000111=" + clOrdID + "\u000155=" + symbol + "\u000154=1\u000138=" + quantity + "\u000140=1\u0001", "\u0001");
		order.TicketID = clOrdID;
		order.setDestinationName("BROKER1");
		List<ZOrder> orders = new ArrayList<ZOrder>();
		orders.add(order);
		return basket.createWave(basket.getNewWaveID(), new MessageBean(basket.getID(), null, (short) 1, orders));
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

	@Test
	public void bClientLoadsOverRmiAndJmsAndHearsOfFills() throws Throwable {
		File settings = new File(folder.getRoot(), "client.properties");
		clientSettings.store(new FileOutputStream(settings), null);
		Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				ClientProbe.class.getName(), settings.getPath()).redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(client.getInputStream()));
			assertEquals("LOADED [STORED]", readLine(out, "LOADED"));

			Basket basket = createBasket("B1", "MSFT", 200);
			assertEquals("BASKET B1", readLine(out, "BASKET"));
			Wave wave = inproc().sendWave(wave(basket, "MSFT", 200, "ORD1"));
			String order = fixOrders.poll(30, TimeUnit.SECONDS);
			assertNotNull("order at the FIX peer", order);
			assertTrue(order, order.contains("\u000111=ORD1\u0001") && order.contains("\u000156=BROKER1\u0001"));
			assertEquals("EXECUTION ORD1 cum 200.0", readLine(out, "EXECUTION"));
			Ticket ticket = ZConnection.getTicketStore().get("ORD1");
			assertEquals(200, ticket.getCumQuantity(), 0);
			PositionImpl position = (PositionImpl) ZConnection.getPositionCollection().get(new PositionKey("C1", "A1", "S1", "MSFT"));
			assertEquals(200, position.getPosition(), 0);
			assertNotNull(wave);
		} finally {
			client.destroyForcibly();
		}
	}

	private static String readLine(BufferedReader out, String prefix) throws Exception {
		for (String line; (line = out.readLine()) != null;) {
			System.out.println("client: " + line);
			if (line.startsWith(prefix)) {
				return line;
			}
		}
		fail("client ended before " + prefix);
		return null;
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
				"-DDB_Driver=org.h2.Driver", "-DDB_URL=" + url, "-DDB_LoginUser=sa", "-DDB_LoginPassword=sa", "-DDB_User=sa",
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

	@Test
	public void zShutdownPortStopsServer() throws Exception {
		Socket socket = new Socket("127.0.0.1", shutdownPort);
		socket.getOutputStream().write((ShutdownSocketClient.shutdownMessage + "\n").getBytes("US-ASCII"));
		socket.close();
		assertEquals(Integer.valueOf(0), exits.poll(30, TimeUnit.SECONDS));
		assertFalse("baskets locked for the shutdown", lockManager().lock("bs", "B1", LockManager.LockType.BASKET, 0));
	}
}
