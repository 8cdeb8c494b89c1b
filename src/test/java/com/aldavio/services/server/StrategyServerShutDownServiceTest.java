/*
 * Checks that the strategy server's shutdown service, exported by StrategyServerShutdownMain in a
 * child JVM, stops that JVM when called over RMI and refuses a caller outside its allowed clients.
 * Each test starts the child through export, which waits for its EXPORTED line and then looks up
 * the remote object in the child's registry. The process field holds the child so destroy can kill
 * it after each test.
 */
package com.aldavio.services.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldavio.shutdown.client.IShutdown;
import com.aldavio.utils.rmi.RMIUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * A strategy server's shutdown process, exported in its own JVM, asked over RMI to stop.
 */
public class StrategyServerShutDownServiceTest {
	private Process process;

	@After
	public void destroy() {
		// Forcible kill covers the refused case, where the child would otherwise keep running and
		// holding its ports.
		if (process != null) {
			process.destroyForcibly();
		}
	}

	@Test
	public void shutdownOverRmiStopsTheProcess() throws Exception {
		IShutdown shutdown = export();
		assertNull(shutdown.shutdown());
		assertTrue("process stopped", process.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}

	@Test
	public void shutdownFromAClientNotAllowedIsRefused() throws Exception {
		IShutdown shutdown = export("allowed-host.invalid");
		assertEquals("Client is not Authorized to Intiate Shutdown Process", shutdown.shutdown());
		// A child still alive after two seconds counts as the shutdown having been refused.
		assertFalse("process still running", process.waitFor(2, TimeUnit.SECONDS));
	}

	private IShutdown export(String... allowedClients) throws Exception {
		int port = freePort();
		// The two free ports become the child's registry and export ports, followed by any allowed
		// clients.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), StrategyServerShutdownMain.class.getName(), String.valueOf(port),
				String.valueOf(freePort())));
		command.addAll(Arrays.asList(allowedClients));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		// If the child's output ends without EXPORTED, line is null and the assertion below fails.
		while ((line = out.readLine()) != null && !line.equals("EXPORTED")) {
			System.out.println(line);
		}
		assertEquals("EXPORTED", line);
		return (IShutdown) RMIUtil.getRegistry("127.0.0.1", port).lookup("AldavioRemoteObject_Shutdown");
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS pick an unused port; closing it lets the child bind it.
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}
}
