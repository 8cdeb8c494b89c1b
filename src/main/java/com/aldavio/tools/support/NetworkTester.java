/*
 * Runs the receiving end of a network speed test: for each requested port, launchReceiver opens a
 * server socket and starts a daemon thread that accepts one connection at a time and writes every
 * byte it reads straight back until the sender closes. Server sockets and open connections are
 * kept in two static lists, both guarded by the serverSockets monitor. stopListeners closes
 * everything in those lists, which makes blocked accept and read calls fail, so the listener
 * threads end.
 */
package com.aldavio.tools.support;

import com.brirador.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The receiver side of the network speed test (com.brirador.utils.NetworkTest /s): on each port
 * it echoes back every byte a sender writes, for any number of senders in turn, until
 * stopListeners().
 */
public class NetworkTester {
	private static final String CLASSNAME = NetworkTester.class.getName();

	/**
	 * Both lists are only touched while holding the serverSockets lock, including the sockets
	 * list.
	 */
	private static final List<ServerSocket> serverSockets = new ArrayList<ServerSocket>();
	private static final List<Socket> sockets = new ArrayList<Socket>();

	/**
	 * A port that cannot be opened is logged and skipped, and the remaining ports still start; for
	 * example, {5000, 5001} gives threads NetworkTester-5000 and NetworkTester-5001. The threads
	 * are daemons, so they do not keep the JVM alive.
	 */
	public static void launchReceiver(int[] ports) {
		for (int port : ports) {
			try {
				final ServerSocket serverSocket = new ServerSocket(port);
				synchronized (serverSockets) {
					serverSockets.add(serverSocket);
				}
				Thread listener = new Thread("NetworkTester-" + port) {
					public void run() {
						listen(serverSocket);
					}
				};
				listener.setDaemon(true);
				listener.start();
				Log.notice(CLASSNAME, "launchReceiver", "Network test receiver listening on port " + port + ".");
			} catch (IOException e) {
				Log.error(CLASSNAME, "launchReceiver", "Unable to listen on port " + port + ".", e);
			}
		}
	}

	/**
	 * Closing a server socket makes its pending accept throw, so listen returns; closing an
	 * accepted socket makes echo's read throw, so echo logs and finishes.
	 */
	public static void stopListeners() {
		synchronized (serverSockets) {
			for (ServerSocket serverSocket : serverSockets) {
				close(serverSocket);
			}
			serverSockets.clear();
			for (Socket socket : sockets) {
				close(socket);
			}
			sockets.clear();
		}
	}

	/**
	 * echo runs on this same thread, so a second sender is accepted only after the first
	 * connection ends.
	 */
	private static void listen(ServerSocket serverSocket) {
		while (!serverSocket.isClosed()) {
			Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				return;
			}
			synchronized (serverSockets) {
				sockets.add(socket);
			}
			echo(socket);
			synchronized (serverSockets) {
				sockets.remove(socket);
			}
		}
	}

	private static void echo(Socket socket) {
		byte[] buffer = new byte[1024];
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			// read returns -1 at end of stream, which ends the loop; each read takes up to 1024
			// bytes, so a 3000-byte send is echoed in at least three writes. The flush after each
			// write sends the bytes back at once.
			for (int length = in.read(buffer); length >= 0; length = in.read(buffer)) {
				out.write(buffer, 0, length);
				out.flush();
			}
		} catch (IOException e) {
			Log.info(CLASSNAME, "echo", "Network test connection ended: " + e.getMessage());
		} finally {
			close(socket);
		}
	}

	private static void close(java.io.Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
