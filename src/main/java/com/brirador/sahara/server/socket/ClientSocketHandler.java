/*
 * Serves one client connection on its own thread. run opens the socket streams, then reads one
 * line after another and hands each to the server's handleMessage with this client's ID. This
 * stops when the stream ends or a read fails; then dispose closes everything and the server gets
 * onClientLeft. sendMessage writes to the same socket, so it works only while run's writer exists.
 */
package com.brirador.sahara.server.socket;

import com.brirador.utils.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;

/**
 * Class for handling the client socket.
 */
class ClientSocketHandler implements Runnable {
	
	private Socket		clientSocket;
	private PrintWriter out;
	private BufferedReader in;
	private SocketServerImpl	server;
	private String				clientSocketID;
	
	public ClientSocketHandler(SocketServerImpl ss, String clientSocketID, Socket socket) throws SocketException {
		server = ss;
		this.clientSocketID = clientSocketID;
		clientSocket = socket;
	}
	
	/**
	 * Throws NullPointerException if called before run has created out, or after dispose has
	 * cleared it.
	 */
	public void sendMessage(String rawString) {
		out.println(rawString);
	}
	
	public void run() {
		Log.notice("ClientSocketHandler", "run", "Thread for client '" + clientSocketID + "' started.");
		boolean closedProperly = false;

		try {
			// Autoflush is on, so each println reaches the client at once.
			out = new PrintWriter(clientSocket.getOutputStream(), true);
			in  = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

			String receivedString;
			do {
				receivedString = receiveMessage();

			} while (receivedString != null);

			dispose();
			server.onClientLeft(clientSocketID);
			closedProperly = true;
		} catch(Throwable e) {
			Log.error("ClientSocketHandler", "run", e);
			// Also reached when dispose or onClientLeft failed in the normal path; the cleanup
			// runs again and any second failure is swallowed.
			if (!closedProperly) {
				try {
					dispose();
					server.onClientLeft(clientSocketID);
				} catch(Throwable e1) {}
			}
		}
		Log.notice("ClientSocketHandler", "run", "Thread for client '" + clientSocketID + "' terminated.");
	}
	
	/**
	 * Reads one line from the client and passes it to the server.
	 * @return the line read, or null when the stream ended or its reading failed
	 */
	public String receiveMessage(){
		
		try {
			String msgFromClient = null;

			// A missing or unconnected socket, or no reader yet, leaves the result null, which
			// ends run's loop.
			if ((clientSocket != null) && (clientSocket.isConnected())) {
				if (in != null){
					msgFromClient = in.readLine();
				}
			}

			if (msgFromClient == null) {
				return null;
			}

			try {
				server.handleMessage(msgFromClient, clientSocketID);
			} catch(Throwable e) {
				// A message that cannot be handled is logged; the client stays connected.
				Log.error("ClientSocketHandler", "receiveMessage", e);
			}
			return msgFromClient;
		} catch(Throwable e) {
			// Read failures, such as a socket closed by dispose, also end the loop by returning
			// null.
			return null;
		}
	}
	
	/**
	 * Synchronized and null-guarded: after the first call the fields are null, so later calls from
	 * run, its catch or finalize do nothing.
	 */
	public synchronized void dispose() {
		
		if(out != null) {
			try { out.close(); } catch(Throwable e) {}
		}
		
		if(in != null) {
			try { in.close(); } catch(Throwable e) {}
		}
		
		if(clientSocket != null) {
			try { clientSocket.close(); } catch (Throwable e) {}
		}
		
		in = null;
		out = null;
		clientSocket = null;
	}
	
	public void finalize() {
		dispose();
	}
}
