/*
 * Runs the controller in a child JVM with shell scripts named after the network commands placed
 * first on PATH. It then checks the role the controller takes, from its log and from the arguments
 * that netsh and arp wrote to record files. Each test calls run once, which writes the scripts and
 * a properties file, starts the JVM and waits for an expected log line; the test then reads
 * netsh.txt and arp.txt.
 */
package com.brirador.sahara.server.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the controller in its own JVM with stand-ins for the Windows commands first on its PATH:
 * ping succeeds, ipconfig shows the addresses given, netstat lists the ports given as LISTENING,
 * netsh and arp record their arguments.
 */
public class LogicalIPControllerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void hostListeningOnThePortIsPrimaryAndAddsTheLogicalIP() throws Exception {
		String log = run("7411", "192.168.0.5", "This is the primary server.");
		assertTrue(log, log.contains("Attempting to add logical IP."));
		String netsh = read("netsh.txt");
		assertTrue(netsh, netsh.contains("interface ip add address"));
		assertTrue(netsh, netsh.contains("127.0.0.9 255.255.255.0"));
		// arp -s binds LOGICAL_IP to MAC_ADDRESS from the properties.
		assertTrue(read("arp.txt"), read("arp.txt").contains("-s 127.0.0.9 00-11-22-33-44-55"));
	}

	@Test
	public void hostNotListeningIsSecondaryAndDropsTheLogicalIPItOwns() throws Exception {
		String log = run("7999", "127.0.0.9", "This is a secondary server.");
		assertTrue(log, log.contains("This server owns the logical IP."));
		assertTrue(log, log.contains("Attempting to delete logical IP."));
		String netsh = read("netsh.txt");
		assertTrue(netsh, netsh.contains("interface ip delete address"));
		assertFalse(netsh, netsh.contains(" add "));
	}

	private String run(String listeningPort, String ownIP, String expected) throws Exception {
		// newFolder fails if bin already exists, so run can be called only once per test.
		File bin = folder.newFolder("bin");
		String record = folder.getRoot().getPath();
		script(bin, "ping", "exit 0");
		script(bin, "ipconfig", "echo \"        IP Address. . . . . . . . . . . . : " + ownIP + "\"");
		script(bin, "netstat", "echo \"  TCP    0.0.0.0:" + listeningPort + "           0.0.0.0:0              LISTENING\"");
		// "$@" appends each call's arguments as one line, so repeated calls build up a record.
		script(bin, "netsh", "echo \"$@\" >> " + record + "/netsh.txt");
		script(bin, "arp", "echo \"$@\" >> " + record + "/arp.txt");
		File logDir = new File(folder.getRoot(), "logs");
		File props = folder.newFile("controller.properties");
		FileWriter w = new FileWriter(props);
		w.write("NET_INTERFACE=Local Area Connection\nMAC_ADDRESS=00-11-22-33-44-55\nLOGICAL_IP=127.0.0.9\n"
				+ "WELL_KNOWN_IP=127.0.0.1\nSUBNET_MASK=255.255.255.0\nLISTENING_PORT=7411\nCHECK_DELAY=200\nLOG_DIR="
				+ logDir.getPath() + "\n");
		w.close();

		// The classpath is the location the controller class was loaded from, so the child JVM
		// finds the compiled classes.
		String classes = new File(LogicalIPController.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
				LogicalIPController.class.getName(), props.getPath());
		builder.environment().put("PATH", bin.getPath() + File.pathSeparator + System.getenv("PATH"));
		builder.redirectErrorStream(true).redirectOutput(folder.newFile("console.txt"));
		Process process = builder.start();
		File logFile = new File(logDir, "logicalIPController0.log");
		String log = "";
		try {
			long end = System.currentTimeMillis() + 20000;
			// Polls every 100 ms for up to 20 s; the log file may not exist yet, so a missing file
			// counts as empty.
			while (!log.contains(expected) && System.currentTimeMillis() < end) {
				Thread.sleep(100);
				log = logFile.exists() ? new String(Files.readAllBytes(logFile.toPath())) : "";
			}
			// Waits and reads again so lines logged just after the expected one, such as the
			// delete attempt, are included.
			Thread.sleep(500);
			log = new String(Files.readAllBytes(logFile.toPath()));
		} finally {
			// Stops the child JVM whether or not the expected line appeared.
			process.destroy();
		}
		assertTrue(log, log.contains(expected));
		return log;
	}

	private void script(File bin, String name, String body) throws Exception {
		File file = new File(bin, name);
		FileWriter w = new FileWriter(file);
		w.write("#!/bin/sh\n" + body + "\n");
		w.close();
		file.setExecutable(true);
	}

	private String read(String name) throws Exception {
		File file = new File(folder.getRoot(), name);
		// A missing record file reads as empty, so the assertions report its content instead of
		// failing on I/O.
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}
}
