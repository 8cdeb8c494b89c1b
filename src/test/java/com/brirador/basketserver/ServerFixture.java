package com.brirador.basketserver;

import static org.junit.Assert.fail;

import com.brirador.base.Basket;
import com.brirador.base.BasketData;
import com.brirador.base.BasketEvent;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.MessageBean;
import com.brirador.base.Wave;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.RepeatingGroupManager;
import com.brirador.utils.BasketCollectionListener;
import com.brirador.utils.Log;
import com.brirador.utils.ServerSideDestinationEventHandler;
import com.brirador.utils.db.SessionFactory;
import com.brirador.utils.jms.JMSSource;
import com.brirador.utils.jms.StandInBroker;
import com.brirador.utils.properties.PropertyFile;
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
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

/**
 * Test helper shared by the server-level tests: what surrounds a basket server (H2 with the shipped
 * schema, the sample users (tm too) and a basket STORED; the application-server stand-in on JMX port 9999;
 * a FIX peer through the Appia stand-in that fills every order, or only acknowledges it while fill
 * is false, and answers each cancel by cancelling), the server's start behind its licence check
 * (the steps init() takes after the licence), in the test's JVM or, by main, in one of its own
 * (args user, password, and secondary for a SecondaryServerStartupProcess), and a client in its
 * own JVM (ClientProbe) over RMI and JMS.
 */
public class ServerFixture {
	public static String url;
	public static int shutdownPort;
	public static int fixPort;
	public static volatile boolean fill = true;
	/** The order (35=D, 35=E), cancel (35=F, 35=K) and replace (35=G) lines the FIX peer received. */
	public static final BlockingQueue<String> fixOrders = new LinkedBlockingQueue<String>();
	/** The FIX peer's writer on its latest connection, to send messages to the server. */
	static volatile PrintWriter peer;
	public static final BlockingQueue<Integer> exits = new LinkedBlockingQueue<Integer>();
	/** The orders of each order list (by ListID) the FIX peer received. */
	private static final Map<String, List<Map<String, String>>> orderLists = new HashMap<String, List<Map<String, String>>>();
	/** The naming provider URL, and the host and port of user bs's registry once started. */
	public static final Properties clientSettings = new Properties();
	private static File root;
	private static Server database;
	private static FileLock jmxPortLock;

	/** The database, the broker and the FIX peer, with ROOT root and the conf folder in it. */
	public static void startSurroundings(File folder) throws Exception {
		root = folder;
		new File(root, "conf").mkdirs();
		database = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
		url = "jdbc:h2:tcp://127.0.0.1:" + database.getPort() + "/mem:bs;MODE=Oracle;DB_CLOSE_DELAY=-1";
		Connection c = DriverManager.getConnection(url, "sa", "sa");
		for (String script : new String[] {"schema", "basketserver-user", "basketserver-ha-users", "trademonitor-user"}) {
			RunScript.execute(c, new FileReader("src/main/resources/db/" + script + ".sql"));
		}
		// A basket stored before the start, with its symbol's position.
		c.createStatement().execute("INSERT INTO BASKETS (BASKETID, BASKETTYPE, SIDE, CUSTOMER, ACCOUNT, STRATEGY, USERID, COMPID, SUBID)"
				+ " VALUES ('STORED', '1', '1', 'C1', 'A1', 'S1', 'trader', 'BS', 'trader')");
		c.createStatement().execute("INSERT INTO BASKETSYMBOLS (BASKETID, SYMBOL, SEQNO, SYMBOLTYPE, TOTALQUANTITY, STRIKEPRICE, CUSTOMER, ACCOUNT, STRATEGY)"
				+ " VALUES ('STORED', 'IBM', 1, 1, 100, 0, 'C1', 'A1', 'S1')");
		c.close();
		System.setProperty("DB_Driver", "org.h2.Driver");
		System.setProperty("DB_URL", url);
		System.setProperty("DB_LoginUser", "sa");
		System.setProperty("DB_LoginPassword", "sa");
		System.setProperty("DB_User", "sa");
		System.setProperty("DB_Password", "sa");
		System.setProperty("middleware.sessions", "S1:BS:BROKER1");
		startBroker(clientSettings);
		Config destination = new Config("/Destination", "BROKER1");
		destination.addChild("Sender Comp ID", "BS");
		destination.addChild("Target Comp ID", "BROKER1");
		ConfigManagerFactory.getInstance().getConfigManager().saveConfigs(Collections.singleton(destination));
		ServerSocket fixPeer = new ServerSocket(0);
		fixPort = fixPeer.getLocalPort();
		startFixPeer(fixPeer);
	}

