/*
 * Starts one reliable delivery server on a free loopback port with a temporary cache directory,
 * then drives it through clients that each collect what they receive in a queue. Each test numbers
 * its messages with an "index" property and reads them back through Received.nextIndex, so the
 * assertions check both arrival and order. A message is aimed at a client by setting that client's
 * id to "Y"; startClient must return before a test publishes, so the client is already logged in.
 * One test routes its client through Proxy, which can drop the connection, to show the client gets
 * what it missed.
 */
package com.brirador.utils.jms.reliabledelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brirador.utils.properties.PropertyFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A publisher with its server and clients on loopback, as the reliable delivery topic session
 * joins them.
 */
public class ReliableDeliveryTest {
	/**
	 * As a class rule the folder exists before startServer runs and is removed after the last
	 * test, so the "cache" directory starts empty on each run.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ReliableDeliveryTopicPublisher publisher;
	/**
	 * Clients connect here directly, or to a Proxy forwarding here when the connection must be
	 * cut.
	 */
	private static int serverPort;

	@BeforeClass
	public static void startServer() throws Throwable {
		serverPort = freePort();
		Properties props = new Properties();
		props.setProperty("RELIABLE_MESSAGING_PORT", Integer.toString(serverPort));
		props.setProperty("RELIABLE_MESSAGING_DIR", folder.newFolder("cache").getPath());
		props.setProperty("RELIABLE_MESSAGING_MAX_MESSAGES", "100");
		// Loaded before the publisher is created, so these settings are in place when it and
		// initServer run.
		PropertyFile.getInstance().init(props);
		publisher = new ReliableDeliveryTopicPublisher();
		publisher.initServer();
	}

	@Test
	public void clientResumesAfterTheConnectionIsCut() throws Throwable {
		// The client connects to the proxy's port rather than the server's, so cut() can sever its
		// link.
		Proxy proxy = new Proxy(serverPort);
		Received received = new Received();
		Client client = startClient("resumer", proxy.port, received);
		try {
			for (int i = 1; i <= 3; i++) {
				publish("resumer", i);
			}
			// Messages 1 to 3 arrive in publish order while the link is up; a -1 from nextIndex
			// means 20 seconds passed with nothing, which fails the assertion.
			assertEquals(1, received.nextIndex());
			assertEquals(2, received.nextIndex());
			assertEquals(3, received.nextIndex());

			// After cut() every forwarded socket is reset and new connections are refused, so
			// messages 4 and 5 are published while the client cannot reach the server.
			proxy.cut();
			publish("resumer", 4);
			publish("resumer", 5);
			// Keeps the proxy closed for a while, so any reconnect in that time is refused, before
			// open lets the client through again.
			Thread.sleep(300);
			proxy.open = true;

			// After reconnecting the client gets 4 and 5 once each and in order; the null from the
			// 500 ms poll shows nothing was delivered twice.
			assertEquals(4, received.nextIndex());
			assertEquals(5, received.nextIndex());
			assertNull(received.queue.poll(500, TimeUnit.MILLISECONDS));
		} finally {
			client.dispose();
		}
	}

	@Test
	public void messagesGoToTheirTargetsAndUnfilteredOnesToAllButTheOriginator() throws Throwable {
		Received first = new Received();
		Received second = new Received();
		Client client1 = startClient("first", serverPort, first);
		Client client2 = startClient("second", serverPort, second);
		try {
			publish("second", 1);
			// This message names no target; with filter "N" and originator "first" it reaches
			// "second" but not "first", which is why first's next index is 3.
			ReliableDeliveryMessage broadcast = new ReliableDeliveryMessage();
			broadcast.setStringProperty("originator", "first");
			broadcast.setStringProperty("filter", "N");
			broadcast.setIntProperty("index", 2);
			publisher.publish(broadcast, 0, 0, 0);
			publish("first", 3);

			assertEquals(1, second.nextIndex());
			assertEquals(2, second.nextIndex());
			assertEquals(3, first.nextIndex());
			// "second" got 1 and 2 but not 3, which was aimed at "first".
			assertNull(second.queue.poll(500, TimeUnit.MILLISECONDS));
		} finally {
			client1.dispose();
			client2.dispose();
		}
	}

	/** A text message made by the session, as the server makes its FIX persist strings, keeps its text. */
	@Test
	public void textMessageOfTheSessionArrivesWithItsText() throws Throwable {
		Received received = new Received();
		Client client = startClient("reader", serverPort, received);
		try {
			// Targeting by the client's id works on a session-made text message too; if nothing
			// arrives in 20 seconds, poll returns null and getText throws.
			ReliableDeliveryMessage message = (ReliableDeliveryMessage) new ReliableDeliveryTopicSession().createTextMessage("8=FIX.4.2");
			message.setStringProperty("reader", "Y");
			publisher.publish(message, 0, 0, 0);
			assertEquals("8=FIX.4.2", received.queue.poll(20, TimeUnit.SECONDS).getText());
		} finally {
			client.dispose();
		}
	}

