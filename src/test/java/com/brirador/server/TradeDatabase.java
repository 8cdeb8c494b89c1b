package com.brirador.server;

import com.aldavio.clientstartup.AldavioPasswordService;

import java.io.FileReader;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;

import org.h2.tools.RunScript;
import org.junit.Assert;

/**
 * Test helper: an H2 database made from the shipped schema and sample trade-monitor user.
 */
public class TradeDatabase {
	static final String SCHEMA = "src/main/resources/db/schema.sql";
	static final String USER = "src/main/resources/db/trademonitor-user.sql";

	/**
	 * Runs the shipped scripts on the database, then sets the given user properties (name, value
	 * pairs) of the sample user tm.
	 */
	static void create(String url, String... properties) throws Exception {
		Connection conn = DriverManager.getConnection(url, "sa", "sa");
		try {
			RunScript.execute(conn, new FileReader(SCHEMA));
			RunScript.execute(conn, new FileReader(USER));
			PreparedStatement statement = conn.prepareStatement("MERGE INTO USERPROPERTIES (USERID, PROPERTYNAME, PROPERTYVALUE) KEY (USERID, PROPERTYNAME) VALUES ('tm', ?, ?)");
			for (int i = 0; i < properties.length; i += 2) {
				statement.setString(1, properties[i]);
				statement.setString(2, properties[i + 1]);
				statement.executeUpdate();
			}
			conn.createStatement().execute("CREATE TABLE TRADES (ID INT PRIMARY KEY, SYMBOL VARCHAR(16))");
		} finally {
			conn.close();
		}
	}

	/**
	 * The system properties TradeMonitor logs in with, as user tm with the given password.
	 */
	static void setLoginProperties(String url, String password) throws Exception {
		System.setProperty("DB_Driver", "org.h2.Driver");
		System.setProperty("DB_URL", url);
		System.setProperty("DB_LoginUser", "sa");
		System.setProperty("DB_LoginPassword", "sa");
		System.setProperty("DB_User", "sa");
		System.setProperty("TM_User", "tm");
		System.setProperty("TM_Password", AldavioPasswordService.hashAndHex("tm" + password));
	}

	/** Runs the trade monitor's launch (the flat-file replay) on a daemon thread. */
	static void launch(final TradeMonitor tradeMonitor) {
		Thread launcher = new Thread() {
			public void run() {
				try {
					tradeMonitor.launch();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		launcher.setDaemon(true);
		launcher.start();
	}

	/** The trade IDs in TRADES, in order, as "1,2". */
	static String tradeIds(String url) throws Exception {
		return query(url, "SELECT ID FROM TRADES ORDER BY ID");
	}

	static void update(String url, String sql) throws Exception {
		Connection conn = DriverManager.getConnection(url, "sa", "sa");
		try {
			conn.createStatement().execute(sql);
		} finally {
			conn.close();
		}
	}

	public static String query(String url, String sql) throws Exception {
		Connection conn = DriverManager.getConnection(url, "sa", "sa");
		try {
			Statement statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				sb.append(sb.length() > 0 ? "," : "").append(rs.getString(1));
			}
			return sb.toString();
		} finally {
			conn.close();
		}
	}

	/** Waits up to 20 s for the query to answer the expected text; answers the last result. */
	public static String await(String url, String sql, String expected) throws Exception {
		String result = null;
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			result = query(url, sql);
			if (expected.equals(result)) {
				break;
			}
		}
		return result;
	}

	/** Fails if the port takes a connection on an address of this machine other than loopback. */
	public static void assertClosedToOtherHosts(int port) throws Exception {
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
				if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
					try {
						new Socket(address, port).close();
						Assert.fail("port " + port + " open on " + address);
					} catch (ConnectException e) {
					}
				}
			}
		}
	}

	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}
}