	/**
	 * The broker on the JMX port the server's clean-up asks, under the file lock that keeps it the
	 * one such broker on the host. The lock is held until this JVM, and with it the broker, ends.
	 */
	static void startBroker(Properties settings) throws Exception {
		File lockFile = new File(System.getProperty("java.io.tmpdir"), "jmx-port-9999.lock");
		jmxPortLock = new RandomAccessFile(lockFile, "rw").getChannel().lock();
		StandInBroker.start(9999, settings);
	}

	/**
	 * Starts the server as user bs in this JVM under ROOT folder, with these settings of bs added
	 * (name, value, ...), without a trade monitor unless they give one. System.exit is recorded in
	 * exits instead of ending the JVM.
	 */
	public static ServerStartupProcess start(File folder, String... properties) throws Exception {
		startSurroundings(folder);
		shutdownPort = StandInBroker.freePort();
		int rmiPort = StandInBroker.freePort();
		setProperties("bs", "ROOT", root.getPath(), "BasketServer_PORT", "" + rmiPort, "BasketServer_PORT2", "" + StandInBroker.freePort(),
				"BasketServer_SHUTDOWN_PORT", "" + shutdownPort, "NETWORK_SPEED_TEST_PORT", "" + StandInBroker.freePort(),
				"java.naming.provider.url", clientSettings.getProperty("java.naming.provider.url"), "FIX_PORT", "" + fixPort,
				"BasketServer_LOCK_TIMEOUT_SINGLE", "300", "STDOUT", "OFF", "TM_ENABLED", "false");
		setProperties("bs", properties);
		clientSettings.setProperty("BasketServer_HOST", "127.0.0.1");
		clientSettings.setProperty("BasketServer_PORT", "" + rmiPort);
		clientSettings.setProperty("ROOT", root.getPath());
		// The security manager is the one the server would install (all permissions by the shipped policy).
		System.setProperty("java.security.policy", "src/main/resources/security/trademonitor.policy");
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
		ServerStartupProcess server = new ServerStartupProcess();
		startBehindLicence("bs", "secret", server);
		return server;
	}

	public static void stop() throws Exception {
		System.setSecurityManager(null);
		if (database != null) {
			database.stop();
		}
	}

	/**
	 * ServerStartupProcess.init() after the licence check: log-in, settings, connections, then the
	 * application (initApplicaion) and the services, the server being its class's singleton.
	 */
	static void startBehindLicence(String user, String password, ServerStartupProcess server) throws Exception {
		Field singleton = server.getClass().getDeclaredField("singleton");
		singleton.setAccessible(true);
		singleton.set(null, server);
		AldavioProcess.getInstance().setProcessCode(AldavioProcess.ProcessCode.BASKET_SERVER);
		String url = System.getProperty("DB_URL");
		SessionFactory.initLoginSession("org.h2.Driver", url, "sa", "sa");
		UserProfile up = UserProfile.login(user, AldavioPasswordService.hashAndHex(user + password));
		System.setProperty("DB_Password", up.getDbPassword());
		SessionFactory.initUserSession("org.h2.Driver", url, "sa", up.getDbPassword());
		SessionFactory.getUserSession().prepareUserProfile(up);
		PropertyFile props = PropertyFile.getInstance();
		props.init(up.getUserProperties());
		server.updateProperties();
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
		server.initApplicaion();
		server.startService();
	}