	/** A text past the 64 KB of a UTF string arrives whole. */
	@Test
	public void longTextMessageArrivesWhole() throws Throwable {
		Received received = new Received();
		Client client = startClient("longreader", serverPort, received);
		try {
			// Fills a 70000-character array of NULs with 'x'.
			String text = new String(new char[70000]).replace('\0', 'x');
			ReliableDeliveryMessage message = (ReliableDeliveryMessage) new ReliableDeliveryTopicSession().createTextMessage(text);
			message.setStringProperty("longreader", "Y");
			publisher.publish(message, 0, 0, 0);
			assertEquals(text, received.queue.poll(20, TimeUnit.SECONDS).getText());
		} finally {
			client.dispose();
		}
	}

	/**
	 * Marks the message for the one client named by target and numbers it with index; every
	 * publish call in this class passes the same three zeros.
	 */
	private static void publish(String target, int index) throws Exception {
		ReliableDeliveryMessage message = new ReliableDeliveryMessage();
		message.setStringProperty(target, "Y");
		message.setIntProperty("index", index);
		publisher.publish(message, 0, 0, 0);
	}

	/**
	 * A new client receives only what is published after it logged in, so a marker (index 0) is
	 * published until one arrives.
	 */
	private static Client startClient(String id, int port, Received received) throws Exception {
		// start() runs on its own thread so markers can be published while it is still running;
		// markers go out every 100 ms for at most 20 seconds.
		final Client client = new Client(id, new EndPoint[] {new EndPoint("127.0.0.1", port)}, received);
		Thread starter = new Thread() {
			public void run() {
				client.start();
			}
		};
		starter.start();
		long end = System.currentTimeMillis() + 20000;
		while (starter.isAlive() && System.currentTimeMillis() < end) {
			publish(id, 0);
			starter.join(100);
		}
		// Markers that arrived are drained, then drained again after 200 ms for any still in
		// flight, so a test sees only its own messages.
		while (received.queue.peek() != null && received.queue.peek().getIntProperty("index") == 0) {
			received.queue.poll();
		}
		Thread.sleep(200);
		while (received.queue.peek() != null && received.queue.peek().getIntProperty("index") == 0) {
			received.queue.poll();
		}
		return client;
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed so the server can bind
		// that port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * Rebuilds each delivered byte array as a ReliableDeliveryMessage carrying the
	 * possible-duplicate flag; the sequence number is not kept.
	 */
	private static class Received implements ClientMessageListener {
		final LinkedBlockingQueue<ReliableDeliveryMessage> queue = new LinkedBlockingQueue<ReliableDeliveryMessage>();

		public void onMessage(long sequenceNumber, boolean possibleDuplicate, byte[] message) {
			try {
				queue.add(new ReliableDeliveryMessage(possibleDuplicate, message));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		int nextIndex() throws Exception {
			ReliableDeliveryMessage message = queue.poll(20, TimeUnit.SECONDS);
			return message == null ? -1 : message.getIntProperty("index");
		}
	}

	/**
	 * Forwards connections to the server; cut() resets them all, as a lost network does, and
	 * refuses new ones until open is set again.
	 */
	private static class Proxy extends Thread {
		final ServerSocket listener = new ServerSocket(0);
		final int port = listener.getLocalPort();
		final int target;
		final List<Socket> sockets = new ArrayList<Socket>();
		/**
		 * Volatile because the test thread sets it while run() reads it on the proxy thread.
		 */
		volatile boolean open = true;

		Proxy(int target) throws Exception {
			this.target = target;
			setDaemon(true);
			start();
		}

		public void run() {
			try {
				while (true) {
					Socket client = listener.accept();
					// While closed, an accepted connection is reset at once: linger 0 makes close
					// send a reset rather than an orderly end.
					if (!open) {
						client.setSoLinger(true, 0);
						client.close();
						continue;
					}
					Socket server = new Socket("127.0.0.1", target);
					// Guarded because cut() clears this list on the test thread while run() adds
					// to it.
					synchronized (sockets) {
						sockets.add(client);
						sockets.add(server);
					}
					// One pump thread per direction; a reset on either side ends that pump's read
					// or write with an exception, which stops it quietly.
					pump(client.getInputStream(), server.getOutputStream());
					pump(server.getInputStream(), client.getOutputStream());
				}
			} catch (Exception e) {
			}
		}

		void pump(final InputStream in, final OutputStream out) {
			Thread thread = new Thread() {
				public void run() {
					byte[] buffer = new byte[8192];
					try {
						for (int n; (n = in.read(buffer)) >= 0;) {
							out.write(buffer, 0, n);
							out.flush();
						}
					} catch (Exception e) {
					}
				}
			};
			thread.setDaemon(true);
			thread.start();
		}

		void cut() throws Exception {
			open = false;
			synchronized (sockets) {
				for (Socket socket : sockets) {
					// Linger 0 makes each close a reset, so client and server see an abrupt loss,
					// as on a broken network.
					socket.setSoLinger(true, 0);
					socket.close();
				}
				sockets.clear();
			}
		}
	}
}
