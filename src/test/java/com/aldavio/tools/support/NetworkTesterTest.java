package com.aldavio.tools.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The basket server's network test receiver, reached as NetworkTest's sender reaches it.
 */
public class NetworkTesterTest {
	@Test
	public void echoesEachSenderInTurnUntilStopped() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		NetworkTester.launchReceiver(new int[] { port });

		byte[] packet = new byte[3000];
		for (int i = 0; i < packet.length; i++) {
			packet[i] = (byte) i;
		}
		for (int sender = 0; sender < 2; sender++) {
			Socket socket = new Socket("127.0.0.1", port);
			socket.getOutputStream().write(packet);
			byte[] echoed = new byte[packet.length];
			new DataInputStream(socket.getInputStream()).readFully(echoed);
			assertArrayEquals(packet, echoed);
			socket.close();
		}

		Socket open = new Socket("127.0.0.1", port);
		Thread.sleep(200);
		NetworkTester.stopListeners();
		if (open.getInputStream().read() != -1) {
			fail("connection still open");
		}
		try {
			new Socket("127.0.0.1", port).close();
			fail("still listening");
		} catch (ConnectException expected) {
		} catch (IOException expected) {
		}
	}
}
