package com.brirador.basketserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brirador.base.Basket;
import com.brirador.base.BasketData;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.MessageBean;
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
import com.aldavio.userfile.UserFileManagerSource;
import com.aldavio.utils.db.connection.ServerDBConnectionSource;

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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

/**
 * Test helper: the basket server behind its licence check, in the test's JVM. start() takes the
 * steps init() takes after the licence, then initStartApplication(true), against H2 (shipped
 * schema and sample users), the application-server stand-in and a FIX peer (through the Appia
 * stand-in) that fills every order, or only acknowledges it while fill is false, and answers each
 * cancel by cancelling. A client in its own JVM (ClientProbe) connects over RMI and JMS.
 */
public class ServerFixture {
	public static String url;
	public static int shutdownPort;
	public static volatile boolean fill = true;
	/** The order (35=D) and cancel (35=F) lines the FIX peer received. */
	public static final BlockingQueue<String> fixOrders = new LinkedBlockingQueue<String>();
	public static final BlockingQueue<Integer> exits = new LinkedBlockingQueue<Integer>();
	private static final Properties clientSettings = new Properties();
	private static File root;
	private static Server database;
	private static FileLock jmxPortLock;

	public static void start(File folder) throws Exception {
		root = folder;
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
		int rmiPort = StandInBroker.freePort();
		setProperties("ROOT", root.getPath(), "BasketServer_PORT", "" + rmiPort, "BasketServer_PORT2", "" + StandInBroker.freePort(),
				"BasketServer_SHUTDOWN_PORT", "" + shutdownPort, "NETWORK_SPEED_TEST_PORT", "" + StandInBroker.freePort(),
				"java.naming.provider.url", clientSettings.getProperty("java.naming.provider.url"), "FIX_PORT", "" + fixPeer.getLocalPort(),
				"BasketServer_LOCK_TIMEOUT_SINGLE", "300", "STDOUT", "OFF");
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

	/** The lock on the JMX port is held until the JVM, and with it the broker, has ended. */
	public static void stop() throws Exception {
		System.setSecurityManager(null);
		database.stop();
	}

	/** The FIX peer: each order line (35=D) is answered by an execution, each cancel (35=F) by one cancelling. */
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
						String head = "8=FIX.4.2\u000135=8\u000149=BROKER1\u000156=BS\u000111=" + f.get("11") + "\u000137=O" + execID + "\u000117=E"
								+ (++execID) + "\u000120=0\u000155=" + f.get("55") + "\u000154=" + f.get("54") + "\u000138=" + f.get("38");
						if ("D".equals(f.get("35"))) {
							fixOrders.add(line);
							out.print(head + (fill ? "\u0001150=2\u000139=2\u000132=" + f.get("38") + "\u000131=10\u000114=" + f.get("38") + "\u0001151=0\u00016=10"
									: "\u0001150=0\u000139=0\u000132=0\u000131=0\u000114=0\u0001151=" + f.get("38") + "\u00016=0") + "\u0001\n");
						} else if ("F".equals(f.get("35"))) {
							fixOrders.add(line);
							out.print(head + "\u000141=" + f.get("41") + "\u0001150=4\u000139=4\u000132=0\u000131=0\u000114=0\u0001151=0\u00016=0\u0001\n");
						}
						out.flush();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	static void setProperties(String... properties) throws Exception {
		Connection c = DriverManager.getConnection(url, "sa", "sa");
		PreparedStatement statement = c.prepareStatement("MERGE INTO USERPROPERTIES (USERID, PROPERTYNAME, PROPERTYVALUE) KEY (USERID, PROPERTYNAME) VALUES ('bs', ?, ?)");
		for (int i = 0; i < properties.length; i += 2) {
			statement.setString(1, properties[i]);
			statement.setString(2, properties[i + 1]);
			statement.executeUpdate();
		}
		c.close();
	}

	static IClientSideProtocolDriver inproc() {
		return ZConnection.getInstance().getClientSideConnection();
	}

	/** A basket of one symbol, made through the server's in-process client. */
	static Basket createBasket(String id, String symbol, int quantity) throws Throwable {
		BasketData data = new BasketData(id, "1", "C1", "A1", "S1", "1");
		data.getSymbols().add(BasketSymbolStatus.createBasketSymbolStatus(symbol, quantity, 0, 1));
		return inproc().createBasket(data);
	}

	/** An order to BROKER1 of the FIX fields given (|-separated, without 35 and 11), its ticket named as the order. */
	static ZOrder order(String clOrdID, String fields) {
		ZOrder order = new ZOrder("35=D\u000111=" + clOrdID + "\u0001" + fields.replace('|', '\u0001') + "\u0001", "\u0001");
		order.TicketID = clOrdID;
		order.setDestinationName("BROKER1");
		return order;
	}

	/** A wave of one order for the basket. */
	static Wave wave(Basket basket, String fields, String clOrdID) {
		List<ZOrder> orders = new ArrayList<ZOrder>();
		orders.add(order(clOrdID, fields));
		return basket.createWave(basket.getNewWaveID(), new MessageBean(basket.getID(), null, (short) 1, orders));
	}

	/** A market buy of the symbol. */
	static Wave wave(Basket basket, String symbol, int quantity, String clOrdID) {
		return wave(basket, "55=" + symbol + "|54=1|38=" + quantity + "|40=1", clOrdID);
	}

	/** ClientProbe in its own JVM, connected as user trader. */
	static class Client {
		private final Process process;
		private final BufferedReader out;

		Client() throws Exception {
			File settings = new File(root, "client.properties");
			clientSettings.store(new FileOutputStream(settings), null);
			process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					ClientProbe.class.getName(), settings.getPath()).redirectErrorStream(true).start();
			out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		}

		/** The next line of the client's output that starts with the prefix. */
		String readLine(String prefix) throws Exception {
			for (String line; (line = out.readLine()) != null;) {
				System.out.println("client: " + line);
				if (line.startsWith(prefix)) {
					return line;
				}
			}
			fail("client ended before " + prefix);
			return null;
		}

		void send(String request) throws Exception {
			process.getOutputStream().write((request + "\n").getBytes());
			process.getOutputStream().flush();
		}

		/** Ends the client, which disconnects first (its output is read meanwhile, so that it cannot block). */
		void close() throws Exception {
			process.getOutputStream().close();
			Thread drain = new Thread() {
				public void run() {
					try {
						while (out.readLine() != null) {
						}
					} catch (Exception e) {
					}
				}
			};
			drain.setDaemon(true);
			drain.start();
			if (!process.waitFor(30, TimeUnit.SECONDS)) {
				process.destroyForcibly();
			}
		}
	}
}
