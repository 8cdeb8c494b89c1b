package com.brirador.utils.jms.reliabledelivery;

import com.brirador.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

/**
 * Connects to the servers in round-robin order and logs in with its id and the last sequence
 * number it received. Whenever a socket write or read fails, it drops the socket and reconnects.
 */
public class Client {

	private EndPoint[] servers;
	private int endPointIndex;

	private boolean connected;
	private Socket socket;

	private class ConnectThread extends Thread {
		public void run() {
			while (running) {
				connectToServer();
			}
		}
	}

	private class HeartbeatThread extends Thread {
		public void run() {
			while (running) {
				// Sleep.
				try {
					// Sends a heartbeat every 30 seconds (30000 ms). A failed heartbeat write also
					// notices a dead connection and starts a reconnect.
					Thread.sleep(30000);
				} catch (InterruptedException e) {
				}

				sendHeartbeat();
			}
		}
	}

	private class ReaderThread extends Thread {
		private DataInputStream inputStream;
		private Socket ownSocket = socket;

		public ReaderThread(DataInputStream inputStream) {
			this.inputStream = inputStream;
		}

		public void run() {
			Log.debug("Client.ReaderThread", "run", "Starting reader.");

			try {
				while (running) {
					// Read the function.
					int function = inputStream.readInt();

					// Function codes on the wire: 0 is the login sent by the client, 1 is a
					// heartbeat and 2 is a message.
					switch (function) {
					case 1:
						// Do nothing, this was just a heartbeat test.
						break;

					case 2:
						readMessage(inputStream);
						break;

					default:
						Log.error("Client.ReaderThread", "run", "Unknown function: " + function);
						break;
					}
				}
			} catch (Throwable t) {
				synchronized (socketMonitor) {
					// Drop the socket only if it is still the one this reader was started for.
					if (socket == ownSocket) {
						handleSocketError(); // This will trigger reestablishing the socket.
					}
				}
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
		}
	}

	private Object socketMonitor = new Object();
	private Object messageMonitor = new Object();
	private DataOutputStream outputStream;
	private String id;
	private ClientMessageListener listener;

	private ConnectThread connectThread;
	private HeartbeatThread heartbeatThread;
	private volatile boolean running = true;
	/**
	 * -1 means nothing has been received yet, so the first message numbered 0 or higher is
	 * accepted.
	 */
	private long lastReceivedSequenceNumber = -1;
	private boolean messageReceived = false;

	public Client(String id, EndPoint[] servers, ClientMessageListener listener) {
		this.servers = servers;
		this.id = id;
		this.listener = listener;
	}

	/**
	 * Blocks the caller until the first message arrives. There is no timeout, so if no server ever
	 * delivers, this never returns.
	 */
	public void start() {
		// Create the thread that will handle connecting and reconnecting.
		connectThread = new ConnectThread();
		connectThread.start();

		// Create the thread that sends heartbeats.
		heartbeatThread = new HeartbeatThread();
		heartbeatThread.start();

		// Block until the first message is received.
		waitForMessage();
	}

