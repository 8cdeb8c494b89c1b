/*
 * Command-line load client for the socket server. main connects and starts a thread that prints
 * every line received and times each batch of 500. It then sends a list of 500 prebuilt messages,
 * waits for a key press on standard input, and sends 500 orders per round for the repeat count.
 * The pause between rounds comes from the receiving thread's latest timing, so sending follows the
 * pace at which replies arrive. Both builders share static sequence counters and the basket ID, so
 * constructOrderList must run before constructOrders.
 */
package com.brirador.sahara.server.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SocketClient {
	/**
	 * Pause in ms between order rounds; the receiving thread writes it and main reads it, hence
	 * volatile.
	 */
	private static volatile long sleeptime = 5000; // initial value

	private static int timesToRepeat = 1;

	/**
	 * Shared by both builders: list messages take 0 to 499, and orders continue from 500 to 999.
	 */
	private static int msgSeqNum = 0;

	private static int counter = 0;

	private static final DateFormat dateFormat = new SimpleDateFormat("");

	/**
	 * Set by constructOrderList and appended to every order, tying the orders to that list.
	 */
	private static String basketID = "";

	private Socket m_clientSocket = null;

	private PrintWriter m_out = null;

	private BufferedReader m_in = null;

	private String m_hostString = null;

	private int m_portNumber = 0;

	public SocketClient(String host, int port) {
		m_hostString = host;
		m_portNumber = port;
		createClientSocketAndStreams();
	}

	private void createClientSocketAndStreams() {
		// If connecting fails, the stack trace is printed and the fields stay null, so later sends
		// and reads fail.
		try {
			m_clientSocket = new Socket(m_hostString, m_portNumber);
			m_clientSocket.setReceiveBufferSize(2048);
			m_out = new PrintWriter(m_clientSocket.getOutputStream(), true);
			m_in = new BufferedReader(new InputStreamReader(m_clientSocket.getInputStream()));
		} catch (UnknownHostException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		}
	}

	public void sendMessage(String msgToServer) {
		m_out.println(msgToServer);
	}

	public String receiveMessage() {
		try {
			String msgFromServer = m_in.readLine();
			if (msgFromServer == null) {
				return null;
			}

			return msgFromServer;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The first close that throws skips the ones after it, and the error is discarded.
	 */
	public void closeAll() {
		try {
			m_in.close();
			m_out.close();
			m_clientSocket.close();
		} catch (Exception e) {}
	}

	public void finalize() {
		closeAll();
	}

	public static void main(String args[]) throws Throwable {
		// Exactly three arguments set the repeat count; with two or more, the first two give host
		// and port, otherwise port 7777 is used.
		if (args.length == 3) {
			timesToRepeat = Integer.parseInt(args[2]);
		}

		final SocketClient socketClient;
		if (args.length >= 2) {
			String host = args[0];
			int port = new Integer(args[1]);
			socketClient = new SocketClient(host, port);
		} else {
			socketClient = new SocketClient("", 7777);
		}

		// the receiving thread

		Runnable r = new Runnable() {
			// Shadows the static counter and counts received lines.
			int counter = 0;
			long time = 0;
			long oldtime = 0;
			public void run() {
				while (true) {
					if(counter == 0 && time == 0)
						time = System.currentTimeMillis();
					String s = socketClient.receiveMessage();
					counter++ ;
					System.out.println(s);
					// On every 500th line, the ms since the last mark becomes sleeptime; for
					// example, 500 replies in 1200 ms make main wait 1.2 s between rounds.
					if(counter%500 == 0) {
						counter = 0;
						oldtime = System.currentTimeMillis();
						sleeptime=oldtime-time;
						System.out.println(""+sleeptime);
						time = oldtime;
					}
				}
			}
		};
		Thread thread = new Thread(r);
		thread.start();

		// build the messages
		String[] ol = constructOrderList();
		String[] orders = constructOrders();

		// sending the order list

		
			System.out.println("");

			for (int i = 0; i < ol.length; i++) {
				socketClient.sendMessage(ol[i]);
			}

			System.in.read();
		
		// sending the orders

		for (int j = 0; j < timesToRepeat; j++) {
			System.out.println("" + (j + 1));
			for (int i = 0; i < orders.length; i++) {
				socketClient.sendMessage(orders[i]);
			}
			System.out.println("");

			// wait for some time before sending again
			try {
				// A measured pace of a minute or more is capped at a 30 s wait; until the first
				// 500 replies arrive, the initial 5000 ms applies.
				if (sleeptime < 60000) {
					Thread.sleep(sleeptime);
				} else {
					Thread.sleep(30000);
				}
			} catch (InterruptedException e) {
			}

		}
	}

	private static String[] constructOrderList() {
		StringBuffer buf = new StringBuffer("");

		basketID = new UID().toString();
		buf.append("").append(basketID);
		buf.append("");
		buf.append("");
		String common = buf.toString();

		String[] ol = new String[500];
		StringBuffer sb = null;

		for (int i = 0; i < ol.length; i++) {
			sb = new StringBuffer(common);
			sb.append("").append(msgSeqNum++);
			sb.append("").append(dateFormat.format(new Date()));
			sb.append("").append(counter++);
			sb.append("").append(i + 1).append("");
			ol[i] = sb.toString();
		}
		return ol;
	}

	private static String[] constructOrders() {
		StringBuffer buf = new StringBuffer("");
		buf.append("");
		buf.append("");
		buf.append("").append(basketID);
		String common = buf.toString();

		String[] orders = new String[500];
		StringBuffer sb = null;

		for (int i = 0; i < orders.length; i++) {
			sb = new StringBuffer(common);
			sb.append("").append(msgSeqNum++);
			sb.append("").append(dateFormat.format(new Date()));
			sb.append("").append(counter++);
			// Even and odd positions get different segments, so the orders alternate between two
			// variants.
			if (i % 2 == 0) {
				sb.append("");
			} else {
				sb.append("");
			}
			sb.append("").append(i + 1).append("");
			orders[i] = sb.toString();
		}
		return orders;
	}

	/**
	 * Returns -1 when the tag is absent. Otherwise it prints and parses the text from four
	 * characters after the tag up to the next delimiter, throwing NumberFormatException if that
	 * text is not a number.
	 */
	public static int getMsgSeqNum(String s) {
		int index = s.indexOf("");
		if (index == -1) {
			return -1;
		}
		s = s.substring(index);
		s = s.substring(4, s.indexOf(""));
		System.out.println(s);
		return Integer.parseInt(s);

	}
}
