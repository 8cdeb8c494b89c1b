package com.brirador.basketserver;

import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.RepeatingGroupManager;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

/**
 * Test helper: the basket server in the test's JVM, behind its licence check. H2 over TCP with
 * the shipped schema and sample users, the application-server stand-in (on JMX port 9999, under
 * the file lock ${java.io.tmpdir}/jmx-port-9999.lock), a FIX peer that fills every order (through
 * the Appia stand-in), then the steps ServerStartupProcess.init() takes after the licence and
 * initStartApplication(true). System.exit is recorded in exits instead of ending the JVM.
 */
public final class InProcessBasketServer {
	public static String url;
	public static final Properties clientSettings = new Properties();
	public static final BlockingQueue<String> fixOrders = new LinkedBlockingQueue<String>();
	public static final BlockingQueue<Integer> exits = new LinkedBlockingQueue<Integer>();
	public static int shutdownPort;

	private static Server database;
	private static FileLock jmxPortLock;

	private InProcessBasketServer() {
	}

	/** The database, with the schema and the sample users bs and trader. */
	public static Connection createDatabase() throws Exception {
		database = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
		url = "jdbc:h2:tcp://127.0.0.1:" + database.getPort() + "/mem:bs;MODE=Oracle;DB_CLOSE_DELAY=-1";
		Connection c = DriverManager.getConnection(url, "sa", "sa");
		RunScript.execute(c, new FileReader("src/main/resources/db/schema.sql"));
		RunScript.execute(c, new FileReader("src/main/resources/db/basketserver-user.sql"));
		return c;
	}

	/** Starts the server as user bs under ROOT root, with these settings of bs added (name, value, ...). */
	public static ServerStartupProcess start(File root, String... properties) throws Exception {
		new File(root, "conf").mkdirs();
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
		setProperties(properties);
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
		return server;
	}

	public static void stop() throws Exception {
		System.setSecurityManager(null);
		database.stop();
		jmxPortLock.release();
	}

	/** Sets settings of user bs: name, value, ... */
	public static void setProperties(String... properties) throws Exception {
		Connection c = DriverManager.getConnection(url, "sa", "sa");
		PreparedStatement statement = c.prepareStatement("MERGE INTO USERPROPERTIES (USERID, PROPERTYNAME, PROPERTYVALUE) KEY (USERID, PROPERTYNAME) VALUES ('bs', ?, ?)");
		for (int i = 0; i < properties.length; i += 2) {
			statement.setString(1, properties[i]);
			statement.setString(2, properties[i + 1]);
			statement.executeUpdate();
		}
		c.close();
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
}
