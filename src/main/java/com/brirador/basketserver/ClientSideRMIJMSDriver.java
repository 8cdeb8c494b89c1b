/*
 * Connects a client to the basket server: it makes calls over RMI and receives the server's
 * replies and notifications as JMS messages on durable topic subscriptions. Most outgoing calls go
 * through makeRequest, which tags the shared clientid map with a fresh caller ID, invokes the
 * remote method, and blocks until processResponse or processResponseNotifyFirst, driven by JMS,
 * fills the matching RequestResponse in requestResponseMap. A heartbeat thread pings the RMI
 * server and reconnects round-robin across the configured hosts, failing every pending request
 * when the link drops. Callers run init before connect, since connecting and every call pass the
 * clientid map.
 */
package com.brirador.basketserver;

import com.brirador.base.AllocationAccount;
import com.brirador.base.Basket;
import com.brirador.base.BasketData;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.EditBasket;
import com.brirador.base.EditMessage;
import com.brirador.base.EditPosition;
import com.brirador.base.EditWSS;
import com.brirador.base.EditWave;
import com.brirador.base.MessageBean;
import com.brirador.base.Position;
import com.brirador.base.PositionKey;
import com.brirador.base.Ticket;
import com.brirador.base.Wave;
import com.brirador.message.IOI;
import com.brirador.message.Message;
import com.brirador.message.ZOrder;
import com.brirador.neuron.client.ThreadFactory;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.Log;
import com.brirador.utils.WireMethod;
import com.brirador.utils.iois.IndicationCollection;
import com.brirador.utils.jms.JMSSource;
import com.brirador.utils.jms.JMSStatusListener;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.utils.properties.configuration.SystemWidePropertyConfigurations;
import com.brirador.zclasses.UniqueValueIterator;
import com.brirador.zclasses.UserProfile;
import com.aldavio.exception.BasketServerConnectionError;
import com.aldavio.exception.ClocksOutOfSyncError;
import com.aldavio.io.RemoteCall;
import com.aldavio.io.RemoteResult;
import com.aldavio.message.utils.MessageSourceUtility;
import com.aldavio.plugin.PluginReplyEvent;
import com.aldavio.security.LicenseUtil;
import com.aldavio.utils.rmi.RMIUtil;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ClientSideRMIJMSDriver extends AbstractClientSideProtocolDriver
{
	/// Delay in milliseconds between reconnect attempts.
	public final long RECONNECT_DELAY;
	/**
	* The delay between RMI heartbeat pings. This delay is only applicable
	* when RMI is being used as the communication medium to the basket
	* server.
	*/
	public final long RMI_HEARTBEAT_DELAY;
	/**
	* The delay to wait for a response from the basket server before throwing
	* a time-out error. This delay only applies to relying upon a response
	* to a request. Notifications from the server to clients are publish-only
	* and are therefore not applicable.
	*/
	public final long TIME_OUT;

	/// The filter expression used by the JMS interface.
	public final String JMS_MESSAGE_FILTER;
	/// The subscriber ID used for the JMS interface.
	public final String JMS_SUBSCRIBER_ID;
	
	/**
	 * Receives connection lost and reestablished reports from both the heartbeat thread and the
	 * JMS status listener, and is handed to the load-message listener.
	 */
	private AbstractClientSideProcessor clientSideProcessor;
	/**
	 * Volatile because the heartbeat thread nulls and replaces it while caller threads read it
	 * through getRemoteServer; null means the RMI link is down.
	 */
	protected volatile IRemoteServer remoteServer;	
	/**
	 * Taken from the user profile in the constructor; it prefixes every caller ID and is also the
	 * JMS durable subscriber ID.
	 */
	private String subID;

	/**
	 * The array of Basket Server hosts acquired from properties.
	 */
	private String[] rmiHosts;
	/**
	 * The array of Basket Server ports acquired from properties.
	 */
	private int[] rmiPorts;
	/**
	 * This index determines which set of parameters are used
	 * from rmiHosts and rmiPorts. Each time
	 * this index wraps around, it indicates that all of the
	 * possible choices have been tried and none have worked.
	 */
	private int rmiParamIndex;
	/**
	* Contains request and response objects that are mapped
	* by the internal caller ID.
	*/
	private Map requestResponseMap;
	/**
	* The next caller ID.
	*/
	private long nextCallerID;
	/**
	* This object is the client ID that is passed
	* to the basket server for every invocation
	* or notification.
	*/
	private Map clientid;
	/**
	* Indicates whether the initial connection was made successfully.
	*/
	private boolean rmiInitialConnectionEstablished;
	/**
	* The JMS source used to interact with the basket server.
	*/
	private JMSSource jmsSource;
	/**
	* The ClientSideLoadMessageListener listens for the startup messages.
	*/
	private ClientSideLoadMessageListener clientSideLoadMessageListener;
	/**
	* The RequestResponse class is used for synchronous
	* requests made to basket server.
	*/
	static class RequestResponse
	{
		/**
		 * A RequestResponse starts as REQUEST and moves once to RESPONSE or EXCEPTION; waiting
		 * callers loop while it is still REQUEST.
		 */
		public static final int
			REQUEST = 0,
			RESPONSE = 1,
			EXCEPTION = 2
			;
		/**
		 * Volatile so that processConnectionError and makeRequest can read it before taking the
		 * object's lock.
		 */
		private volatile int type = REQUEST;
		private Throwable throwable;
		private Object returnValue;

		public int getType()
		{
			return type;
		}

		public Throwable getException()
		{
			return throwable;
		}

		/**
		 * Ignored once the type has left REQUEST, so whichever of response, exception or
		 * connection loss comes first wins; for example, after processConnectionError sets
		 * "Connection lost." a late JMS response does not overwrite it.
		 */
		public void setException(Throwable t)
		{
			if (type != REQUEST) {
				return;
			}

			throwable = t;
			type = EXCEPTION;
		}

		public Object getReturnValue()
		{
			return returnValue;
		}

		/**
		 * Same first-result-wins rule as setException: only a still-pending request accepts a
		 * return value.
		 */
		public synchronized void setReturnValue(Object returnValue)
		{
			if (type != REQUEST) {
				return;
			}

			this.returnValue = returnValue;
			type = RESPONSE;
		}
	}
	/**
	 * Cleared only by disconnectRMI; it stops the heartbeat loop and blocks a new heartbeat thread
	 * from starting.
	 */
	private volatile boolean continueRMIHeartbeats;
	/**
	 * At most one heartbeat thread is created; once it exists, connectRMI runs only on that
	 * thread.
	 */
	private volatile Thread rmiHeartbeatThread;

	/**
	 * Set after the first failed connect attempt is logged and cleared on success, so repeated
	 * reconnect failures log just once per outage.
	 */
	private boolean loggedConnectRMIError;
	/**
	 * When true, connectJMS also subscribes to the secondary topic.
	 */
	private boolean multTopicSupport;

	/**
	 * Uses the shared ClientSideProcessor instance as the receiver of connection status reports.
	 */
	public ClientSideRMIJMSDriver() throws Throwable {
		this(ClientSideProcessor.getInstance());
	}

	public ClientSideRMIJMSDriver(
		AbstractClientSideProcessor clientSideProcessor)
			throws Throwable
	{
		continueRMIHeartbeats = true;
		// Synchronized map because the caller thread adds and removes entries while JMS delivery
		// threads look them up.
		requestResponseMap = Collections.synchronizedMap(new HashMap());
		// Needs ZConnection to hold a user profile already; the subID feeds the JMS selector and
		// caller IDs below.
		this.subID = ZConnection.getInstance().getUserProfile().getSubId();

		this.clientSideProcessor = clientSideProcessor;
		
		// Defaults in milliseconds when the property is absent: 1000 between reconnect attempts,
		// 10000 between pings, 180000 for a synchronous reply.
		RECONNECT_DELAY = PropertyFile.getInstance()
				.getBasketServerReconnectDuration(1000);

		RMI_HEARTBEAT_DELAY = 	PropertyFile.getInstance()
				.getBasketServerHeartbeatDelay(10000);
		
		TIME_OUT = PropertyFile.getInstance()
				.getBasketServerTimeOutDuration(180000);

		// JMS selector: accept messages not originated by this subscriber whose filter property is
		// 'N', or any message whose property named after this subID is 'Y'; with subID "s1" that
		// reads "(originator <> 's1' AND filter = 'N') OR s1 = 'Y'".
		JMS_MESSAGE_FILTER = 
	    		"(originator <> '" + subID + "' AND " +
	    		"filter" + " = 'N') OR " +
	    		subID + " = 'Y'";
		
		JMS_SUBSCRIBER_ID = subID;
		
		// Read once here, so changing the property later has no effect on an existing driver.
		multTopicSupport = PropertyFile.getInstance().getBoolean(SystemWidePropertyConfigurations.SYSTEMWIDE_PROPERTY.USE_SECONDARY_TOPIC.getKey(), false);
	}

	/**
	 * Builds the JMS side: routes server replies into processResponse/processResponseNotifyFirst,
	 * registers the startup load listener, opens the durable subscriptions, and reports link
	 * status to clientSideProcessor.
	 */
	private void connectJMS() throws Throwable {
	    // Listeners are registered only on the first call, while jmsSource is still null; later
	    // calls only recreate the subscriptions and status listener.
	    if (jmsSource == null)
		{
			JMSMessageMediator.setProcessCommandListener(new ProcessCommandListener() {
				public void processCommand(String callerID,
					Object response,
					Command command) throws Throwable
				{
					processResponse(callerID, response, command);
				}
				public void processCommandNotifyFirst(String callerID,
					Object response,
					Command command) throws Throwable
				{
					processResponseNotifyFirst(callerID, response, command);
				}
			});

			clientSideLoadMessageListener =
				new ClientSideLoadMessageListener(clientSideProcessor);
			JMSMessageMediator.addLoadMessageListener(
				clientSideLoadMessageListener);
		}

		// Both subscriptions share JMS_SUBSCRIBER_ID and the same selector, and deliver to the
		// JMSMessageMediator instance.
		jmsSource = JMSSource.getInstance();
	    if (multTopicSupport) {
	    		jmsSource.createDurableSubscriber("topic/secondaryTopic",
	    			JMS_SUBSCRIBER_ID, false, JMS_MESSAGE_FILTER, false, JMSMessageMediator.getInstance());
	    }
	    
		jmsSource.createDurableSubscriber("topic/serverPublishTopic",
			JMS_SUBSCRIBER_ID, false, JMS_MESSAGE_FILTER, false, JMSMessageMediator.getInstance());

		// The description text is how the two subscriptions are told apart: one naming the
		// secondary topic is reported with that topic's name, any other as the main basket server
		// link.
		jmsSource.setJMSStatusListener(new JMSStatusListener()
		{
			public void connectionLost(String description,
				long durationBeforeReconnectAttempt, int attemptCount)
			{
			        String secondaryTopic = "topic/secondaryTopic";
			        if (description.contains(secondaryTopic)) {
			        		clientSideProcessor.connectionToBasketServerLost(
						"JMS connection to " + secondaryTopic + " lost.", durationBeforeReconnectAttempt, attemptCount);
			        } else  {
				    clientSideProcessor.connectionToBasketServerLost(
				    		"JMS connection to basket server lost.", durationBeforeReconnectAttempt, attemptCount);
			        }
			}
			public void connectionReestablished(String description)
			{
				String secondaryTopic = "topic/secondaryTopic";
		        if (description.contains(secondaryTopic)) {
		        		clientSideProcessor.connectionToBasketServerReestablished(
				"JMS connection to " + secondaryTopic + " reestablished.");
		        } else  {
		            clientSideProcessor.connectionToBasketServerReestablished(
					"JMS connection to basket server reestablished.");
		        }
		        
			}
		});
	}
	/**
	 * Double-checked start: the unsynchronized test skips the lock in the common case, and the
	 * second test under the lock stops two threads from each creating a heartbeat.
	 */
	private void startRMIHeartbeatThread() {
		if (!continueRMIHeartbeats || rmiHeartbeatThread != null) {
			return;
		}
		synchronized (this) {
			if (rmiHeartbeatThread != null) {
				return;
			}
			// While remoteServer is set the loop sleeps then pings; a null server or a failed ping
			// falls through to report loss, fail pending requests and retry until a reconnect
			// succeeds or heartbeats are stopped.
			rmiHeartbeatThread = new Thread() {
				public void run() {
					while (continueRMIHeartbeats) {
						try {
							// An interrupt during either sleep ends the thread; disconnectRMI
							// relies on this.
							if (remoteServer != null) {
								try {
		                            Thread.sleep(RMI_HEARTBEAT_DELAY);
								}
								catch (InterruptedException e) {
									return;
								}
								// A ping that throws is caught below and treated exactly like a
								// missing server.
								ping();
								continue;
							}
						}
						catch (Throwable t) {
							Log.error("ClientSideRMIJMSDriver", "startRMIHeartbeatThread.run", t);
						}
						// Reported as attempt 1 with no delay; the retry loop below counts on from
						// 2.
						clientSideProcessor.connectionToBasketServerLost(
							"RMI connection to basket server lost.", 0, 1);

						// Make sure to fail any outstanding requests.
						processConnectionError();

						// Each pass reconnects to the next host in rotation; success needs both a
						// non-null server and a ping that does not throw, and only then is the
						// link reported reestablished.
						boolean rmiConnectionDown = true;
						for (int i = 2; rmiConnectionDown &&
							continueRMIHeartbeats; i++)
						{
							try {
								reconnectRMI();
								if (remoteServer != null) {
									ping();
									rmiConnectionDown = false;
									clientSideProcessor.connectionToBasketServerReestablished(
										"RMI connection to basket server reestablished.");
									break;
								}
							}
							catch (Throwable t) {
								Log.error("ClientSideRMIJMSDriver", "startRMIHeartbeatThread.run", t);
							}
							// Reached after a failed attempt; reports attempt i and the wait
							// before the next, e.g. attempt 3 with RECONNECT_DELAY 1000 says the
							// next try is in 1000 ms.
							clientSideProcessor.connectionToBasketServerLost(
								"RMI connection to basket server lost.", RECONNECT_DELAY, i);
							try {
								Thread.sleep(RECONNECT_DELAY);
							}
							catch (InterruptedException e) {
								return;
							}
						}
					}
				}
			};
			rmiHeartbeatThread.start();
		}
	}

	/**
	 * Reread on every connect, so host and port changes in the properties are picked up by the
	 * next reconnect.
	 */
	private void acquireRMIFields() {
		 rmiHosts = PropertyFile.getInstance().getBasketServerHosts();
		 rmiPorts = PropertyFile.getInstance().getBasketServerPorts();

		// Hosts and ports are paired by index, so the two arrays must be the same length.
		if (rmiHosts.length != rmiPorts.length)
			throw new RuntimeException("Each Basket Server host " +
				"requires a corresponding port. See client properties " +
				"BasketServer_HOST and BasketServer_PORT.");
	}

	/**
	 * Makes one connection attempt to the host at rmiParamIndex, checks clock skew against the
	 * server time, then starts the heartbeat thread if none exists.
	 */
	private void connectRMI() throws Throwable
	{
		//This code only gets executed from two possible spots:  The initial login,
		//and from our heartbeat thread.  It is possible for the initial login thread
		//to make this call and for the heartbeat to still race through, though, so we
		//put a bit of protection here.
		if((rmiHeartbeatThread != null) && (Thread.currentThread() != rmiHeartbeatThread)){
			return;
		}
		
		PropertyFile propertyFile = PropertyFile.getInstance();
		
		ConnectResult connectResult = null;
		acquireRMIFields();
		// rmiParamIndex is not bounds-checked here, so a shorter host list after a properties
		// change could make this index fail.
		String rmiHost = rmiHosts[rmiParamIndex];
		int rmiPort = rmiPorts[rmiParamIndex];

		// Increment to the next index.
		if (++rmiParamIndex >= rmiHosts.length) {
			// Round-robin across hosts: with three hosts the attempts use indexes 0, 1, 2, then
			// wrap to 0, so each retry tries a different server.
			rmiParamIndex = 0;
		}
		try {
                        ThreadFactory.messageNotify("Connecting to Basket Server (" + rmiHost + ":" +  rmiPort + ")...");
			// SSL settings are applied to RMIUtil before the registry is fetched, so the lookup
			// uses them.
			if (propertyFile.isRmiSsl()) {
			    Log.error("ClientSideRMIJMSDriver", "connectRMI", "RMI SSL enabled.");
			    RMIUtil.setRmiSslEnabled(true);
			    RMIUtil.setSslKeystore(propertyFile.getSSLKeyStoreFile(), propertyFile.getSSLKeyStorePassword());
			}
			Registry rmiRegistry = RMIUtil.getRegistry(rmiHost, rmiPort);
			// The server object is published before connect runs; if connect then throws,
			// remoteServer keeps this lookup result.
			remoteServer =
				(IRemoteServer) rmiRegistry.lookup("AldavioServer_RMIRemoteServer");
			connectResult = remoteServer.connect(clientid);
			// Stays true after the first success, so later failed attempts are only logged here
			// and the exception below is raised only if no connection was ever made.
			rmiInitialConnectionEstablished = true;
			loggedConnectRMIError = false;
		}
		catch (ClientAlreadyConnectedException e) {
			// Rethrown so the caller sees that this client ID is already connected, rather than
			// having it logged and swallowed.
			throw e;
		}
		catch (Throwable t) {
			if (!loggedConnectRMIError) {
				loggedConnectRMIError = true;
				Log.error("ClientSideRMIJMSDriver", "connectRMI", t);
			}
		}
		if (!rmiInitialConnectionEstablished) {
			throw new RuntimeException(
				"Unable to connect to basket server " +
				"(" + rmiHost + ":" + rmiPort + ").");
		}
		
		
		// connectResult is null whenever this attempt failed, so the clock check only runs after a
		// successful connect.
		if(connectResult != null){
			long bsTime = connectResult.getBasketServerTime();
			long cTime = System.currentTimeMillis();
			
			long difference = Math.abs(cTime - bsTime);
			
			// Allowed skew is one eighth of the time-to-live; with the default 3600000 ms that is
			// 450000 ms, so a server clock 8 minutes off fails while 7 minutes passes.
			long messageTimeToLive = PropertyFile.getInstance().getBasketServerTimeToLive(3600000) / 8;  //Divide by 8 to limit the amount of possible timetravel

			//If we recieve a bad timestamp from basketserver
			//we shut down the connection
			if(difference > messageTimeToLive){
				throw new ClocksOutOfSyncException(ClocksOutOfSyncError.clocks_out_of_sync_error);
			}
		
		}
		
		// Started only after a successful connect, and only once; on the heartbeat thread itself
		// this returns at once.
		startRMIHeartbeatThread();
	}

	/**
	 * Stores the map that is passed as the client ID on every remote call and adds the local IP
	 * addresses to it.
	 */
	public void init(Map clientid) {
		this.clientid = clientid;
	    String[] ips = null;
	    try {
	    	ips = LicenseUtil.getLocalIPs();
	    } catch (Throwable t) {
	    		ips = new String[]{};
	    } finally {
	    		// Runs even when the lookup fails, so the key is always present, holding an empty
	    		// array in that case.
	    		clientid.put("CALLER_IP_ADDRESSES", ips);
	    }
	}

	/**
	* This is the main method for connecting.
	*/
	public synchronized void connect() throws Throwable
	{
		// RMI is connected first, so a failed RMI connect throws before any JMS subscription is
		// made.
		connectRMI();
		connectJMS();
	}

	private void reconnectRMI() throws Throwable
	{
		// Cleared first so callers see the link as down and fail fast in getRemoteServer while the
		// reconnect runs.
		remoteServer = null;
		connectRMI();
	}

	/**
	* Disconnects from basket server.
	*/
	public void disconnectRMI() throws Throwable
	{
		Log.notice("ClientSideRMIJMSDriver", "disconnectRMI",
			"Terminating RMI heartbeat thread...");
		// The flag is set before the interrupt so the loop cannot go round again after the sleep
		// is cut short.
		continueRMIHeartbeats = false;
		Thread th = rmiHeartbeatThread;
		if (th != null) {
			th.interrupt();
			try {
				// Waits at most 2 seconds for the heartbeat thread; the server disconnect below
				// goes ahead whether or not it has ended.
				th.join(2000);
			}
			catch (InterruptedException e) {}
		}
		Log.notice("ClientSideRMIJMSDriver", "disconnectRMI",
			"RMI heartbeat thread terminated.");
		// Read once into a local because the heartbeat thread may null the field concurrently.
		IRemoteServer r = remoteServer;
		if (r != null) {
			r.disconnect(clientid);
			Log.notice("ClientSideRMIJMSDriver", "disconnectRMI",
				"Passed RMI disconnect signal to Basket Server.");
		}
		else {
			Log.notice("ClientSideRMIJMSDriver", "disconnectRMI",
				"RemoteServer is null. Unable to pass " +
				"RMI disconnect signal.");
		}
	}

	public void disconnectJMS() throws Throwable {
		// Needs connectJMS to have run, since jmsSource is set only there.
		jmsSource.disposeSubscriber(JMS_SUBSCRIBER_ID);
	}

	/**
	* Disconnect both RMI and JMS.
	*/
	@Override
	public synchronized void disconnect() throws Throwable
	{
		// Each half is tried separately, so a failed RMI disconnect still lets the JMS subscriber
		// be disposed.
		try {
			disconnectRMI();
		}
		catch (Throwable t) {
			Log.error("ClientSideRMIJMSDriver", "disconnect", t);
		}
		try {
			disconnectJMS();
		}
		catch (Throwable t) {
			Log.error("ClientSideRMIJMSDriver", "disconnect", t);
		}
	}

	public Basket[] getBaskets() throws Throwable
	{
		// A direct RMI call whose return value is used; it does not wait for a JMS reply.
		return (Basket[]) getRemoteServer().getBaskets(clientid);
	}

	/**
	* Processes any connection errors, which would be sockets
	* going down, particularly occurring due to RMI connectivity.
	*/
	private void processConnectionError()
	{
		// Iterating a synchronized map needs its lock held; it also keeps makeRequest from adding
		// or removing entries mid-loop.
		synchronized (requestResponseMap) {
			if (requestResponseMap.size() == 0) {
				// No pending responses.
				return;
			}
			for (Iterator requestResponseIterator =
					requestResponseMap.values().iterator();
				requestResponseIterator.hasNext();)
			{
				RequestResponse requestResponse =
					(RequestResponse) requestResponseIterator.next();
				// Checked again under the request's lock because a response may have set it
				// between the first check and the lock.
				if (requestResponse.getType() == RequestResponse.REQUEST) {
					synchronized (requestResponse) {
						if (requestResponse.getType() == RequestResponse.REQUEST) {
							requestResponse.setException(new RuntimeException(
								"Connection lost."));
							// Wakes the caller blocked in makeRequest, which then throws
							// "Connection lost.".
							requestResponse.notifyAll();
						}
					}
				}
			}
		}
	}

	// Async == asynchronous
	private void makeRequestAsync(Command command) throws Throwable
	{
		// A call on the Swing event-dispatch thread is only logged with a stack trace; the call
		// still proceeds.
		if (!GraphicsEnvironment.isHeadless() &&
			EventQueue.isDispatchThread())
		{
			Log.error("ClientSideRMIJMSDriver", "makeRequest",
				new RuntimeException("Event-dispatch thread making " +
				"remote call to Basket Server."));
		}
		// Fire-and-forget: the caller ID is tagged on the request but nothing is stored in
		// requestResponseMap, so any reply for it finds no waiter.
		String callerID = getUniqueCallerID();
		// clientid is shared by all threads, so its lock keeps each CALLER_ID attached only to its
		// own remote call; finally removes it even when the call throws.
		synchronized (clientid) {
			try {
				clientid.put("CALLER_ID", callerID);
				command.execute();
			}
			finally {
				clientid.remove("CALLER_ID");
			}
		}
	}

	/**
	* This method is used for synchronously handling responses
	* in the case of basket server RMI calls. The responses arrive
	* asynchronously as JMS messages through JMSMessageMediator.
	**/
	private Object makeRequest(Command command) throws Throwable
	{
		if (!GraphicsEnvironment.isHeadless() &&
			EventQueue.isDispatchThread())
		{
			Log.error("ClientSideRMIJMSDriver", "makeRequest",
				new RuntimeException("Event-dispatch thread making " +
				"remote call to Basket Server."));
		}
		String callerID = getUniqueCallerID();
		RequestResponse requestResponse = new RequestResponse();
		// Registered before the call is sent so that a reply arriving quickly can already find its
		// waiter.
		requestResponseMap.put(callerID, requestResponse);
		try {
			// The request's lock is held across sending; a reply arriving before wait() starts
			// blocks in processResponse until wait releases the lock, so its notifyAll cannot be
			// missed.
			synchronized (requestResponse) {
				synchronized (clientid) {
					try {
						clientid.put("CALLER_ID", callerID);
						command.execute();
					}
					finally {
						clientid.remove("CALLER_ID");
					}
				}
				// Recomputes the remaining time after each wakeup so spurious wakeups do not
				// stretch the total wait.
				long startTime = System.currentTimeMillis();
				long waitDelay = TIME_OUT;
				// Stops once less than 250 ms remain; with TIME_OUT 180000, a wakeup at 179800 ms
				// elapsed leaves 200 and ends the loop as a timeout.
				while (requestResponse.getType() == RequestResponse.REQUEST &&
					waitDelay > 250)
				{
					requestResponse.wait(waitDelay);
					waitDelay = TIME_OUT -
						(System.currentTimeMillis() - startTime);
				}
				// A response returns its value, an exception rethrows the server-side or
				// connection failure, and a still-pending request is a timeout.
				switch (requestResponse.getType()) {
					case RequestResponse.RESPONSE:
						return requestResponse.getReturnValue();
					case RequestResponse.EXCEPTION:
						throw requestResponse.getException();
					default:
                    // For all cases where the request/response times
                    // out or is still not finished.
						throw new RuntimeException("Request timed out.");
				}
			}
		}
		finally {
			// Always removed, so a late reply for a timed-out call finds no entry and
			// processResponse skips it.
			requestResponseMap.remove(callerID);
		}
	}

	public Basket sendBasket(final Basket b) throws Throwable
	{
		// The Basket comes back through the JMS reply, not the RMI return value.
		return (Basket) makeRequest(new Command() {
			public void execute() throws Throwable
			{
				getRemoteServer().sendBasket(clientid, b);
			}
		});
	}

	public Basket createBasket(final BasketData bData) throws Throwable
	{
		return (Basket) makeRequest(new Command() {
			public void execute() throws Throwable
			{
				getRemoteServer().createBasket(clientid, bData);
			}
		});
	}

	/**
	* Executes the command and then releases the response object
	* which is associated with the mapped callerID, notifying
	* all waiting threads.
	**/

	protected void processResponse(String callerID,
		Object response, Command command) throws Throwable
	{
		RequestResponse requestResponse =
			(RequestResponse)requestResponseMap.get(callerID);

		// requestResponse may be null if that request has previously
		// been processed.

		try {
			// Executed before the waiter is released, so the caller only resumes after the reply
			// has been applied locally.
			command.execute();
			if (requestResponse != null) {
				synchronized (requestResponse) {
					requestResponse.setReturnValue(response);
					requestResponse.notifyAll();
				}
			}
		}
		catch (Throwable t) {
			if (requestResponse != null) {
				synchronized (requestResponse) {
					requestResponse.setException(t);
					requestResponse.notifyAll();
				}
			}
			throw t;
		}
	}

	/**
	 * Releases the waiting caller before running the reply's command; failures of the command are
	 * logged, not rethrown, and do not reach the caller, who already has the result.
	 */
	protected void processResponseNotifyFirst(String callerID,
		Object response, Command command) throws Throwable
	{
		RequestResponse requestResponse =
			(RequestResponse)requestResponseMap.get(callerID);

		// requestResponse may be null if that request has previously
		// been processed.

		try {
			if (requestResponse != null) {
				synchronized (requestResponse) {
					requestResponse.setReturnValue(response);
					requestResponse.notifyAll();
				}
			}
			command.execute();
		}
		catch (Throwable t) {
			Log.error("ClientSideRMIJMSDriver",
				"processResponseNotifyFirst", t);
		}
	}

	public Wave sendWave(final Wave w) throws Throwable
	{
		return (Wave) makeRequest(new Command() {
			public void execute() throws Throwable
			{
			    // Marks the initiator on each ticket's order before sending;
			    // setMessageInitiator(Wave) skips null tickets.
			    setMessageInitiator(w);
				getRemoteServer().sendWave(clientid, w);
			}
		});
	}

	/**
	 * Same send as sendWave but without waiting for the server's reply.
	 */
	public void asyncSendWave(final Wave w) throws Throwable
	{
		makeRequestAsync(new Command() {
			public void execute() throws Throwable
			{
			    setMessageInitiator(w);
				getRemoteServer().sendWave(clientid, w);
			}
		});
	}

	public Wave[] sendWave(final Wave[] waves) throws Throwable
	{
		return (Wave[]) makeRequest(new Command() {
			public void execute() throws Throwable
			{
			    setMessageInitiator(waves);
				getRemoteServer().sendWave(clientid, waves);
			}
		});
	}

	public void asyncSendWave(final Wave[] waves) throws Throwable
	{
		makeRequestAsync(new Command() {
			public void execute() throws Throwable
			{
			    setMessageInitiator(waves);
				getRemoteServer().sendWave(clientid, waves);
			}
		});
	}

	public void basketSymbolAdded(final String basketid, final BasketSymbolStatus bss) throws Throwable
	{
		// Blocks until the server acknowledges through JMS even though no value is returned, so a
		// failure or timeout still surfaces as an exception.
		makeRequest(new Command() {
			public void execute() throws Throwable
			{
				getRemoteServer().basketSymbolAdded(clientid, basketid, bss);
			}
		});
	}

	public void basketSymbolAdded(final String basketid, final BasketSymbolStatus[] bss) throws Throwable
	{
		makeRequest(new Command() {
			public void execute() throws Throwable
			{
				getRemoteServer().basketSymbolAdded(clientid, basketid, bss);
			}
		});
	}

	public void basketSymbolDeleted(final String basketid, final String symbol) throws Throwable
	{
		makeRequest(new Command() {
			public void execute() throws Throwable
			{
				getRemoteServer().basketSymbolDeleted(clientid, basketid, symbol);
			}
		});
	}

	public void basketSymbolDeleted(final String basketid, final String[] symbol) throws Throwable
	{
		makeRequest(new Command() {
			public void execute() throws Throwable
			{
				getRemoteServer().basketSymbolDeleted(clientid, basketid, symbol);
			}
		});
	}

	public void basketEdited(final String basketid, final EditBasket editBasket) throws Throwable
	{
		makeRequest(new Command() {
			public void execute() throws Throwable
			{
				getRemoteServer().basketEdited(clientid, basketid, editBasket);
			}
		});
	}

	public void basketSymbolEdited(final String basketid, final EditBSS editBSS) throws Throwable
	{
		makeRequest(new Command() {
			public void execute() throws Throwable
			{
				getRemoteServer().basketSymbolEdited(clientid, basketid, editBSS);
			}
		});
	}

	public void basketSymbolEdited(final String basketid, final EditBSS[] editBSS) throws Throwable
	{
		makeRequest(new Command() {
			public void execute() throws Throwable
			{
				getRemoteServer().basketSymbolEdited(clientid, basketid, editBSS);
			}
		});
	}

	public void waveSymbolEdited(final String basketid, final String waveid, final EditWSS[] editWSS) throws Throwable
	{
		makeRequest(new Command() {
			public void execute() throws Throwable
			{
				getRemoteServer().waveSymbolEdited(clientid, basketid, waveid, editWSS);
			}
		});
	}

	public void waveEdited(final String basketid, final String waveid, final EditWave editWave) throws Throwable
	{
		makeRequest(new Command() {
			public void execute() throws Throwable
			{
				getRemoteServer().waveEdited(clientid, basketid, waveid, editWave);
			}
		});
	}

	public void ping() throws Throwable
	{
		// Locked on clientid so the ping never carries a CALLER_ID set by a request running on
		// another thread.
		synchronized (clientid) {
			getRemoteServer().ping(clientid);
		}
	}

	public void sendOpeningPosition(final Position[] position) throws Throwable
	{
		// Sent with makeRequestAsync, so this returns as soon as the RMI call does, without a JMS
		// acknowledgement.
		makeRequestAsync(new Command() {
			public void execute() throws Throwable
			{
				getRemoteServer().sendOpeningPosition(clientid, position);
			}
		});
	}

	public void openingPositionEdited(final EditPosition[] editPosition) throws Throwable
	{
		makeRequestAsync(new Command() {
			public void execute() throws Throwable
			{
				getRemoteServer().openingPositionEdited(clientid, editPosition);
			}
		});
	}

	public void openingPositionDeleted(final PositionKey[] positionKeys) throws Throwable
	{
		makeRequestAsync(new Command() {
			public void execute() throws Throwable
			{
				getRemoteServer().openingPositionDeleted(clientid, positionKeys);
			}
		});
	}


	/**
	 * Direct RMI call: the result is the method's return value and no caller ID is attached.
	 */
	public Position[] getOpeningPositions() throws Throwable
	{
		return  getRemoteServer().getOpeningPositions(clientid);
	}

	public void sendObject(final Object object) throws Throwable
	{
		makeRequestAsync(new Command() {
			public void execute() throws Throwable
			{
				getRemoteServer().sendObject(clientid, object);
			}
		});
	}

	@Override
	public void getCollections(ICollectionsLoadListener collectionsLoadListener) throws Throwable
	{
		Log.notice("ClientSideJMSRMIDriver","getCollections",
			"getting collections");
		// The listener is set before the request so the collections the server publishes over JMS
		// have a receiver; it needs connectJMS to have run.
		clientSideLoadMessageListener.setCollectionsLoadListener(
			collectionsLoadListener);
		try {
			getRemoteServer().getCollections(clientid);
		}
		catch (Throwable e) {
			Log.error("ClientSideRMIJMSDriver","getCollections",e);
			throw e;
		}
		Log.notice("ClientSideRMIJMSDriver","getCollections", "got collections");
	}

	/**
	 * Synchronized so the counter never repeats across threads; subID "s1" with counter 7 gives
	 * "s1s7"-free plain concatenation "s17".
	 */
	private synchronized String getUniqueCallerID() {
		return subID + nextCallerID++;
	}

	public void unArchiveBaskets(final String subid, final String[] basketidArray, final boolean index, final String fileName) throws Throwable {
		makeRequest(new Command() {
			public void execute() throws Throwable {
				getRemoteServer().unArchiveBaskets(clientid, subid, basketidArray, index, fileName);
			}
		});
	}

	/**
	 * Direct RMI call with no caller ID and no wait for a JMS reply.
	 */
	public void importArchivedData(String fileName) throws Throwable {
		getRemoteServer().importArchivedData(clientid, fileName);
	}

	public String[] getArchivedFiles() throws Throwable {
		return getRemoteServer().getArchivedFiles(clientid);
	}

	public AllocationAccount basketAllocationAccountAdded(final String basketid, final AllocationAccount allocationAccount) throws Throwable {
		return (AllocationAccount) makeRequest(new Command() {
			public void execute() throws Throwable {
				getRemoteServer().basketAllocationAccountAdded(clientid, basketid, allocationAccount);
			}
		});
	}

	public void basketAllocationAccountEdited(final String basketid, final AllocationAccount allocationAccount) throws Throwable {
		makeRequest(new Command() {
			public void execute() throws Throwable {
				getRemoteServer().basketAllocationAccountEdited(clientid, basketid, allocationAccount);
			}
		});
	}

	public void basketAllocationAccountsDeleted(final String basketid, final List allocationAccountList) throws Throwable {
		makeRequest(new Command() {
			public void execute() throws Throwable {
				getRemoteServer().basketAllocationAccountsDeleted(clientid, basketid, allocationAccountList);
			}
		});
	}

	public void connectTarget(String localCompID, String remoteCompID) throws Throwable {
		getRemoteServer().connectTarget(clientid, localCompID, remoteCompID);
	}

	public void endOfDay(String localCompID, String remoteCompID) throws Throwable {
		getRemoteServer().endOfDay(clientid, localCompID, remoteCompID);
	}

	public void setInboundMessageSeqNo(String localCompID, String remoteCompID, int inbound) throws Throwable {
		getRemoteServer().setInboundMessageSeqNo(clientid, localCompID, remoteCompID, inbound);
	}

	public void setOutboundMessageSeqNo(String localCompID, String remoteCompID, int outbound) throws Throwable {
		getRemoteServer().setOutboundMessageSeqNo(clientid, localCompID, remoteCompID, outbound);
	}

	public int[] getMessageSeqNo(String localCompID, String remoteCompID) throws Throwable {
		return getRemoteServer().getMessageSeqNo(clientid, localCompID, remoteCompID);
	}

    public void doArchiving() throws Throwable {
        getRemoteServer().doArchiving(clientid);
    }

    public void deleteInboundOrders(final String[] ticketid) throws Throwable {
        makeRequest(new Command() {
            public void execute() throws Throwable {
                getRemoteServer().deleteInboundOrders(clientid, ticketid);
            }
        });
    }

    public String[] getServerStatus(String resourceValidatorXML) throws Throwable {
    	return getRemoteServer().getServerStatus(clientid, resourceValidatorXML);
    }

    public void doNetworkTest(int numMsg, int msgSize) throws Throwable {
    	getRemoteServer().testNetwork(clientid, numMsg, msgSize);
    }

	public String[][] getUnarchivedBaskets(boolean index, String fileName) throws Throwable {
		return getRemoteServer().getUnarchivedBaskets(clientid, index, fileName);
	}

	public void unCommitWave(final String basketId, final String waveId) throws Throwable {
		makeRequest(new Command() {
			public void execute() throws Throwable {
				getRemoteServer().unCommitWave(clientid, basketId, waveId);
			}
		});
	}
	/**
	* Returns the trade monitor status reported by the basket server.
	*/
	public TradeMonitorStatusMessage getTradeMonitorStatus() throws Exception
	{
		return getRemoteServer().getTradeMonitorStatus();
	}
	/**
	* @return Returns a map containing key-value pairs indicating the
	* system health.
	*/
	public Map getSystemHealthStatus() throws Exception
	{
		return getRemoteServer().getSystemHealthStatus();
	}
	public void sendOutboundMessages(final MessageBean messageBean) throws Throwable
	{
		 makeRequest(new Command() {
			public void execute() throws Throwable
			{
                setMessageInitiator(messageBean);
				getRemoteServer().sendOutboundMessages(clientid, messageBean);
			}
		});
	}
	public void asyncSendOutboundMessages(final MessageBean messageBean) throws Throwable
	{
		makeRequestAsync(new Command() {
			public void execute() throws Throwable
			{
                setMessageInitiator(messageBean);
				getRemoteServer().sendOutboundMessages(clientid, messageBean);
			}
		});
	}
	public void sendInboundMessages(final MessageBean messageBean) throws Throwable
	{
		 makeRequest(new Command() {
			public void execute() throws Throwable
			{
                setMessageInitiator(messageBean);
				getRemoteServer().sendInboundMessages(clientid, messageBean);
			}
		});
	}
	public void asyncSendInboundMessages(final MessageBean messageBean) throws Throwable
	{
		makeRequestAsync(new Command() {
			public void execute() throws Throwable
			{
                setMessageInitiator(messageBean);
				getRemoteServer().sendInboundMessages(clientid, messageBean);
			}
		});
	}
	public void setValidatorParams(Map paramsMap) throws Throwable{
		getRemoteServer().setValidatorParams(paramsMap);
	}
	public Map getValidatorParams() throws Throwable{
		return getRemoteServer().getValidatorParams();
	}
        
    public void basketDeleted(String basketid) throws Throwable {
        // Like makeRequest's guard, this only logs use of the event-dispatch thread and then makes
        // the call directly.
        if (!GraphicsEnvironment.isHeadless() &&
            EventQueue.isDispatchThread())
        {
            Log.error("ClientSideRMIJMSDriver", "makeRequest",
                        new RuntimeException("Event-dispatch thread making " +
                        "remote call to Basket Server."));
        }
        getRemoteServer().basketDeleted(clientid, basketid);
    }
    
    public void deleteIOI(IOI[] iois, boolean inbound) throws Throwable
    {
    	if (!GraphicsEnvironment.isHeadless() &&
    			EventQueue.isDispatchThread())
    	{
    		Log.error("ClientSideRMIJMSDriver", "deleteIOI(IOI[], boolean)",
    				new RuntimeException("Event-dispatch thread making " +
    				"remote call to Basket Server."));
    	}
    	
    	// The server receives IOI keys built by IndicationCollection.getKey rather than the IOI
    	// objects; an empty array sends an empty key list.
    	List<String> ioiKeyList = new ArrayList<String>();

    	for (IOI ioi : iois) {
    		ioiKeyList.add(IndicationCollection.getKey(ioi));
    	}

    	String[] ioiKeys = ioiKeyList.toArray(new String[ioiKeyList.size()]);
    	getRemoteServer().deleteIOI(clientid, ioiKeys, inbound);
    }
    

    public void basketDeleted(String[] basketid) throws Throwable {
        if (!GraphicsEnvironment.isHeadless() &&
            EventQueue.isDispatchThread())
        {
            Log.error("ClientSideRMIJMSDriver", "makeRequest",
                        new RuntimeException("Event-dispatch thread making " +
                        "remote call to Basket Server."));
        }
        getRemoteServer().basketDeleted(clientid, basketid);
    }
    
	public void archive(String[] basketid) throws Throwable {
        if (!GraphicsEnvironment.isHeadless() &&
            EventQueue.isDispatchThread())
        {
            Log.error("ClientSideRMIJMSDriver", "makeRequest",
                        new RuntimeException("Event-dispatch thread making " +
                        "remote call to Basket Server."));
        }
        getRemoteServer().archive(clientid, basketid);
    }

    public LockedObjects getLockedObjects() throws Exception
    {
    	return getRemoteServer().getLockedObjects();
    }

    public LockedObjects forceUnlock(LockedObjects objectsToUnlock) throws
            Exception
    {
        // Passes the subID rather than the clientid map.
        return getRemoteServer().forceUnlock(subID, objectsToUnlock);
    }
	public void archiveInboundTickets(List ticketids) throws Exception
	{
		if (!GraphicsEnvironment.isHeadless() &&
			EventQueue.isDispatchThread())
        {
			Log.error("ClientSideRMIJMSDriver", "archiveInboundTickets",
                        new RuntimeException("Event-dispatch thread making " +
                        "remote call to Basket Server."));
        }
		getRemoteServer().archiveInboundTickets(clientid, ticketids);
	}
	
	public Map getCustomerAccounts(String subid, String compid)throws Throwable
	{
		return getRemoteServer().getCustomerAccounts(subid, compid);
	}

	public List getCustomColumns(String compid, String subid) throws Throwable {
		return getRemoteServer().getCustomColumns(compid, subid);
	}

	public List getStagingMessages(String subid) throws Throwable {
		return getRemoteServer().getStagingMessages(subid);
	}
	
	public long getLowerBoundUniqueId(int messages, short msgType) throws Throwable {
		return getRemoteServer().getLowerBoundUniqueId(messages, msgType);
	}
	
	public List getDestinations(String userid) throws Throwable {
		return getRemoteServer().getDestinations(userid);
	}
	
	public UserProfile getUserProfile(String username,String password) throws Throwable{
		return getRemoteServer().getUserProfile(username,password);
	}
	
	/**
	 * Reads the remote server once, in case it is being set to null,
	 * and throws if the connection is down.
	 */
	private final IRemoteServer getRemoteServer(){
		// Reads the volatile field once so a concurrent reconnect cannot null it between the check
		// and the return.
		IRemoteServer server = remoteServer;
		if(server == null){
			throw new BasketServerConnectionException(BasketServerConnectionError.basketserver_connection_lost_error);
		}
		return server;
	}
	
	public void publishInboundTickets() throws Throwable {
		getRemoteServer().publishInboundTickets(clientid);
	}
	
	public void sendFile (String name, String content, int type) throws Throwable{
		getRemoteServer().processFile(name, content, type);
	}
	
	public String[] getSharedUsers(String subId) throws Throwable{
		return getRemoteServer().getSharedUsers(subId);
	}
	
	public Object ConfigUtil(Object obj) throws Throwable {
		// Requests whose method name starts with updateWaveSymbolStatus are dropped and return
		// null without reaching the server; any other object must be a WireMethod or this cast
		// throws.
		WireMethod wmethod = (WireMethod)obj;
		//we do not want to send an update WaveSymbol/WaveSymbolStatus request back to the server for WaveSymbolStatus updates
		if(wmethod.method.startsWith("updateWaveSymbolStatus"))
			return null;
		else
			return getRemoteServer().ConfigUtil(obj);
	}
	
	public Object invokeSecurityMaster(Object obj) throws Throwable {
		return getRemoteServer().invokeSecurityMaster(obj);
	}
	
	public Object invokeServerSideProxy(Object obj) throws Throwable {
		return getRemoteServer().invokeServerSideProxy(obj);
	}
	
	@Override
	public void sendPluginEventReply(PluginReplyEvent replyEvent, String messageId)
	throws Throwable{
        Log.notice("ClientSideJMSRMIDriver",
                "sendPluginEventReply", "Sending Plugin Reply Event");
        getRemoteServer().handlePluginEventReply(replyEvent, messageId);
	}

	public void editMessages(final EditMessage[] editMessageArray) throws Throwable {
		makeRequest(new Command() {
			public void execute() throws Throwable {
				getRemoteServer().editMessages(clientid, editMessageArray);
			}
		});
	}
	
	public UniqueValueIterator allocateUniqueValues(short messageType) throws Exception {
		return getRemoteServer().allocateUniqueValues(messageType);
	}
	
	/*-------------------------------------------------------------------
	 |  Remote Method Execution methods
	 -----------------------------------------------------------------*/
	
	public RemoteResult executeRemoteCall(RemoteCall remoteCall)
	throws Throwable {
		return getRemoteServer().executeRemoteCall(remoteCall);
	}

	/**
	 * Marks each message in the bean as initiated here; a null message list is skipped.
	 */
	public void setMessageInitiator(MessageBean msgBean) {
		List<Message> msgs = msgBean.getMessages();
		if(msgs != null) {
			for(Message msg : msgs) {
				MessageSourceUtility.setMessageInitiator(msg);
			}
		}
	}

	/**
	 * Null arrays are skipped; each wave is handled by the single-wave overload.
	 */
	public void setMessageInitiator(Wave[] waves) { 
	    if (waves != null) {
	        for (Wave wave : waves) {
	        	setMessageInitiator(wave);	            
	        }
	    }   
	}

	public void setMessageInitiator(Wave wave) {
	    if (wave != null) {
	        Vector<Ticket> tickets = wave.getTickets(); 
	        if (tickets != null) {
	            for (Ticket ticket : tickets) {
	                // Null tickets are skipped, but a ticket's order is passed on as returned,
	                // even if null.
	                if (ticket != null) {
	                    ZOrder order = ticket.getOrder();
	                	MessageSourceUtility.setMessageInitiator(order);
	                }
	            }
	        }
	    }
	}
}
