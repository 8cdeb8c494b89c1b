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
import com.brirador.server.RepeatingGroupManager;
import com.brirador.utils.Log;
import com.brirador.utils.ServerSideDestinationEventHandler;
import com.brirador.utils.db.SessionFactory;
import com.brirador.utils.jms.JMSSource;
import com.brirador.utils.jms.StandInBroker;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.zclasses.ClorderID;
import com.brirador.zclasses.UserProfile;
import com.aldavio.base.AldavioProcess;
import com.aldavio.clientstartup.AldavioPasswordService;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.criticalalert.CriticalAlertManagerSource;
import com.aldavio.password.PasswordManagerFactory;
import com.aldavio.propertyfile.PropertyFileManagerSource;
import com.aldavio.shutdown.client.IShutdown;
import com.aldavio.userfile.UserFileManagerSource;
import com.aldavio.utils.db.connection.ServerDBConnectionSource;
import com.aldavio.utils.rmi.RMIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The basket server behind its licence check: the steps init() takes after the licence, then
 * initStartApplication(true), against H2 (shipped schema and sample users), the application-server
 * stand-in and a FIX peer that fills every order (through the Appia stand-in). A client in its own
 * JVM (ClientProbe) connects over RMI and JMS. The shutdown port ends the run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BasketServerTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Server database;
	private static String url;
	private static FileLock jmxPortLock;
	private static Properties clientSettings = new Properties();
	private static final BlockingQueue<String> fixOrders = new LinkedBlockingQueue<String>();
	private static final BlockingQueue<Integer> exits = new LinkedBlockingQueue<Integer>();
	private static int shutdownPort;
	private static int rmiPort;

	@BeforeClass
	public static void startServer() throws Exception {
		File root = folder.getRoot();
		new File(root, "conf").mkdirs();
		database = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
		url = "jdbc:h2:tcp://127.0.0.1:" + database.getPort() + "/mem:bs;MODE=Oracle;DB_CLOSE_DELAY=-1";
		Connection c = DriverManager.getConnection(url, "sa", "sa");
		RunScript.execute(c, new FileReader("src/main/resources/db/schema.sql"));
		RunScript.execute(c, new FileReader("src/main/resources/db/basketserver-user.sql"));
		// A basket stored before the start, with its symbol's position.
		c.createStatement().execute("INSERT INTO BASKETS (BASKETID, BASKETTYPE, SIDE, CUSTOMER, ACCOUNT, STRATEGY, USERID, COMPID, SUBID)"
				+ " VALUES ('STORED', '1', '1', 'C1', 'A1', 'S1', 'trader', 'BS', 'trader')");
		c.createStatement().execute("INSERT INTO BASKETSYMBOLS (BASKETID, SYMBOL, SEQNO, SYMBOLTYPE, TOTALQUANTITY, STRIKEPRICE, CUSTOMER, ACCOUNT, STRATEGY)"
				+ " VALUES ('STORED', 'IBM', 1, 1, 100, 0, 'C1', 'A1', 'S1')");
		c.close();

		// The broker on the JMX port the server's clean-up asks (one such broker on the host at a time).
		File lockFile = new File(System.getProperty("java.io.tmpdir"), "jmx-port-9999.lock");
		jmxPortLock = new RandomAccessFile(lockFile, "rw").getChannel().lock();
		StandInBroker.start(9999, clientSettings);

		ServerSocket fixPeer = new ServerSocket(0);
		startFixPeer(fixPeer);
		shutdownPort = StandInBroker.freePort();
		rmiPort = StandInBroker.freePort();
		setProperties("ROOT", root.getPath(), "BasketServer_PORT", "" + rmiPort, "BasketServer_PORT2", "" + StandInBroker.freePort(),
				"BasketServer_SHUTDOWN_PORT", "" + shutdownPort, "NETWORK_SPEED_TEST_PORT", "" + StandInBroker.freePort(),
				"java.naming.provider.url", clientSettings.getProperty("java.naming.provider.url"), "FIX_PORT", "" + fixPeer.getLocalPort(),
				"BasketServer_LOCK_TIMEOUT_SINGLE", "300", "STDOUT", "OFF",
				"DISABLE_STARTUP_SERVICES", "SUPPORT_TOOLS_LOGGING_SERVICE");
		clientSettings.setProperty("BasketServer_HOST", "127.0.0.1");
		clientSettings.setProperty("BasketServer_PORT", "" + rmiPort);
		clientSettings.setProperty("ROOT", root.getPath());

		System.setProperty("DB_Driver", "org.h2.Driver");
		System.setProperty("DB_URL", url);
		System.setProperty("DB_LoginUser", "sa");
		System.setProperty("DB_LoginPassword", "sa");
		System.setProperty("DB_User", "sa");
		System.setProperty("DB_Password", "sa");
		System.setProperty("middleware.sessions", "S1:BS:BROKER1");
		Config destination = new Config("/Destination", "BROKER1");
		destination.addChild("Sender Comp ID", "BS");
		destination.addChild("Target Comp ID", "BROKER1");
		ConfigManagerFactory.getInstance().getConfigManager().saveConfigs(Collections.singleton(destination));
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

		// ServerStartupProcess.init() after the licence check: login, properties, connection.
		AldavioProcess.getInstance().setProcessCode(AldavioProcess.ProcessCode.BASKET_SERVER);
		SessionFactory.initLoginSession("org.h2.Driver", url, "sa", "sa");
		UserProfile up = UserProfile.login("bs", AldavioPasswordService.hashAndHex("bs" + "secret"));
		SessionFactory.initUserSession("org.h2.Driver", url, "sa", up.getDbPassword());
		SessionFactory.getUserSession().prepareUserProfile(up);
		PropertyFile props = PropertyFile.getInstance();
		props.init(up.getUserProperties());
		props.setIsServer(true);
		Log.init(props.getBasketServerLogDir());
		ZConnection zconn = ZConnection.getInstance();
		zconn.initialize();
		zconn.setProperties();
		zconn.initUserProfile(up);
		ServerDBConnectionSource.start();
		PasswordManagerFactory.getManager();
		RepeatingGroupManager.getInstance();
		CriticalAlertManagerSource.getManager();
		PropertyFileManagerSource.getManager();
		UserFileManagerSource.getManager();
		JMSSource.setJndiProperties(props.getProperties());
		JMSSource.setTopicConnectionUserName(up.getSubId());
		zconn.loadFXQuoteManager();
		zconn.connectServices();
		zconn.initializeQuoteAdapter();
		ServerSideDestinationEventHandler.registerDestinationConfigListener();
		zconn.connectDataBase();
		ServerStartupProcess.setupSystemHealthStatusListener();
		ServerStartupProcess server = new ServerStartupProcess();
		Field singleton = ServerStartupProcess.class.getDeclaredField("singleton");
		singleton.setAccessible(true);
		singleton.set(null, server);
		server.initStartApplication(true);
		server.startService();
		assertEquals("bs-0", ClorderID.getInstance().getUniqueValue((short) 1));
	}

	@AfterClass
	public static void stop() throws Exception {
		System.setSecurityManager(null);
		database.stop();
		jmxPortLock.release();
	}

	/** The FIX peer: each order line (35=D) is answered by an execution filling it. */
	private static void startFixPeer(final ServerSocket fixPeer) {
		Thread thread = new Thread("FIX peer") {
			public void run() {
				try {
					Socket socket = fixPeer.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
					PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1"), true);
					int execID = 0;
					for (String line; (line = in.readLine()) != null;) {
						Map<String, String> f = new HashMap<String, String>();
						for (String field : line.split("\u0001")) {
							int eq = field.indexOf('=');
							f.put(field.substring(0, eq), field.substring(eq + 1));
						}
						if ("D".equals(f.get("35"))) {
							fixOrders.add(line);
							out.print("8=FIX.4.2\u000135=8\u000149=BROKER1\u000156=BS\u000111=" + f.get("11") + "\u000137=O" + execID
									+ "\u000117=E" + (++execID) + "\u000120=0\u0001150=2\u000139=2\u000155=" + f.get("55") + "\u000154=" + f.get("54")
									+ "\u000138=" + f.get("38") + "\u000132=" + f.get("38") + "\u000131=10\u000114=" + f.get("38")
									+ "\u0001151=0\u00016=10\u0001\n");
							out.flush();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private static void setProperties(String... properties) throws Exception {
		Connection c = DriverManager.getConnection(url, "sa", "sa");
		PreparedStatement statement = c.prepareStatement("MERGE INTO USERPROPERTIES (USERID, PROPERTYNAME, PROPERTYVALUE) KEY (USERID, PROPERTYNAME) VALUES ('bs', ?, ?)");
		for (int i = 0; i < properties.length; i += 2) {
			statement.setString(1, properties[i]);
			statement.setString(2, properties[i + 1]);
			statement.executeUpdate();
		}
		c.close();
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

	/** The shutdown service in the server's RMI registry stops it. */
	@Test
	public void yShutdownOverRmiStopsServer() throws Exception {
		IShutdown shutdown = (IShutdown) RMIUtil.getRegistry("127.0.0.1", rmiPort).lookup("AldavioRemoteObject_Shutdown");
		assertNull(shutdown.shutdown());
		assertEquals(Integer.valueOf(0), exits.poll(30, TimeUnit.SECONDS));
		assertFalse("baskets locked for the shutdown", lockManager().lock("bs", "B1", LockManager.LockType.BASKET, 0));
	}

	/** The shutdown port, still listening since the exit above was only recorded, stops it too. */
	@Test
	public void zShutdownPortStopsServer() throws Exception {
		Socket socket = new Socket("127.0.0.1", shutdownPort);
		socket.getOutputStream().write((ShutdownSocketClient.shutdownMessage + "\n").getBytes("US-ASCII"));
		socket.close();
		assertEquals(Integer.valueOf(0), exits.poll(30, TimeUnit.SECONDS));
	}
}
