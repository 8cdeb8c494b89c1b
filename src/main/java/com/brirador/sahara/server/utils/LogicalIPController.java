/*
 * Keeps a logical IP address bound to this Windows host only while the host can reach a well-known
 * address and a local process is listening on the configured TCP port. The constructor loads a
 * property file, sets up logging, then calls loop() forever with checkDelay milliseconds between
 * passes. Each pass runs ping, ipconfig /all and netstat -a -n, and reads either their exit codes
 * or their output. It then runs netsh to add or delete the address, and runs arp after an add.
 * Three tri-state fields hold the last result of each check, so a message is logged only when a
 * result changes.
 */
package com.brirador.sahara.server.utils;

import com.brirador.utils.Directory;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class LogicalIPController {
	public static final String VERSION = "1.0.0";
	private static final Pattern LISTENING_PATTERN = Pattern.compile("\\s+TCP\\s+\\d+\\.\\d+\\.\\d+\\.\\d+:(\\d+)\\s+\\d+\\.\\d+\\.\\d+\\.\\d+:\\d+\\s+LISTENING");
	/**
	 * Captures the dotted address that follows an "IP Address" label and its colon in ipconfig
	 * output.
	 */
	private static final Pattern IP_PATTERN = Pattern.compile("\\s+IP Address[^:]+:\\s+(\\d+\\.\\d+\\.\\d+\\.\\d+)");
	/**
	 * The fields start at -1, which equals neither 0 nor 1, so the first pass always logs each
	 * check's initial state.
	 */
	private static final int STATE_UNKNOWN = -1;
	private static final int STATE_FALSE = 0;
	private static final int STATE_TRUE = 1;

	private String netInterface;
	private String logicalIP;
	private String subnetMask;
	private String macAddress;
	private String listeningPort;
	private String wellKnownIP;
	private long checkDelay;
	private String logDir;
	private Logger logger;
	private ConsoleHandler consoleHandler;
	private FileHandler fileHandler;

	private int isOnNetwork = STATE_UNKNOWN;
	private int isPrimary = STATE_UNKNOWN;
	private int ownsLogicalIP = STATE_UNKNOWN;

	public static void main(String[] s) throws Throwable {
		new LogicalIPController(s);
	}

	/**
	 * When the properties load, this constructor never returns; System.exit(1) runs only after a
	 * failed load.
	 */
	public LogicalIPController(String[] s) throws Throwable {
		if (loadProperties(s)) {
			initLogger();
			logProperties();

			while (true) {
				try {
					loop();
					Thread.sleep(checkDelay);
				}
				catch (Throwable t) {
					// Logging and sleeping here keeps the loop alive after a failed pass, and
					// still waits checkDelay so repeated failures don't spin.
					logger.log(Level.SEVERE, "Unexpected exception.", t);
					// Catch exceptions and log instead of exiting
					Thread.sleep(checkDelay);
				}
			}
		}

		System.exit(1);
	}

	/**
	 * The network check runs first, so an unreachable host gives up the logical IP whatever its
	 * primary status, and it skips the port check.
	 */
	private void loop() throws Throwable {
		// Check if we're on the network
		boolean isOnNetwork = isOnNetwork();

		if ((isOnNetwork ? STATE_TRUE : STATE_FALSE) != this.isOnNetwork) {
			this.isOnNetwork = isOnNetwork ? STATE_TRUE : STATE_FALSE;

			if (isOnNetwork) logger.info("This server is on the network.");
			else logger.info("This server is NOT on the network.");
		}

		// Check if we're configured with the logical IP
		boolean ownsLogicalIP = ownsLogicalIP();

		if ((ownsLogicalIP ? STATE_TRUE : STATE_FALSE) != this.ownsLogicalIP) {
			this.ownsLogicalIP = ownsLogicalIP ? STATE_TRUE : STATE_FALSE;

			if (ownsLogicalIP) logger.info("This server owns the logical IP.");
			else logger.info("This server does NOT own the logical IP.");
		}

		// If we own the logical IP and we are not on the network, then delete the logical IP
		if (!isOnNetwork && ownsLogicalIP) {
			logger.info("Attempting to delete logical IP.");
			modifyLogicalIP(false);
		}

		// Don't do anything else if we are not on the network
		if (!isOnNetwork) return;

		// Check if we are the primary server
		boolean isPrimary = ownsListeningPort();

		// Primary means some local process is listening on LISTENING_PORT.
		if ((isPrimary ? STATE_TRUE : STATE_FALSE) != this.isPrimary) {
			this.isPrimary = isPrimary ? STATE_TRUE : STATE_FALSE;

			if (isPrimary) logger.info("This is the primary server.");
			else logger.info("This is a secondary server.");
		}

		// If we are primary and we do not have the logical IP, then add it
		if (isPrimary && !ownsLogicalIP) {
			// ownsLogicalIP was read earlier in this pass, so the add or delete is decided from
			// the state before any change made in this pass.
			logger.info("Attempting to add logical IP.");
			modifyLogicalIP(true);
		}

		// If we are secondary and we own the logical IP, then delete it
		if (!isPrimary && ownsLogicalIP) {
			logger.info("Attempting to delete logical IP.");
			modifyLogicalIP(false);
		}
	}

	private void initLogger() throws Throwable {
		// The hook closes both handlers so log output is flushed when the endless loop is killed;
		// it checks for null because it is registered before the handlers are created.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				if (fileHandler != null) fileHandler.close();
				if (consoleHandler != null) consoleHandler.close();
			}
		});

		consoleHandler = new ConsoleHandler();
		consoleHandler.setFormatter(new BasicFormatter());
		consoleHandler.setLevel(Level.ALL);

		Directory.mkdir(logDir);
		// %g is the generation number, so the log rotates across 10 files of 1048576 bytes each,
		// and true makes it append to existing files.
		fileHandler = new FileHandler(logDir + "/logicalIPController%g.log", 1048576, 10, true);
		fileHandler.setFormatter(new BasicFormatter());
		fileHandler.setLevel(Level.ALL);

		logger = Logger.getLogger("LogicalIPController");
		// Without this, records would also reach the root logger's handlers and show on the
		// console twice.
		logger.setUseParentHandlers(false);
		logger.addHandler(consoleHandler);
		logger.addHandler(fileHandler);
		logger.setLevel(Level.ALL);
	}

	private void logProperties() {
		logger.info("--- Logical IP Controller " + VERSION + " started. ---");
		logger.config("NET_INTERFACE=" + netInterface);
		logger.config("MAC_ADDRESS=" + macAddress);
		logger.config("LOGICAL_IP=" + logicalIP);
		logger.config("WELL_KNOWN_IP=" + wellKnownIP);
		logger.config("SUBNET_MASK=" + subnetMask);
		logger.config("LISTENING_PORT=" + listeningPort);
		logger.config("CHECK_DELAY=" + checkDelay);
		logger.config("LOG_DIR=" + logDir);
	}

	private boolean loadProperties(String[] s) {
		// Exactly one argument, the property file path, is accepted; anything else prints the
		// expected keys and fails.
		if (s.length != 1) {
			System.out.println("args: [property file]");
			System.out.println();
			System.out.println("The property file should contain:");
			System.out.println("NET_INTERFACE=Local Area Connection");
			System.out.println("MAC_ADDRESS=<physical address shown in ipconfig /all for NET_INTERFACE>");
			System.out.println("LOGICAL_IP=<the virtual IP address>");
			System.out.println("WELL_KNOWN_IP=<the well known IP>");
			System.out.println("SUBNET_MASK=255.255.255.0");
			System.out.println("LISTENING_PORT=<port that counterparty FIX engine connects to>");
			System.out.println("CHECK_DELAY=1000");
			System.out.println("LOG_DIR=C:/Acme/data/logs/logicalipcontroller");
			return false;
		}

		File file = new File(s[0]);

		if (!file.exists()) {
			System.out.println("Property file " + s[0] + " not found.");
			return false;
		}

		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			props.load(fis);
		}
		catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				}
				catch (Throwable t) {}
			}
		}

		netInterface = props.getProperty("NET_INTERFACE");
		logicalIP = props.getProperty("LOGICAL_IP");
		wellKnownIP = props.getProperty("WELL_KNOWN_IP");
		subnetMask = props.getProperty("SUBNET_MASK");
		macAddress = props.getProperty("MAC_ADDRESS");
		listeningPort = props.getProperty("LISTENING_PORT");
		logDir = props.getProperty("LOG_DIR");
		// All eight keys must be present. CHECK_DELAY is parsed only after this check, and a
		// non-numeric value throws NumberFormatException out of the constructor.
		if ((netInterface == null) || (logicalIP == null) || (subnetMask == null) || (macAddress == null) || (listeningPort == null) || (wellKnownIP == null) || (logDir == null) || (props.getProperty("CHECK_DELAY") == null)) {
			System.out.println("Missing properties.");
			return false;
		}

		checkDelay = Long.parseLong(props.getProperty("CHECK_DELAY"));

		return true;
	}

	private void modifyLogicalIP(boolean add) {
		try {
			if (!exec("netsh interface ip " + (add ? "add" : "delete") + " address \"" + netInterface + "\" " + logicalIP + (add ? " " + subnetMask : ""))) {
				logger.warning("Unable to " + (add ? "add" : "delete") + " logical IP.");
			}

			if (add) {
				// The static ARP entry maps the logical IP to the configured MAC address, and it
				// is made only when adding.
				if (!exec("arp -s " + logicalIP + " " + macAddress)) {
					logger.warning("Unable to add ARP entry for logical IP.");
				}
			}
		}
		catch (Throwable t) {
			logger.log(Level.WARNING, "Unable to modify logical IP.", t);
		}
	}

	private boolean ownsLogicalIP() {
		return exec("ipconfig /all", IP_PATTERN, logicalIP);
	}

	private boolean ownsListeningPort() {
		return exec("netstat -a -n", LISTENING_PATTERN, listeningPort);
	}

	private boolean isOnNetwork() {
		// -n 4 sends four echo requests, and the host counts as on the network only when ping
		// exits with code 0.
		return exec("ping -n 4 " + wellKnownIP);
	}

	private boolean exec(String s) {
		try {
			Process process = Runtime.getRuntime().exec(s);

			// Both output streams get their own StreamGobbler, started before waitFor, while the
			// process runs.
			new StreamGobbler(process.getInputStream()).start();
			new StreamGobbler(process.getErrorStream()).start();

			return process.waitFor() == 0;
		}
		catch (Throwable t) {
			logger.log(Level.WARNING, "Unable to run: " + s, t);
			return false;
		}
	}

	private boolean exec(String s, Pattern pattern, String substring) {
		try {
			Process process = Runtime.getRuntime().exec(s);

			StreamGobbler inputStreamGobbler = new StreamGobbler(process.getInputStream(), pattern, substring);
			inputStreamGobbler.start();
			new StreamGobbler(process.getErrorStream()).start();

			// The exit code is ignored here; the result comes only from the output gobbler's
			// isMatchFound for the given pattern and substring.
			process.waitFor();

			return inputStreamGobbler.isMatchFound();
		}
		catch (Throwable t) {
			logger.log(Level.WARNING, "Unable to run: " + s, t);
			return false;
		}
	}
}
