/*
 * Runs a TCP server that pushes cached messages to logged-in clients in sequence-number order.
 * start opens a MessageCache, reads its largest sequence number and starts an accept thread;
 * handleSocket reads each login (function code, client id, last received sequence number),
 * registers the client and starts three threads for it: a pump that streams newer cached messages,
 * a reader that accepts only heartbeats, and a heartbeat sender. publishMessage stores a message
 * and wakes waiting pumps through sequenceNumberMonitor, which guards largestSequenceNumber. Each
 * ClientData's own lock serializes writes to its stream and guards its connected flag, and
 * handleSocketError tears a connection down.
 */
package com.brirador.utils.jms.reliabledelivery;

import com.brirador.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Server
{
	private int port;
	private String path;
	private int maxMessageCount;
	/**
	 * Created only in start, so publishMessage and the pump threads need start to have run first.
	 */
	private MessageCache messageCache;

	private class ReaderThread extends Thread
	{
		private ClientData clientData;

		public ReaderThread(ClientData clientData)
		{
			this.clientData = clientData;
		}

		public void run()
		{
			Log.debug("Server.ReaderThread", "run", "Started reader for client '" + clientData.getId() + "'.");

			DataInputStream inputStream = clientData.getInputStream();

			while(true)
			{
				try
				{
					// Checked on every pass so the thread ends once another thread has torn the
					// connection down.
					synchronized(clientData)
					{
						//re-check if clientData.connected since it might have changed while not locking
						if(!clientData.isConnected())
							return;
					}

					// Blocks until the client sends; closing the socket makes this throw, and the
					// catch ends the thread.
					int function = inputStream.readInt();

					switch (function)
					{
						//heartbeats from the client are accepted and ignored; any other function closes the connection
						case SocketFunctions.HEARTBEAT:
							break;

						default:
							Log.error("Server.ReaderThread", "run", "Closing connection (Unknown function: " + function + ").");
							handleSocketError(clientData);
							return;
					}
				}
				catch(Throwable t)
				{
					handleSocketError(clientData);
					return;
				}
			}
		}
	}

	/**
	 * Streams every cached message after sequenceNumber to one client; sequenceNumber always holds
	 * the last number already handled.
	 */
	private class MessagePumpThread extends Thread
	{
		private ClientData clientData;
		private long sequenceNumber;

		//messages up to this sequence number are flagged as possible duplicates
		private long maxSequenceNumber;

		public MessagePumpThread(ClientData clientData, long sequenceNumber, long maxSequenceNumber)
		{
			this.clientData = clientData;
			this.sequenceNumber = sequenceNumber;
			this.maxSequenceNumber = maxSequenceNumber;
		}

		public void run()
		{
			Log.debug("Server.MessagePumpThread", "run", "Started message pump for client '" + clientData.getId() + "'.");

			// A local copy lets the pump read ahead without locking until it has caught up with
			// it.
			long lastLargestSequenceNumber = -1;

			synchronized(sequenceNumberMonitor)
			{
				lastLargestSequenceNumber = largestSequenceNumber;
			}

			while(true)
			{
				try
				{
					// Example: sequenceNumber 10 and lastLargestSequenceNumber 15 fetch 11 to 15
					// without the monitor; at 15 it waits until publishMessage raises
					// largestSequenceNumber and notifies.
					if(sequenceNumber >= lastLargestSequenceNumber)
					{
						synchronized(sequenceNumberMonitor)
						{
							while(sequenceNumber >= largestSequenceNumber)
								sequenceNumberMonitor.wait();

							lastLargestSequenceNumber = largestSequenceNumber;
						}
					}

					// The number is consumed even when the cache returns null, so a missing entry
					// is skipped, not retried.
					CachedMessage message = messageCache.getMessage(++sequenceNumber);

					if(message != null)
						synchronized(clientData)
						{
							//re-check if clientData.connected since it might have changed while not locking
							if(!clientData.isConnected())
								return;

							// Sent when the message is a filter message from another source, or
							// when this client's id is listed as a target.
							if((!clientData.getId().equals(message.getSource()) && message.isFilter()) || message.getTargets().contains(clientData.getId()))
							{
								// Example: a client reconnecting with 10 while the largest is 20
								// gets 11 to 19 flagged and 20 unflagged.
								boolean possibleDuplicate = sequenceNumber < maxSequenceNumber;
								DataOutputStream outputStream = clientData.getOutputStream();
								// Frame: int function, long sequence, boolean duplicate flag, int
								// length, then the body; written under the client lock so
								// heartbeats cannot interleave.
								outputStream.writeInt(SocketFunctions.MESSAGE);
								outputStream.writeLong(sequenceNumber);
								outputStream.writeBoolean(possibleDuplicate);
								outputStream.writeInt(message.getBody().length);
								outputStream.write(message.getBody());
								outputStream.flush();
							}
						}
				}
				catch(Throwable t)
				{
					// The loop goes on after teardown and returns at the connected check of the
					// next cached message found.
					handleSocketError(clientData);
				}
			}
		}
	}

	/**
	 * Sends a heartbeat every 30 seconds until the connection is marked closed.
	 */
	private class HeartbeatThread extends Thread
	{
		private ClientData clientData;

		public HeartbeatThread(ClientData clientData)
		{
			this.clientData = clientData;
		}

		public void run()
		{
			Log.debug("Server.HeartbeatThread", "run", "Started sending heartbeats to client '" + clientData.getId() + "'.");

			while(true)
			{
				synchronized(clientData)
				{
					if(!clientData.isConnected())
						return;
				}

				sendHeartbeat(clientData);

				try
				{
					Thread.sleep(30000);
				}
				catch(Throwable t)
				{
				}
			}
		}
	}

	/**
	 * Per-connection state; its monitor guards connected and every write to outputStream.
	 */
	private class ClientData
	{
		private Socket socket;
		private DataInputStream inputStream;
		private DataOutputStream outputStream;
		private String id;
		/**
		 * Starts true and is cleared only by handleSocketError.
		 */
		private boolean connected;

		public ClientData(Socket socket, DataInputStream inputStream, DataOutputStream outputStream, String id)
		{
			this.connected = true;
			this.socket = socket;
			this.inputStream = inputStream;
			this.outputStream = outputStream;
			this.id = id;
		}

		public String getId()
		{
			return id;
		}

		public DataInputStream getInputStream()
		{
			return inputStream;
		}

		public DataOutputStream getOutputStream()
		{
			return outputStream;
		}

		public Socket getSocket()
		{
			return socket;
		}

		public boolean isConnected()
		{
			return connected;
		}

		public void setConnected(boolean connected)
		{
			this.connected = connected;
		}
	}

	/**
	 * Keyed by client id so a second login with a live id is refused; teardown removes the entry
	 * so the id can log in again.
	 */
	private Map<String, ClientData> clients = Collections.synchronizedMap(new HashMap<String, ClientData>());
	/**
	 * Guarded by sequenceNumberMonitor; set from the cache in start and from each publishMessage.
	 */
	private long largestSequenceNumber;
	private Object sequenceNumberMonitor = new Object();

	public Server(int port, String path, int maxMessageCount)
	{
		this.port = port;
		this.path = path;
		this.maxMessageCount = maxMessageCount;
	}

	/**
	 * Returns once the accept thread is started; a failing MessageCache constructor propagates to
	 * the caller.
	 */
	public void start() throws Throwable
	{
		Log.notice("Server", "start", "Starting reliable delivery messaging server.");

		this.messageCache = new MessageCache(path, maxMessageCount);

		synchronized(sequenceNumberMonitor)
		{
			largestSequenceNumber = messageCache.getLargestSequenceNumber();
		}

		new Thread()
		{
			@Override
			public void run()
			{
				listenForConnections();
			}
		}.start();
	}

	/**
	 * Used by HeartbeatThread and once right after login; a write failure tears the connection
	 * down.
	 */
	private void sendHeartbeat(ClientData clientData)
	{
		try
		{
			synchronized(clientData)
			{
				if(!clientData.isConnected())
					return;

				DataOutputStream outputStream = clientData.getOutputStream();
				outputStream.writeInt(SocketFunctions.HEARTBEAT);
				outputStream.flush();
			}

		}
		catch(Throwable t)
		{
			handleSocketError(clientData);
		}
	}

	private void handleSocketError(ClientData clientData)
	{
		// Runs its body only once per connection, since the first caller clears connected; closing
		// the socket also unblocks the reader's readInt.
		synchronized(clientData)
		{
			if(clientData.isConnected())
			{
				Log.notice("Server", "handleSocketError", "Lost connection to client '" + clientData.getId() + "'.");
				clients.remove(clientData.getId());
				clientData.setConnected(false);

				try
				{
					clientData.getSocket().close();
				}
				catch(Throwable t)
				{
				}
			}
		}
	}

	/**
	 * putMessage's result becomes the new largest sequence number, and notifyAll wakes every pump
	 * waiting on the monitor.
	 */
	public void publishMessage(CachedMessage message) throws Throwable
	{
		synchronized(sequenceNumberMonitor)
		{
			largestSequenceNumber = messageCache.putMessage(message);
			sequenceNumberMonitor.notifyAll();
		}
	}

	private void handleSocket(Socket socket)
	{
		Log.notice("Server", "handleSocket", "Connection established.");

		try
		{
			DataInputStream inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			// Output is buffered with 1 MiB, and each frame is flushed explicitly.
			DataOutputStream outputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 1024 * 1024));

			// The first frame must be LOGIN: an int code, a UTF id, then the last sequence number
			// the client received.
			int function = inputStream.readInt();

			if(function != SocketFunctions.LOGIN)
			{
				Log.notice("Server", "handleSocket", "Connection refused. Client failed to identify itself.");
				socket.close();
				return;
			}

			String id = inputStream.readUTF();
			long lastReceivedSequenceNumber = inputStream.readLong();

			ClientData clientData = new ClientData(socket, inputStream, outputStream, id);

			// Locking the map makes the containsKey check and put one step; two logins with the
			// same id cannot both pass.
			synchronized(clients)
			{
				if(clients.containsKey(id))
				{
					Log.notice("Server", "handleSocket", "Connection refused. Client attempted to connect as '" + id + "'. A connection already exists with that ID.");
					socket.close();
					return;
				}

				clients.put(id, clientData);
			}

			// Holding the monitor keeps the starting point and the duplicate bound from the same
			// largestSequenceNumber.
			synchronized(sequenceNumberMonitor)
			{
				// A negative number means a new client, which starts at the current largest and
				// receives only later messages; a reconnecting client resumes after the number it
				// sent.
				if(lastReceivedSequenceNumber < 0)
				{
					Log.notice("Server", "handleSocket", "New client connected as '" + id + "'.");
					lastReceivedSequenceNumber = largestSequenceNumber;
				}
				else
				{
					Log.notice("Server", "handleSocket", "Client '" + id + "' has reconnected.");
				}

				//set up the message pump, reader and heartbeat threads
				new MessagePumpThread(clientData, lastReceivedSequenceNumber, largestSequenceNumber).start();
				new ReaderThread(clientData).start();
				new HeartbeatThread(clientData).start();
			}

			//send an initial heartbeat right away
			sendHeartbeat(clientData);
		}
		catch(Throwable t)
		{
			// Any failure during login is logged and the socket closed; errors from close are
			// ignored.
			Log.error("Server", "handleSocket", t);

			try
			{
				socket.close();
			}
			catch(Throwable tt)
			{
			}
		}
	}

	/**
	 * Accepts connections forever; after any error it closes the server socket, waits one second
	 * and opens a new one on the next pass.
	 */
	private void listenForConnections()
	{
		ServerSocket serverSocket = null;

		while(true)
		{
			try
			{

				if(serverSocket == null)
				{
					serverSocket = new ServerSocket(port);
				}

				// Each socket gets its own thread so a slow login cannot block further accepts.
				final Socket socket = serverSocket.accept();

				new Thread()
				{
					@Override
					public void run()
					{
						handleSocket(socket);
					}
				}.start();
			}
			catch (Throwable t)
			{
				Log.error("Server", "listenForConnections", t);

				try
				{
					if(serverSocket != null)
						serverSocket.close();
				}
				catch(Throwable tt)
				{
				}
				finally
				{
					serverSocket = null;
				}

				try
				{
					Thread.sleep(1000);
				}
				catch(InterruptedException ignore)
				{
				}
			}
		}
	}
}