	/** Sets the user's settings, name and value in turn. */
	public static void setProperties(String user, String... properties) throws Exception {
		Connection c = DriverManager.getConnection(url, "sa", "sa");
		PreparedStatement statement = c.prepareStatement("MERGE INTO USERPROPERTIES (USERID, PROPERTYNAME, PROPERTYVALUE) KEY (USERID, PROPERTYNAME) VALUES (?, ?, ?)");
		statement.setString(1, user);
		for (int i = 0; i < properties.length; i += 2) {
			statement.setString(2, properties[i]);
			statement.setString(3, properties[i + 1]);
			statement.executeUpdate();
		}
		c.close();
	}

	/**
	 * Publishes the object on topic/configTopic, then gives the object of the reply to it (the
	 * message of that correlation ID) or null when none comes within replyMillis.
	 */
	static Object publishOnConfigTopic(Serializable object, long replyMillis) throws Exception {
		Properties naming = new Properties();
		naming.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.naming.remote.client.InitialContextFactory");
		naming.setProperty(Context.PROVIDER_URL, clientSettings.getProperty("java.naming.provider.url"));
		Context context = new InitialContext(naming);
		TopicConnection connection = ((TopicConnectionFactory) context.lookup("ConnectionFactory")).createTopicConnection();
		try {
			TopicSession session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
			Topic topic = (Topic) context.lookup("topic/configTopic");
			TopicSubscriber replies = session.createSubscriber(topic);
			connection.start();
			ObjectMessage message = session.createObjectMessage(object);
			session.createPublisher(topic).publish(message);
			for (long end = System.currentTimeMillis() + replyMillis; System.currentTimeMillis() < end;) {
				Message reply = replies.receive(1000);
				if (reply != null && message.getJMSMessageID().equals(reply.getJMSCorrelationID())) {
					return ((ObjectMessage) reply).getObject();
				}
			}
			return null;
		} finally {
			connection.close();
		}
	}

