package com.brirador.basketserver;

import static org.junit.Assert.fail;

import com.brirador.base.BasketEvent;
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
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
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

import org.h2.tools.RunScript;
import org.h2.tools.Server;

/**
 * Test helper: what the basket-server tests set up around a server (H2 with the shipped schema and
 * sample users, the application-server stand-in, a FIX peer) and the server's start behind its
 * licence check, the steps init() takes after the licence. Its main runs one server that way in a
 * JVM of its own: args user, password, and secondary for a SecondaryServerStartupProcess.
 */
public class ServerHarness {

	/** An H2 server on a free port holding the schema and the sample users; the JDBC URL. */
	static String startDatabase(Server[] database) throws Exception {
		database[0] = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
		String url = "jdbc:h2:tcp://127.0.0.1:" + database[0].getPort() + "/mem:bs;MODE=Oracle;DB_CLOSE_DELAY=-1";
		Connection c = DriverManager.getConnection(url, "sa", "sa");
		for (String script : new String[] {"schema", "basketserver-user", "basketserver-ha-users"}) {
			RunScript.execute(c, new FileReader("src/main/resources/db/" + script + ".sql"));
		}
		c.close();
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
		return url;
	}

	/**
	 * The broker on the JMX port the server's clean-up asks, under the lock that keeps it the one
	 * such broker on the host; settings gets its naming provider URL.
	 */
	static FileLock startBroker(Properties settings) throws Exception {
		File lockFile = new File(System.getProperty("java.io.tmpdir"), "jmx-port-9999.lock");
		FileLock lock = new RandomAccessFile(lockFile, "rw").getChannel().lock();
		StandInBroker.start(9999, settings);
		return lock;
	}

	/** The FIX peer: each order line (35=D) is answered by an execution filling it; any number of connections. */
	static void startFixPeer(final ServerSocket fixPeer, final BlockingQueue<String> orders) {
		Thread thread = new Thread("FIX peer") {
			public void run() {
				try {
					while (true) {
						answer(fixPeer.accept(), orders);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private static void answer(final Socket socket, final BlockingQueue<String> orders) {
		Thread thread = new Thread("FIX peer connection") {
			public void run() {
				try {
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
							orders.add(line);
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

	/** Sets the user's settings, name and value in turn. */
	static void setProperties(String user, String... properties) throws Exception {
		Connection c = DriverManager.getConnection(System.getProperty("DB_URL"), "sa", "sa");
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
	 * ServerStartupProcess.init() after the licence check: log-in, settings, connections, then the
	 * application (initApplicaion) and the services, the server being its class's singleton.
	 */
	static void startBehindLicence(String user, String password, ServerStartupProcess server) throws Throwable {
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

	/** A server run by main in a JVM of its own, its output and errors together. */
	static Process startServer(String user, String password, String kind) throws Exception {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.security.manager=allow",
				"-Djava.security.policy=src/main/resources/security/trademonitor.policy", "-DDB_URL=" + System.getProperty("DB_URL"),
				"-Dmiddleware.sessions=" + System.getProperty("middleware.sessions"), "-cp", System.getProperty("java.class.path"),
				ServerHarness.class.getName(), user, password, kind).redirectErrorStream(true).start();
	}

	/** Reads the server's output until each text has been in a line, in any order. */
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
		ServerStartupProcess server;
		if ("secondary".equals(args[2])) {
			Constructor<SecondaryServerStartupProcess> constructor = SecondaryServerStartupProcess.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			server = constructor.newInstance();
		} else {
			server = new ServerStartupProcess();
		}
		startBehindLicence(args[0], args[1], server);
	}
}
