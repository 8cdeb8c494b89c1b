/*
 * The test starts the basket server with a telnet service on a free local port, a 30 s telnet
 * timeout, and an algorithm directory in the temporary folder. It sets the credentials as system
 * properties before the server starts. The Session helper connects with retries, skips telnet
 * option bytes, and reads up to a marker. Tests a to c drive the shell over sockets. The d and z
 * tests launch FacelessClient in child JVMs through faceless() and read all of its output with
 * output(). NAME_ASCENDING order keeps the z test last, because after it no new session can
 * connect.
 */
package com.brirador.main.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirador.basketserver.ServerFixture;
import com.brirador.main.FacelessClient;
import com.brirador.utils.jms.StandInBroker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The basket server's telnet service (Telnet_Port), as its start-up runs it behind the licence
 * check, with the credentials BS_User/BS_Password: sessions over a socket, each command word of
 * the shell, algorithms compiled and started from source; then the faceless client as README
 * starts it: stopped at its licence check, and its stop command ending the telnet service.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TelnetShellTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set once in startServer and read by every Session and by the final listening check.
	 */
	private static int telnetPort;
	private static File algorithms;

	@BeforeClass
	public static void startServer() throws Exception {
		algorithms = folder.newFolder("algorithms");
		telnetPort = StandInBroker.freePort();
		// These must be set before start so the server sees them; the sessions log in as "bs" with
		// "secret".
		System.setProperty("BS_User", "bs");
		System.setProperty("BS_Password", "secret");
		ServerFixture.start(folder.getRoot(), "Telnet_Port", "127.0.0.1:" + telnetPort, "Telnet_Timeout", "30",
				"ALGORITHM_DIR", algorithms.getPath());
	}

	@AfterClass
	public static void stop() throws Exception {
		ServerFixture.stop();
	}

	/** A telnet session: the text up to each prompt, the telnet option bytes left out. */
	private static class Session {
		final Socket socket;
		final InputStream in;

		Session() throws Exception {
			Socket s = null;
			// Retries every 100 ms because the service may not be listening yet. Once 30 s have
			// passed, it rethrows the last ConnectException.
			for (long end = System.currentTimeMillis() + 30000; s == null; Thread.sleep(100)) {
				try {
					s = new Socket("127.0.0.1", telnetPort);
				} catch (ConnectException notYet) {
					if (System.currentTimeMillis() > end) {
						throw notYet;
					}
				}
			}
			socket = s;
			// A 30 s read timeout makes readTo fail with an exception, rather than block forever,
			// when a marker never arrives.
			socket.setSoTimeout(30000);
			in = socket.getInputStream();
		}

		/** Reads up to the end of the marker; at the end of the stream, what was read. */
		String readTo(String marker) throws Exception {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			// Reads one byte at a time so it stops right at the marker and leaves later bytes for
			// the next call.
			for (int b; (b = in.read()) >= 0;) {
				// A 255 byte and the two bytes after it are dropped as one telnet sequence; this
				// assumes every such sequence is three bytes long.
				if (b == 255) {
					in.read();
					in.read();
					continue;
				}
				text.write(b);
				// ISO-8859-1 maps each byte to one char, so the marker check works byte for byte.
				if (text.toString("ISO-8859-1").endsWith(marker)) {
					break;
				}
			}
			return text.toString("ISO-8859-1");
		}

		void send(String line) throws Exception {
			socket.getOutputStream().write((line + "\r\n").getBytes("ISO-8859-1"));
		}

		String login(String password) throws Exception {
			readTo("user: ");
			send("bs");
			readTo("password: ");
			send(password);
			// With a wrong password the server closes the stream, so readTo returns only what came
			// before the close.
			return withoutPrompt(readTo("\r\n> "));
		}

		/** The reply to the command line, without the prompt after it. */
		String command(String line) throws Exception {
			send(line);
			return withoutPrompt(readTo("\r\n> "));
		}

		private static String withoutPrompt(String reply) {
			// For example, "abc\r\n> " has length 7, and substring(0, 3) gives "abc".
			return reply.endsWith("\r\n> ") ? reply.substring(0, reply.length() - 4) : reply;
		}
	}

	@Test
	public void aWrongPasswordClosesSessionWithoutShell() throws Exception {
		Session session = new Session();
		// A refused login yields just "\n", with no menu and no prompt.
		assertEquals("\n", session.login("wrong"));
		session.socket.close();
	}

	@Test
	public void bShellCommandsOfTheServer() throws Exception {
		Session session = new Session();
		String menu = session.login("secret");
		for (String word : new String[] {"help", "exit", "x", "users", "info", "ls", "baskets", "compile", "compileall", "start", "stop",
				"stall", "gloglevel", "sloglevel"}) {
			// Each command word must start a menu line and be followed by a space.
			assertTrue(word, menu.contains("\r\n" + word + " "));
		}
		assertEquals(menu.trim(), session.command("help").trim());
		assertTrue(session.command("nonsense").startsWith("Invalid Command. Please see following menu.\r\nSupported commands are :"));
		assertTrue(session.command("info").contains("Destinations=[BROKER1]\r\nCompIds=[BROKER1]"));
		assertEquals("Following is the list of available baskets\r\nSTORED\r\n", session.command("baskets"));
		assertEquals("No active users.", session.command("users"));
		assertEquals("[ LOG_LEVEL = NOTICE, Value= 3 ]", session.command("gloglevel"));
		assertEquals("[ Previous LOG_LEVEL = NOTICE , Current LOG_LEVEL = WARNING ]", session.command("sloglevel 4"));
		assertEquals("[ LOG_LEVEL = WARNING, Value= 4 ]", session.command("gloglevel"));
		assertTrue(session.command("sloglevel").startsWith("Invalid Command. Format is sloglevel <Value>."));
		assertTrue(session.command("sloglevel ?").contains("3 - NOTICE\r\n"));
		// Puts the level back to NOTICE (3), the value gloglevel reported at first.
		session.command("sloglevel 3");
		assertEquals("Invalid Command. type help for help.", session.command("exit now"));
		assertEquals("\r\nBye!\r\n", session.command("exit"));
		session.socket.close();
		// The service listens again for the next session.
		Session next = new Session();
		assertTrue(next.login("secret").contains("Supported commands are :"));
		next.command("exit");
		next.socket.close();
	}

	@Test
	public void cAlgorithmCompiledFromSourceStartedListedAndStopped() throws Exception {
		// Ticker writes a system property that this test reads, which shows the algorithm runs in
		// the test's JVM. Its "stopped" value shows that stop interrupts the algorithm's thread.
		write("Ticker.java", "public class Ticker implements Runnable {\n"
				+ "  public void run() {\n"
				+ "    System.setProperty(\"ticker\", \"running\");\n"
				+ "    try { while (true) Thread.sleep(20); } catch (InterruptedException e) { System.setProperty(\"ticker\", \"stopped\"); }\n"
				+ "  }\n"
				+ "}\n");
		// The call to an undefined method keeps Broken from compiling, which gives compileall one
		// success and one failure.
		write("Broken.java", "public class Broken implements Runnable { public void run() { undefined(); } }\n");
		// The compile reply names the full path of the source file.
		String ticker = algorithms.getPath() + File.separator + "Ticker.java";
		Session session = new Session();
		session.login("secret");
		assertTrue(session.command("compile").startsWith("Invalid Command. compile should be follwed by"));
		assertEquals(ticker + " Compiled successfully.\r\n", session.command("compile Ticker"));
		String all = session.command("compileall");
		assertTrue(all, all.contains("Broken.java Failed to compile.") && all.endsWith("Result: success: 1 fail: 1"));
		assertTrue(session.command("start").startsWith("Invalid Command. start should be followed by algorithm name."));
		assertEquals("No class file exists in the server workspace for the algorithm Broken", session.command("start Broken"));
		assertEquals("No toplevel algorithm is running at this moment", session.command("ls"));

		assertEquals("Algorithm Ticker started successfully", session.command("start Ticker"));
		// Waits up to 10 s, because the algorithm starts on its own thread.
		for (long end = System.currentTimeMillis() + 10000; !"running".equals(System.getProperty("ticker")); Thread.sleep(20)) {
			assertTrue("the algorithm runs", System.currentTimeMillis() < end);
		}
		assertTrue(session.command("start Ticker").startsWith("Could not start the algorithm Ticker"));
		assertEquals("Following is the list of running algorithms\r\nTicker\r\n", session.command("ls"));
		assertEquals("No such algorithm running", session.command("stop Nothing"));
		assertEquals("algorithm Ticker is stopped successfully", session.command("stop Ticker"));
		assertEquals("stopped", System.getProperty("ticker"));

		session.command("start Ticker");
		// stall stops the running algorithm; its reply joins the name and "stopped successfully"
		// with no space between them.
		assertEquals("\r\nTickerstopped successfully", session.command("stall"));
		assertEquals("No toplevel algorithm is running at this moment", session.command("ls"));
		session.command("exit");
		session.socket.close();
	}

	private static void write(String name, String text) throws Exception {
		FileWriter writer = new FileWriter(new File(algorithms, name));
		writer.write(text);
		writer.close();
	}

	/** FacelessClient.main as README starts it, against the server's database. */
	private static Process faceless(String... args) throws Exception {
		// The child gets the same class path and H2 settings as the server, so it logs in against
		// the server's database.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-DDB_Driver=org.h2.Driver",
				"-DDB_URL=" + ServerFixture.url, "-DDB_LoginUser=sa", "-DDB_LoginPassword=sa", "-DDB_User=sa", "-cp",
				System.getProperty("java.class.path"), FacelessClient.class.getName()));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	private static String output(Process process) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		// Reads until the child closes its output; calling this before waitFor keeps a full pipe
		// from stalling the child.
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		return out.toString();
	}

	@Test
	public void dFacelessClientRefusesWrongPasswordThenStopsAtLicence() throws Exception {
		Process process = faceless("faceless", "bs", "wrong");
		assertTrue(output(process).contains("<ERROR> Start up: Login failed."));
		// The refused login ends the child with exit status 255.
		assertEquals(255, process.waitFor());
		process = faceless("faceless", "bs", "secret");
		String out = output(process);
		assertTrue(out, out.contains("License Error: "));
		// The correct credentials pass the login but stop at the licence check with status 1.
		assertEquals(1, process.waitFor());
	}

	@Test
	public void zFacelessStopCommandEndsTelnetService() throws Exception {
		// The extra "stop" argument makes the client end the telnet service, and the client must
		// then exit with 0.
		Process process = faceless("faceless", "bs", "secret", "stop");
		String out = output(process);
		assertEquals(out, 0, process.waitFor());
		// Stopped, the service does not listen again (after exit it does at once).
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			try {
				new Socket("127.0.0.1", telnetPort).close();
				fail("telnet service still listening");
			} catch (ConnectException stopped) {
			}
		}
	}
}