	/**
	 * The FIX peer, for any number of connections: each order (35=D) is answered by an execution, each cancel (35=F) by one cancelling,
	 * an order list (35=E) by acknowledging each of its orders and a list cancel (35=K) by cancelling each.
	 */
	private static void startFixPeer(final ServerSocket fixPeer) {
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = fixPeer.accept();
						daemon(new Runnable() {
							public void run() {
								answer(socket);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static void answer(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1"), true);
			peer = out;
			int execID = 0;
			for (String line; (line = in.readLine()) != null;) {
				Map<String, String> f = new HashMap<String, String>();
				for (String field : line.split("\u0001")) {
					int eq = field.indexOf('=');
					f.put(field.substring(0, eq), field.substring(eq + 1));
				}
				if (answerList(line, f, out)) {
					continue;
				}
				String head = "8=FIX.4.2\u000135=8\u000149=BROKER1\u000156=BS\u000111=" + f.get("11") + "\u000137=O" + execID + "\u000117=E"
						+ (++execID) + "\u000120=0\u000155=" + f.get("55") + "\u000154=" + f.get("54") + "\u000138=" + f.get("38");
				if ("D".equals(f.get("35"))) {
					fixOrders.add(line);
					out.print(head + (fill ? "\u0001150=2\u000139=2\u000132=" + f.get("38") + "\u000131=10\u000114=" + f.get("38") + "\u0001151=0\u00016=10"
							: "\u0001150=0\u000139=0\u000132=0\u000131=0\u000114=0\u0001151=" + f.get("38") + "\u00016=0") + "\u0001\n");
				} else if ("F".equals(f.get("35")) || "G".equals(f.get("35"))) {
					fixOrders.add(line);
					out.print(head + "\u000141=" + f.get("41") + ("F".equals(f.get("35")) ? "\u0001150=4\u000139=4\u0001151=0" : "\u0001150=5\u000139=0\u0001151="
							+ f.get("38")) + "\u000132=0\u000131=0\u000114=0\u00016=0\u0001\n");
				}
				out.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Answers an order list or a list cancel (see startFixPeer); false for a line of another type. */
	private static synchronized boolean answerList(String line, Map<String, String> f, PrintWriter out) {
		String type = f.get("35");
		if (!"E".equals(type) && !"K".equals(type)) {
			return false;
		}
		fixOrders.add(line);
		if ("E".equals(type)) {
			List<Map<String, String>> orders = new ArrayList<Map<String, String>>();
			for (String group : line.substring(line.indexOf("\u000111=") + 1).split("\u0001(?=11=)")) {
				Map<String, String> o = new HashMap<String, String>();
				for (String field : group.split("\u0001")) {
					o.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
				}
				orders.add(o);
			}
			orderLists.put(f.get("66"), orders);
		}
		for (Map<String, String> o : orderLists.get(f.get("66"))) {
			out.print("8=FIX.4.2\u000135=8\u000149=BROKER1\u000156=BS\u000111=" + o.get("11") + "\u000137=L" + o.get("11") + "\u000117=" + type + o.get("11")
					+ "\u000120=0\u000155=" + o.get("55") + "\u000154=" + o.get("54") + "\u000138=" + o.get("38")
					+ ("E".equals(type) ? "\u0001150=0\u000139=0\u0001151=" + o.get("38") : "\u0001150=4\u000139=4\u0001151=0") + "\u000132=0\u000131=0\u000114=0\u00016=0\u0001\n");
		}
		out.flush();
		return true;
	}

	/** Sends the FIX fields given (|-separated, from 35 on) as BROKER1 on the FIX peer's last connection. */
	static void send(String fields) {
		peer.print("8=FIX.4.2\u000149=BROKER1\u000156=BS\u0001" + fields.replace('|', '\u0001') + "\u0001\n");
		peer.flush();
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable, "FIX peer");
		thread.setDaemon(true);
		thread.start();
	}

	static ClientSideInProcDriver inproc() {
		return (ClientSideInProcDriver) ZConnection.getInstance().getClientSideConnection();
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

	/** Reads a server's output until each text has been in a line, in any order. */
	static void readLines(BufferedReader out, String... texts) throws Exception {
		List<String> missing = new ArrayList<String>(Arrays.asList(texts));
		for (String line; !missing.isEmpty() && (line = out.readLine()) != null;) {
			System.out.println("server: " + line);
			for (Iterator<String> i = missing.iterator(); i.hasNext();) {
				if (line.contains(i.next())) {
					i.remove();
				}
			}
		}
		if (!missing.isEmpty()) {
			fail("server ended before " + missing);
		}
	}

	/** ClientProbe in its own JVM, connected as user trader. */
	static class Client {
		private final Process process;
		final BufferedReader out;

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

	/** A server run by main in a JVM of its own, its output and errors together. */
	static Process startServer(String user, String password, String kind) throws Exception {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.security.manager=allow",
				"-Djava.security.policy=src/main/resources/security/trademonitor.policy", "-DDB_URL=" + url,
				"-Dmiddleware.sessions=" + System.getProperty("middleware.sessions"), "-cp", System.getProperty("java.class.path"),
				ServerFixture.class.getName(), user, password, kind).redirectErrorStream(true).start();
	}

	/** Runs a server (args user, password, kind), printing BASKET and the ID of each basket added to it. */
	public static void main(String[] args) throws Throwable {
		System.setProperty("DB_Driver", "org.h2.Driver");
		System.setProperty("DB_LoginUser", "sa");
		System.setProperty("DB_LoginPassword", "sa");
		System.setProperty("DB_User", "sa");
		ZConnection.getBasketStore().addListener(new BasketCollectionListener() {
			public void basketAdded(BasketEvent event) {
				System.out.println("BASKET " + event.getBaskets()[0].getID());
			}

			public void basketDeleted(BasketEvent event) {
			}
		});
		Constructor<? extends ServerStartupProcess> constructor = ("secondary".equals(args[2]) ? SecondaryServerStartupProcess.class
				: ServerStartupProcess.class).getDeclaredConstructor();
		constructor.setAccessible(true);
		startBehindLicence(args[0], args[1], constructor.newInstance());
	}
}