	private void waitForMessage() {
		synchronized (messageMonitor) {
			while (!messageReceived) {
				try {
					messageMonitor.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * The whole body is read before the duplicate check. Otherwise a skipped message would leave
	 * the stream misaligned for the next function code.
	 */
	private void readMessage(DataInputStream inputStream) throws Throwable {
		// Read the message.
		long messageSequenceNumber = inputStream.readLong();
		boolean possibleDuplicate = inputStream.readBoolean();
		int length = inputStream.readInt();
		byte[] message = readBody(inputStream, length);

		// Have we already received this message?
		if (messageSequenceNumber <= lastReceivedSequenceNumber) {
			return;
		}

		// Keep track of the latest message number.
		lastReceivedSequenceNumber = messageSequenceNumber;

		// Forward the message.
		if (listener != null) {
			listener.onMessage(messageSequenceNumber, possibleDuplicate, message);
		}

		// Let the waitForMessage() method know that a message has been received.
		synchronized (messageMonitor) {
			messageReceived = true;
			messageMonitor.notifyAll();
		}
	}

	private static byte[] readBody(DataInputStream inputStream, int length) throws IOException {
		// A negative length is rejected. A zero length returns an empty array.
		if (length < 0) {
			throw new IOException("Invalid message length: " + length);
		}

		// Grow the buffer as data arrives rather than allocating the announced length up front.
		ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buffer = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			// read() may return fewer bytes than asked for, so the loop continues until remaining
			// reaches 0. End of stream before that raises EOFException.
			int read = inputStream.read(buffer, 0, Math.min(buffer.length, remaining));
			if (read < 0) {
				throw new EOFException();
			}
			body.write(buffer, 0, read);
			remaining -= read;
		}
		return body.toByteArray();
	}

	private void sendLogin() {
		synchronized (socketMonitor) {
			// Are we connected?
			if (connected == false) {
				return;
			}

			try {
				// Send the login with the client id and last received sequence number.
				outputStream.writeInt(0);
				outputStream.writeUTF(id);
				outputStream.writeLong(lastReceivedSequenceNumber);
				outputStream.flush();
			} catch (Throwable t) {
				handleSocketError();
			}
		}
	}

	private void sendHeartbeat() {
		synchronized (socketMonitor) {
			// Are we connected?
			if (connected == false) {
				return;
			}

			try {
				outputStream.writeInt(1);
				outputStream.flush();
			} catch (Throwable t) {
				handleSocketError();
			}
		}
	}

	private void closeSocket() {
		synchronized (socketMonitor) {
			// No longer connected.
			connected = false;

			// Close the streams.
			try {
				// Only the output stream is closed here. The reader thread closes the input stream
				// when its read fails.
				IOUtils.closeQuietly(outputStream);

				if (socket != null) {
					socket.close();
				}
			} catch (Throwable t) {
			} finally {
				socket = null;
			}

			// Wakes connectToServer, which waits on this monitor while connected is true.
			socketMonitor.notifyAll();
		}
	}

	private void handleSocketError() {
		Log.notice("Client", "handleSocketError", "Handling connection interruption.");
		closeSocket();
	}

	/**
	 * ConnectThread calls this in a loop. It blocks while a connection is up, then tries the next
	 * endpoint. A failure sleeps one second, so the endpoint list is retried at most once a
	 * second.
	 */
	private void connectToServer() {
		try {
			synchronized (socketMonitor) {
				// Wait until any established connections are dropped.
				while (connected) {
					socketMonitor.wait();
				}

				// Are we shutting down?
				if (running == false) {
					return;
				}

				// Choose the next address to try.
				EndPoint server = servers[endPointIndex++];
				// The index wraps to 0. With three servers the order is 0, 1, 2, 0, and so on.
				if (endPointIndex >= servers.length) {
					endPointIndex = 0;
				}

				// Connect to the remote server.
				Log.notice("Client", "connectToServer", "Connecting to " + server.getHost() + ":" + server.getPort() + "...");
				socket = new Socket(server.getHost(), server.getPort());

				// Wrap the socket streams.
				DataInputStream inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				outputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

				// Start the reader thread.
				new ReaderThread(inputStream).start();

				// Now connected.
				connected = true;

				// Let everyone know we've established a connection.
				Log.notice("Client", "connectToServer", "Connection established.");

				// Login.
				sendLogin();
			}
		} catch (Throwable t) {
			Log.notice("Client", "connectToServer", "Connection error: " + t.getMessage());

			// Sleep for a moment.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * running is cleared under socketMonitor before closeSocket notifies. The woken connect thread
	 * then sees running false and returns. The heartbeat and reader threads stop at their next
	 * loop check.
	 */
	public void dispose() {
		Log.notice("Client", "dispose", "Closing reliable delivery messaging client.");
		synchronized (socketMonitor) {
			// We're no longer running.
			running = false;

			// Close the socket.
			closeSocket();
		}
	}
}
