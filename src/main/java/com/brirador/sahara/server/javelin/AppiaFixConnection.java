package com.brirador.sahara.server.javelin;

import com.brirador.message.Message;
import com.brirador.sahara.communicator.IMessageProcessor;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.CompIDPair;
import com.brirador.server.EndOfDayEvent;
import com.brirador.server.FixConnectionConfig;
import com.brirador.server.FixConnectionConfig.Session;
import com.brirador.server.FixConnectionStatus;
import com.brirador.server.FixConnectionStatusType;
import com.brirador.server.FixEngineException;
import com.brirador.server.IFixConnection;
import com.brirador.server.IFixConnectionStatusListener;
import com.brirador.server.IFixEventListener;
import com.brirador.server.IFixStatusController;
import com.brirador.server.MessageSequenceNumberTable;
import com.brirador.utils.Log;
import com.brirador.zclasses.RemoteTable;
import com.javtech.appia.javatoolkit.middleware.Logger;
import com.javtech.appia.javatoolkit.middleware.MiddlewareConfig;
import com.javtech.appia.javatoolkit.middleware.MiddlewareEvent;
import com.javtech.appia.javatoolkit.middleware.MiddlewareEventListener;
import com.javtech.appia.javatoolkit.middleware.MiddlewareInterface;
import com.javtech.appia.javatoolkit.middleware.MiddlewareInterfaceFactory;
import com.javtech.appia.javatoolkit.middleware.SessionInfo;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.event.AssignConfigEvent;
import com.aldavio.configuration.event.ConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.event.UnassignConfigEvent;
import com.aldavio.exception.FixEngineError;
import com.aldavio.fixconnection.AppiaFixEventProcessorManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppiaFixConnection
	extends MiddlewareEventListener
	implements IFixConnection
{
	private class PingTask
		extends TimerTask
	{
		public void run()
		{
			pingFixEngine();
		}
	}

	private class ConnectTask
		extends TimerTask
	{
		public void run()
		{
			try
			{
				connect();
			}
			//BLOCK-START Must not fail
			catch (Throwable e)
			{
				//ignore
			}
			//BLOCK-END
			synchronized (APPIA_MONITOR)
			{
				if (fixConnectionStatus.getFixEngineStatus() != FixConnectionStatusType.UP)
				{
					scheduleTimer(new ConnectTask(), CONNECT_DELAY);
				}
			}
			requestNotifyStatus();
		}
	}

	private class NotifyStatusTask
		extends TimerTask
	{
		private FixConnectionStatus status;

		public NotifyStatusTask(FixConnectionStatus status)
		{
			this.status = status;
		}

		@Override
		public void run()
		{
			notifyStatus(status);
		}
	}

	private class NotifyEndOfDayStartedTask
		extends TimerTask
	{
		private EndOfDayEvent endOfDayEvent;

		public NotifyEndOfDayStartedTask(EndOfDayEvent endOfDayEvent)
		{
			this.endOfDayEvent = endOfDayEvent;
		}

		@Override
		public void run()
		{
			notifyEndOfDayStarted(endOfDayEvent);
		}
	}

	private class NotifyEndOfDayCompletedTask
		extends TimerTask
	{
		private EndOfDayEvent endOfDayEvent;

		public NotifyEndOfDayCompletedTask(EndOfDayEvent endOfDayEvent)
		{
			this.endOfDayEvent = endOfDayEvent;
		}

		@Override
		public void run()
		{
			notifyEndOfDayCompleted(endOfDayEvent);
		}
	}

	private class SendRejectMessageTask
		extends TimerTask
	{

		private final String sessionID;
		private final Message newRejectMessageReference;

		public SendRejectMessageTask(String sessionID, Message rejectMessage)
		{
			this.sessionID = sessionID;
			this.newRejectMessageReference = rejectMessage;
		}

		@Override
		public void run()
		{
			try
			{
				sendMessageWithoutSessionValidation(sessionID, newRejectMessageReference);
			}
			catch (Exception e)
			{
				Log.error(className, "processIncomingFixMessage rejectMessageExecutor", e.getMessage(), e);
			}
		}
	}

	private static final Pattern POSS_DUP_PATTERN = Pattern.compile("\\u000143=[YN]\\u0001");
	private static final long CONNECT_DELAY = 1000; //milliseconds
	private static final long PING_DURATION = 3600000; //milliseconds

	private volatile boolean logApplicationSessionMessages = false;

	private Map<String, SessionState> sessionStateMap = Collections.synchronizedMap(new HashMap<String, SessionState>());
	private static Map<String, Set<String>> globalSessionIDToConnectionIDsMap = Collections.synchronizedMap(new HashMap<String, Set<String>>());
	private Set<String> validSessionIDs = Collections.synchronizedSet(new HashSet<String>());
	private Map<String, SessionState> localCompID_remoteCompIDToSessionStateMap = Collections.synchronizedMap(new HashMap<String, SessionState>());

	private IMessageProcessor messageProcessor;
	private MiddlewareInterface appia;
	private final Object MIDDLEWARE_EVENT_MONITOR = new Object();
	private final Object APPIA_MONITOR = new Object();
	private IFixConnectionStatusListener connectionStatusListener;
	private Timer timer;
	private String connectionID;
	private String host;
	private int port;
	private boolean blockMiddlewareEvents;
	private FixConnectionConfig fixConnectionConfig;
	private MessageSequenceNumberTable msnt;

	private FixConnectionStatus fixConnectionStatus
		= new FixConnectionStatus();

	private String className;
	private static int instanceCount = 0;
	private Set<CompIDPair> validCompIDs;
	private boolean validateFixSessions;
	private boolean logDroppedMessages;

	private Map<CompIDPair, IFixStatusController> statusControllers
		= Collections.synchronizedMap(new HashMap<CompIDPair, IFixStatusController>());

	private static String delimiter = "||";
	private final Object FIX_EVENT_LISTENER_MONITOR = new Object();
	private IFixEventListener fixEventListener;
	private ConfigListener listener;

	private AppiaFixEventProcessorManager appiaFixEventProcessorManager = new AppiaFixEventProcessorManager();

	private void pingFixEngine()
	{
		try
		{
			synchronized (APPIA_MONITOR)
			{
				if ((fixConnectionStatus.getFixEngineStatus() == FixConnectionStatusType.UP) && (appia != null))
				{
					Log.notice(className, "pingFixEngine", "Ping.");
					appia.getAllSessionInfo();
				}
				else
				{
					Log.notice(className, "pingFixEngine", "Connection to FIX engine unavailable.");
				}
			}
		}
		//BLOCK-START Must not fail
		catch (Throwable t)
		{
			Log.error(className, "pingFixEngine", t);
		}
		//BLOCK-END
	}

	private void requestNotifyStatus()
	{
		try
		{
			//This is setup to serialize all status messages 
			//for a given connection to force proper coherency
			synchronized (statusControllers)
			{

				synchronized (fixConnectionStatus)
				{
					if (fixConnectionStatus.isChanged())
					{
						processFixConnectionStatus(fixConnectionStatus);
						scheduleTimer(new NotifyStatusTask(new FixConnectionStatus(fixConnectionStatus)), 0L);
						fixConnectionStatus.resetChanged();
					}
				}
			}
		}
		//BLOCK-START Must not fail
		catch (Throwable t)
		{
			Log.error(className, "requestNotifyStatus", t);
		}
		//BLOCK-END
	}

	private void processFixConnectionStatus(FixConnectionStatus fixConnectionStatus)
	{
		Set<CompIDPair> compidPairs = fixConnectionStatus.getFixSessionStatusMap().keySet();
		Iterator<CompIDPair> compidPairsIterator = compidPairs.iterator();
		List<String> validDestinations = new ArrayList<String>();
		while (compidPairsIterator.hasNext())
		{
			CompIDPair compIdPair = compidPairsIterator.next();
			RemoteTable remoteTable = ZConnection.getInstance().getRemoteTable();
			Set<String> destinationSet = new HashSet<String>();
			if (remoteTable != null)
			{
				destinationSet = remoteTable.getDestinationNames(compIdPair.getLocalCompID(), compIdPair.getRemoteCompID());
			}
			if (!statusControllers.containsKey(compIdPair))
			{
				FixConnectionStatusType status = fixConnectionStatus.getFixSessionStatus(compIdPair.getLocalCompID(), compIdPair.getRemoteCompID());
				String[] destinations = destinationSet.toArray(new String[0]);
				for (int i = 0; i < destinations.length; i++)
				{
					fixConnectionStatus.setFixSessionStatus(destinations[i], status);
				}
			}
			validDestinations.addAll(destinationSet);
		}

		{ //making sure that we don't keep/report status for invalid destination names
			Set<String> fixConnectionStatusDestinations = fixConnectionStatus.getFixSessionStatuses().keySet();
			Iterator<String> destinationsIterator = fixConnectionStatusDestinations.iterator();
			while (destinationsIterator.hasNext())
			{
				String destinationName = destinationsIterator.next();
				if (!validDestinations.contains(destinationName))
				{
					fixConnectionStatus.removeFixSessionStatusesEntry(destinationName);
				}
			}
		}
	}

	private void requestNotifyEndOfDayStarted(EndOfDayEvent endOfDayEvent)
	{
		scheduleTimer(new NotifyEndOfDayStartedTask(endOfDayEvent), 0L);
	}

	private void requestNotifyEndOfDayCompleted(EndOfDayEvent endOfDayEvent)
	{
		scheduleTimer(new NotifyEndOfDayCompletedTask(endOfDayEvent), 0L);
	}

	/**
	 * Lets the individual connections connect a session in the fix engine.
	 * 
	 * If you want to send or receive messages then a session must be connected.
	 * 
	 * Nothing happens if the fix engine is not connected or the session is unknown;
	 * errors are logged.
	 * 
	 * @see IFixEventListener
	 */

	public void connectTarget(String localCompID, String remoteCompID)
	{
		synchronized (APPIA_MONITOR)
		{
			try
			{
				if (fixConnectionStatus.getFixEngineStatus() == FixConnectionStatusType.UP)
				{
					SessionState sessionState = getSessionState(localCompID, remoteCompID);
					if (sessionState != null)
					{
						String sessionID = sessionState.getSessionID();
						appia.operatorCommand("connect " + sessionID);
					}
				}
			}
			//BLOCK-START Must not fail
			catch (Throwable e)
			{
				Log.error(className, "connectTarget", e);
			}
			//BLOCK-END
		}
	}

	/**
	 * Lets the individual connections disconnect a session in the fix engine.
	 * 
	 * Nothing happens if the fix engine is not connected or the session is unknown;
	 * errors are ignored.
	 * 
	 * @see IFixEventListener
	 */
	public void disconnectTarget(String localCompID, String remoteCompID)
	{
		synchronized (APPIA_MONITOR)
		{
			try
			{
				if (fixConnectionStatus.getFixEngineStatus() == FixConnectionStatusType.UP)
				{
					SessionState sessionState = getSessionState(localCompID, remoteCompID);
					if (sessionState != null)
					{
						String sessionID = sessionState.getSessionID();
						appia.operatorCommand("disconnect " + sessionID);
					}
				}
			}
			//BLOCK-START Must not fail
			catch (Throwable e)
			{
				//ignore for now
			}
			//BLOCK-END
		}
	}

	/**
	 * Lets the individual connections conduct EOD operations
	 * without an external connection to the fix engine.
	 * 
	 */
	public void endOfDay(String localCompID, String remoteCompID)
		throws FixEngineException
	{
		synchronized (APPIA_MONITOR)
		{
			if (fixConnectionStatus.getFixEngineStatus() == FixConnectionStatusType.UP)
			{
				try
				{

					SessionState sessionState = getSessionState(localCompID, remoteCompID);
					if (sessionState != null)
					{
						String sessionID = sessionState.getSessionID();
						appia.operatorCommand("disconnect " + sessionID);
						appia.operatorCommand("eod " + sessionID);
					}
				}
				//BLOCK-START Must not fail
				catch (Throwable t)
				{
					throw new FixEngineException(FixEngineError.end_of_day_error, t);
				}
				//BLOCK-END
			}
		}
	}

	/**
	 * Stores the inbound and outbound message sequence numbers of the session
	 * in msgseqno[0] and msgseqno[1].
	 * 
	 */
	public void getMessageSeqNo(String localCompID, String remoteCompID, int[] msgseqno)
		throws FixEngineException
	{
		synchronized (APPIA_MONITOR)
		{
			if (fixConnectionStatus.getFixEngineStatus() != FixConnectionStatusType.UP)
			{
				throw new FixEngineException(FixEngineError.fix_engine_connection_error);
			}
			try
			{
				SessionState sessionState = getSessionState(localCompID, remoteCompID);
				if (sessionState != null)
				{
					String sessionID = sessionState.getSessionID();
					SessionInfo sessionInfo = appia.getSessionInfo(sessionID);
					msgseqno[0] = sessionInfo.getInMsgSeqNum();
					msgseqno[1] = sessionInfo.getOutMsgSeqNum();
				}
			}
			//BLOCK-START Must not fail
			catch (Throwable t)
			{
				throw new FixEngineException(FixEngineError.message_sequence_no_error,
					t, localCompID, remoteCompID);
			}
			//BLOCK-END
		}
	}

	/**
	 * This method allows this connection to be initialized.
	 * 
	 * Data about the login and status information must be
	 * loaded in the FixConnectionConfig.
	 * 
	 * @param fixConnectionConfig
	 */
	public void init(FixConnectionConfig fixConnectionConfig)
	{
		//BEWARE Must happen first since it relies on a static variable for instance counting
		synchronized (AppiaFixConnection.class)
		{
			className = "AppiaFixConnection[" + instanceCount + "]";
			instanceCount++;
		}
		loadConfigs();
		listenToConfig();

		msnt = MessageSequenceNumberTable.getInstance();

		this.fixConnectionConfig
			= fixConnectionConfig;
		statusControllers.putAll(fixConnectionConfig.getStatusControllers());
		connectionStatusListener = fixConnectionConfig.getConnectionStatusListener();
		fixConnectionStatus.setFixEngineStatus(FixConnectionStatusType.DOWN);
		connectionID = fixConnectionConfig.getConnectionID();
		validCompIDs = fixConnectionConfig.getValidCompIDs();
		logDroppedMessages = fixConnectionConfig.isLogDroppedMessages();
		messageProcessor = fixConnectionConfig.getMessageProcessor();
		host = fixConnectionConfig.getHost();
		port = fixConnectionConfig.getPort();
		Properties properties = fixConnectionConfig.getProperties();
		Logger.setLogKeep(Integer.parseInt(properties.getProperty(
			"appia_log_keep", "-1")));
		validateFixSessions = isTrue(properties.getProperty(
			"validate_rt_fix_sessions", "false"));
		if (validateFixSessions)
		{
			Log.notice(className, "init", "Validating FIX sessions against the remote table.");
		}
		synchronized (statusControllers)
		{
			for (IFixStatusController statusController : statusControllers.values())
			{
				statusController.init(this, fixConnectionStatus);
			}
		}
		Log.notice(className, "init", "Attempting to open FIX engine connection...");
		timer = new Timer();
		scheduleTimer(new PingTask(), PING_DURATION, PING_DURATION);
		//This will request a connection
		requestConnect();
	}

	/**
	 * This method will add the status controller and update the statusControllers map.
	 * Further it will fire off the status controller to make sure of a good sync
	 * between the last known state and the statusController argument.
	 * A null statusController removes the controller for the compIDPair.
	 */
	@Override
	public void addStatusController(CompIDPair compIDPair, IFixStatusController statusController)
	{
		if (statusController == null)
		{
			removeStatusController(compIDPair);
		}
		else
		{
			synchronized (statusControllers)
			{
				statusControllers.put(compIDPair, statusController);
				//get the previous cacheStatus
				FixConnectionStatusType cachedStatus = fixConnectionStatus.getFixSessionStatus(compIDPair.getLocalCompID(), compIDPair.getRemoteCompID());
				if (cachedStatus == null)
				{
					cachedStatus = FixConnectionStatusType.UNKNOWN;
				}
				statusController.init(this, fixConnectionStatus);
				statusController.statusChanged(compIDPair, cachedStatus);
			}
		}
	}

	/**
	 * This method will remove the specified controller that exists for the compIDPair
	 * which it uses to do key lookup of the internal Map.
	 */
	@Override
	public void removeStatusController(CompIDPair compIDPair)
	{
		statusControllers.remove(compIDPair);
	}

	/**
	 * This method will make a request to connect; the connect task
	 * reschedules itself until the fix engine is up.
	 */
	private void requestConnect()
	{
		try
		{
			scheduleTimer(new ConnectTask(), 0L);
		}
		//BLOCK-START Must not fail
		catch (Throwable t)
		{
			Log.error(className, "requestConnect", t);
		}
		//BLOCK-END
	}

	/**
	 * This method will send a message to the specified sessionID without first 
	 * verifying whether it is in the set of known valid sessions. It returns
	 * true if the call completes; otherwise it throws a FixEngineException.
	 * 
	 */
	public boolean sendMessageWithoutSessionValidation(String sessionID, Message message)
		throws FixEngineException
	{
		synchronized (APPIA_MONITOR)
		{
			if (fixConnectionStatus.getFixEngineStatus()
				!= FixConnectionStatusType.UP)
			{
				throw new FixEngineException(FixEngineError.fix_engine_connection_error);
			}
			try
			{
				String clOrdID = message.getClOrdID();
				String rawMessageString = message.toRawString();
				appia.postRawString(clOrdID, sessionID, "FIX", 0, message.getMsgType(), rawMessageString);
			}
			//BLOCK-START Must not fail
			catch (Throwable t)
			{
				throw new FixEngineException(FixEngineError.send_message_error, t);
			}
			//BLOCK-END
		}
		return true;
	}

	/**
	 * This method will allow a message to be sent to the fix engine.
	 * It returns true unless a FixEngineException is thrown; a message
	 * for an unknown session is not sent.
	 * 
	 */
	@Override
	public boolean sendMessage(Message message)
		throws FixEngineException
	{
		synchronized (APPIA_MONITOR)
		{
			if (fixConnectionStatus.getFixEngineStatus()
				!= FixConnectionStatusType.UP)
			{
				throw new FixEngineException(FixEngineError.fix_engine_connection_error);
			}
			try
			{
				String clOrdID = message.getClOrdID();

				SessionState sessionState = getSessionState(message.getSenderCompID(),
					message.getTargetCompID());
				if (sessionState != null)
				{
					String sessionID = sessionState.getUpperCaseSessionID();
					String rawMessageString = message.toRawString();
					appia.postRawString(clOrdID, sessionID, "FIX", 0, message.getMsgType(), rawMessageString);
				}
			}
			//BLOCK-START Must not fail
			catch (Throwable t)
			{
				throw new FixEngineException(FixEngineError.send_message_error, t);
			}
			//BLOCK-END
		}
		return true;
	}

	/**
	 *  This method is for reseting the inbound
	 *  message sequence number for the session.
	 */
	@Override
	public void setInboundMessageSeqNo(String localCompID,
		String remoteCompID,
		int inbound)
		throws FixEngineException
	{
		synchronized (APPIA_MONITOR)
		{
			try
			{
				if (fixConnectionStatus.getFixEngineStatus()
					!= FixConnectionStatusType.UP)
				{
					throw new FixEngineException(
						FixEngineError.fix_engine_connection_error);
				}
				SessionState sessionState
					= getSessionState(localCompID, remoteCompID);
				if (sessionState != null)
				{
					String sessionID = sessionState.getSessionID();
					appia.operatorCommand("in_msg_seq_num " + sessionID + " " + inbound);
				}
			}
			//BLOCK-START Must not fail
			catch (Throwable t)
			{
				throw new FixEngineException(FixEngineError.set_inbound_message_sequence_no_error, t, localCompID, remoteCompID);
			}
			//BLOCK-END
		}
	}

	/**
	 *  This method is for reseting the outbound
	 *  message sequence number for the session.
	 */
	@Override
	public void setOutboundMessageSeqNo(String localCompID,
		String remoteCompID,
		int outbound)
		throws FixEngineException
	{
		synchronized (APPIA_MONITOR)
		{
			try
			{
				if (fixConnectionStatus.getFixEngineStatus()
					!= FixConnectionStatusType.UP)
				{
					throw new FixEngineException(
						FixEngineError.fix_engine_connection_error);
				}
				SessionState sessionState
					= getSessionState(localCompID, remoteCompID);
				if (sessionState != null)
				{
					String sessionID = sessionState.getSessionID();
					appia.operatorCommand("out_msg_seq_num "
						+ sessionID + " " + outbound);
				}
			}
			//BLOCK-START Must not fail
			catch (Throwable t)
			{
				throw new FixEngineException(FixEngineError.set_outbound_message_sequence_no_error,
					t, localCompID, remoteCompID);
			}
			//BLOCK-END
		}
	}

	private void notifyStatus(FixConnectionStatus status)
	{
		try
		{
			if (connectionStatusListener != null)
			{
				connectionStatusListener.statusChanged(status);
			}
		}
		//BLOCK-START Must not fail
		catch (Throwable t)
		{
			Log.error(className, "notifyStatus", t);
		}
		//BLOCK-END
	}

	private void notifyEndOfDayStarted(EndOfDayEvent endOfDayEvent)
	{
		try
		{
			synchronized (FIX_EVENT_LISTENER_MONITOR)
			{
				if (fixEventListener != null)
				{
					fixEventListener.endOfDayStarted(endOfDayEvent);
				}
			}
		}
		//BLOCK-START Must not fail
		catch (Throwable t)
		{
			Log.error(className, "notifyEndOfDayStarted", t);
		}
		//BLOCK-END
	}

	private void notifyEndOfDayCompleted(EndOfDayEvent endOfDayEvent)
	{
		try
		{
			synchronized (FIX_EVENT_LISTENER_MONITOR)
			{
				if (fixEventListener != null)
				{
					fixEventListener.endOfDayCompleted(endOfDayEvent);
				}
			}
		}
		//BLOCK-START Must not fail
		catch (Throwable t)
		{
			Log.error(className, "notifyEndOfDayCompleted", t);
		}
		//BLOCK-END
	}

	/**
	 * Opens the connection to the fix engine.
	 * It may throw an exception; the connect task retries
	 * until the fix engine status is up.
	 * 
	 */
	private void connect()
		throws IOException
	{
		synchronized (APPIA_MONITOR)
		{
			//already connected
			if (fixConnectionStatus.getFixEngineStatus() == FixConnectionStatusType.UP)
			{
				return;
			}
			//close any dangling resources
			closeAppia();
			appia = MiddlewareInterfaceFactory.getSocketMiddlewareInterface(host, port, connectionID, false);
			appia.setMiddlewareEventListener(this);
			appia.open();
			initSessionStateMap();
			logInfo();
			//
			//keep quote feeds in sync
			//
			SessionInfo[] sessionInfo = appia.getAllSessionInfo();
			for (SessionInfo si : sessionInfo)
			{
				String sessionID = si.getSessionID();
				if ((sessionID != null) && (sessionID.toLowerCase().contains("quote")))
				{
					int currentSessionRecordNumber = getCurrentSessionRecordNumber(si, Integer.MAX_VALUE);
					appia.setExpectedSequenceNum(sessionID, currentSessionRecordNumber);
					Log.notice(className, "connect", "appia.setExpectedSequenceNum(" + sessionID + ", " + si.getInMsgSeqNum() + ")");
				}
			}
			//keep other sessions in sync
			synchronized (sessionStateMap)
			{
				for (SessionState s : sessionStateMap.values())
				{
					String sessionID = s.getSessionID();
					if ((sessionID != null) && (!sessionID.toLowerCase().contains("quote")))
					{
						appia.setExpectedSequenceNum(sessionID,
							s.getInboundMessageSequenceNumber() + 1);
						Log.notice(className, "connect", "appia.setExpectedSequenceNum(" + sessionID + ", " + (s.getInboundMessageSequenceNumber() + 1) + ")");
					}
				}
			}
			//set attributes
			MiddlewareConfig middlewareConfig = appia.getMiddlewareConfig();
			middlewareConfig.SessionEvents = true;
			middlewareConfig.ApplicationMessages = true;
			//not interested in to and from administrative messages
			middlewareConfig.SessionMessages = false;
			//not interested in validated messages
			middlewareConfig.MessageValidatedEvents = false;
			//not interested in sent messages
			middlewareConfig.MessageSentEvents = false;
			middlewareConfig.InMsgFormat = 0;
			configureCheckRemote(middlewareConfig);
			appia.setMiddlewareConfig(middlewareConfig);
			appia.start();
			fixConnectionStatus.setFixEngineStatus(FixConnectionStatusType.UP);
		}

	}

	private void closeAppia()
	{
		synchronized (APPIA_MONITOR)
		{
			if (appia != null)
			{
				try
				{
					appia.stop();
				}
				//BLOCK-START Any exception here must be suppressed
				catch (Throwable e)
				{
					//ignore
				}
				//BLOCK-END
				try
				{
					appia.close();
				}
				//BLOCK-START Any exception here must be suppressed
				catch (Throwable e)
				{
					//ignore
				}
				//BLOCK-END
			}
			appia = null;
			fixConnectionStatus.setFixEngineStatus(FixConnectionStatusType.DOWN);
			synchronized (sessionStateMap)
			{
				Iterator it = sessionStateMap.values().iterator();
				while (it.hasNext())
				{
					SessionState s = (SessionState) it.next();
					s.setConnected(false);
				}
			}
		}
	}

	public void onMiddlewareEvent(MiddlewareEvent me)
	{
		try
		{
			synchronized (MIDDLEWARE_EVENT_MONITOR)
			{
				if (blockMiddlewareEvents)
				{
					return;
				}
				//incoming messages and session connect/disconnect events are logged by their handlers
				if (validSessionIDs.contains(me.getSessionID())
					&& (me.getEventType() != 23041)
					&& (me.getEventType() != 23040)
					&& (me.getEventType() != 23210)
					&& (me.getEventType() != 23211))
				{
					Log.notice(className, "onMiddlewareEvent()", "Received Middleware Event from Appia Fix Engine: " + me.toInfoString());
				}
				switch (me.getEventType())
				{
				case -2: //fix engine connection closed
					Log.notice(className, "onMiddlewareEvent", "FIX engine connection closed.");
					closeAppia();
					requestNotifyStatus();
					requestConnect();
					break;
				case -3: //fix engine connection opened
					Log.notice(className, "onMiddlewareEvent", "FIX engine connection opened.");
					break;
				case 23210: //session connected
					processSessionConnected(me);
					break;
				case 23211: //session disconnected
					processSessionDisconnected(me);
					break;
				case 23212: //session end of day
					processSessionEndOfDay(me);
					break;
				case 23041: //incoming messages
				case 23040:
					processIncomingFixMessage(me);
					break;
				case 23230: //session end of day started
					processSessionStartEndOfDay(me);
					break;
				default:
					defaultProcess(me);
					break;
				}
			}
		}
		//BLOCK-START Must not fail
		catch (Throwable t)
		{
			Log.error(className, "onMiddlewareEvent", t);
		}
		//BLOCK-END
	}

	private void defaultProcess(MiddlewareEvent me)
	{
		try
		{
			String sessionID = me.getSessionID();
			if (!validSessionIDs.contains(sessionID))
			{

				if (globalSessionIDToConnectionIDsMap.containsKey(sessionID))
				{
					//session belongs to another connection
					return;
				}
			}
			appiaFixEventProcessorManager.process(me);
		}
		catch (Exception e)
		{
			Log.error(className, "defaultProcess(MiddlewareEvent)", e);
		}
	}

	public AppiaFixEventProcessorManager getAppiaFixEventProcessorManager()
	{
		return appiaFixEventProcessorManager;
	}

	private void processSessionStartEndOfDay(MiddlewareEvent me)
	{
		String sessionID = me.getSessionID();
		SessionState sessionState = sessionStateMap.get(sessionID);
		if (sessionState != null)
		{
			requestNotifyEndOfDayStarted(new EndOfDayEvent(host, port, sessionID, sessionState.getLocalCompID(),
				sessionState.getRemoteCompID(), false));
		}
	}

	private void processSessionEndOfDay(MiddlewareEvent me)
	{
		String sessionID = me.getSessionID();
		SessionState sessionState = sessionStateMap.get(sessionID);
		if (sessionState != null)
		{
			sessionState.setInboundMessageSequenceNumber(me.getMsgSeqNum());
			Log.notice(className, "processSessionEndOfDay(MiddlewareEvent)", "setting InboundMessageSequenceNumber for session " + sessionState.getSessionID() + " to " + me.getMsgSeqNum());
			sessionState.setMaxCachedSequenceNumber(me.getMsgSeqNum());
			Log.notice(className, "processSessionEndOfDay(MiddlewareEvent)", "setting MaxCachedSequenceNumber for session " + sessionState.getSessionID() + " to " + me.getMsgSeqNum());

			requestNotifyStatus();
			requestNotifyEndOfDayCompleted(new EndOfDayEvent(host, port, sessionID, sessionState.getLocalCompID(),
				sessionState.getRemoteCompID(), true));
		}
	}

	private void processSessionConnected(MiddlewareEvent me)
	{
		String sessionID = me.getSessionID();
		SessionState sessionState = sessionStateMap.get(sessionID);
		if (sessionState != null)
		{
			sessionState.setConnected(true);
			if (statusChanged(sessionState.getLocalCompID(),
				sessionState.getRemoteCompID(),
				FixConnectionStatusType.UP))
			{
				requestNotifyStatus();
			}
		}
		Log.notice(className, "processSessionConnected", "Session ''{0}'' connected.", sessionID);
	}

	private void processSessionDisconnected(MiddlewareEvent me)
	{
		String sessionID = me.getSessionID();
		SessionState sessionState = sessionStateMap.get(sessionID);
		if (sessionState != null)
		{
			sessionState.setConnected(false);
			if (statusChanged(sessionState.getLocalCompID(),
				sessionState.getRemoteCompID(),
				FixConnectionStatusType.DOWN))
			{
				requestNotifyStatus();
			}
		}
		Log.notice(className, "processSessionDisconnected",
			"Session ''{0}'' disconnected.", sessionID);
	}

	private void processIncomingFixMessage(MiddlewareEvent me)
	{
		String sessionID = me.getSessionID();
		if (!validSessionIDs.contains(sessionID))
		{
			if (globalSessionIDToConnectionIDsMap.containsKey(sessionID))
			{
				//session belongs to another connection
				return;
			}
		}
		if (logApplicationSessionMessages)
		{
			Log.notice(className, "onMiddlewareEvent()", "Received Middleware Event from Appia Fix Engine: " + me.toInfoString());
		}
		SessionState sessionState
			= sessionStateMap.get(sessionID);
		if (sessionState != null)
		{
			String message = extractMessage(me);
			if (message == null)
			{
				return;
			}
			//messages already seen before are marked as possible duplicates
			if (me.getMsgSeqNum() <= sessionState.getMaxCachedSequenceNumber())
			{
				Matcher m = POSS_DUP_PATTERN.matcher(message);
				if (m.find())
				{
					message = m.replaceAll("\u000143=Y\u0001");
				}
				else
				{
					message += "43=Y\u0001";
				}

				Log.notice(className, "processIncomingFixMessage", "PossDup(43) Tag is set to Y for {0}", message);
			}
			msnt.setMessageSequenceNumber(sessionState.getLocalCompID(),
				sessionState.getRemoteCompID(),
				me.getMsgSeqNum());
			if (validateFixSessions)
			{
				CompIDPair validCompIDPair
					= new CompIDPair(sessionState.getLocalCompID(),
						sessionState.getRemoteCompID());
				if (validCompIDs.contains(validCompIDPair))
				{
					message += getMsgReferenceNumberUDFFixString(me.getMsgSeqNum());
					messageProcessor.handleIncomingMessageObject(message);
				}
				else if (logDroppedMessages)
				{
					Log.error(className, "processIncomingFixMessage", "Dropping message (unknown compID pair): {0}", extractMessage(me));
				}
			}
			else
			{
				message += getMsgReferenceNumberUDFFixString(me.getMsgSeqNum());
				messageProcessor.handleIncomingMessageObject(message);
			}
			sessionState.setInboundMessageSequenceNumber(me.getMsgSeqNum());
		}
		else if (logDroppedMessages)
		{
			Log.error(className, "processIncomingFixMessage", "Dropping message (unknown sessionID {0}): {1}", sessionID, extractMessage(me));
		}

	}

	/**
	 * Builds the FIX field that carries the inbound sequence number in tag -30.
	 */
	private String getMsgReferenceNumberUDFFixString(int msgSeqNum)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(-30).append("=").append(msgSeqNum).append("\u0001");
		return sb.toString();
	}

	private void sendRejectMessage(String originalMessage, String sessionID)
	{
		Message rejectMessage = null;
		try
		{
			rejectMessage = RejectMessageFactory.processUnknownMsg(originalMessage);
		}
		//BLOCK-START Must not fail
		catch (Throwable t)
		{
			Log.error(className, "sendRejectMessage", t.getMessage(), t);
		}
		//BLOCK-END
		if (rejectMessage != null)
		{
			SendRejectMessageTask sendRejectMessageTask = new SendRejectMessageTask(sessionID, rejectMessage);
			scheduleTimer(sendRejectMessageTask, 0L);
		}
	}

	private String extractMessage(MiddlewareEvent me)
	{
		String message = null;
		try
		{
			message = new String((byte[]) me.getEventData(), "ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
			//ignore
		}
		return message;
	}

	private void updateSessionIDs(String sessionID, CompIDPair compIDPair)
		throws IOException
	{
		synchronized (globalSessionIDToConnectionIDsMap)
		{
			if (validCompIDs.contains(compIDPair))
			{
				Set<String> connectionIDs
					= globalSessionIDToConnectionIDsMap.get(sessionID);
				if (connectionIDs == null)
				{
					connectionIDs = new HashSet<String>();
					globalSessionIDToConnectionIDsMap
						.put(sessionID, connectionIDs);
				}
				connectionIDs.add(connectionID);
				validSessionIDs.add(sessionID);
			}
		}
	}

	private int getCurrentSessionRecordNumber(SessionInfo sessionInfo, int defaultRecordNumber)
	{
		int returnValue = defaultRecordNumber;
		try
		{
			//get the current number of records from appia of session
			int currentInMsgSeqNum = sessionInfo.getInMsgSeqNum();
			currentInMsgSeqNum--; //set back by 1 since this is the count of records from the db.
			String command = "db_msg_by_msn " + sessionInfo.getSessionID() + " inbound " + currentInMsgSeqNum;
			String commandResult = appia.operatorCommand(command);
			Log.notice(this.getClass().getName(), "getCurrentSessionRecordNumber", "commandResult = " + commandResult + " for command " + command);
			String recordNumnerString = "RecordNumber=\"";
			int index = commandResult.indexOf(recordNumnerString);
			if (index >= 0)
			{
				commandResult = commandResult.substring(index + recordNumnerString.length());
				int endindex = commandResult.indexOf("\"");
				String stringValue = commandResult.substring(0, endindex);
				returnValue = (new Integer(stringValue)).intValue();
			}
		}
		//BLOCK-START Must not fail
		catch (Throwable e)
		{
			Log.error(className, "getcurrentSessionRecordNumber", e);
		}
		//BLOCK-END
		return returnValue;
	}

	/**
	 * Creates the session states for the sessions known to the fix engine
	 * and syncs their sequence numbers and connection status.
	 */
	private void initSessionStateMap()
		throws IOException
	{
		SessionState sessionState;
		SessionInfo sessionInfo[] = appia.getAllSessionInfo();
		for (int i = 0; i < sessionInfo.length; i++)
		{
			SessionInfo s = sessionInfo[i];
			CompIDPair compIDPair
				= new CompIDPair(s.getLocalFirmID(), s.getRemoteFirmID());
			updateSessionIDs(s.getSessionID(), compIDPair);
			sessionState = sessionStateMap.get(s.getSessionID());
			if (sessionState == null)
			{
				if (!validateFixSessions || validCompIDs.contains(compIDPair))
				{
					sessionState = new SessionState();
					sessionState.setSessionID(s.getSessionID());
					sessionState.setLocalCompID(s.getLocalFirmID());
					sessionState.setRemoteCompID(s.getRemoteFirmID());
					sessionState.setInboundMessageSequenceNumber((int) msnt
						.getMessageSequenceNumber(s.getLocalFirmID(), s
							.getRemoteFirmID()));
					putSessionState(s.getLocalFirmID(), s.getRemoteFirmID(),
						sessionState);
				}
				else
				{
					continue;
				}
			}
			Log.notice(className, "initSessionStateMap", sessionState.getSessionID() + " saved record number = " + sessionState.getInboundMessageSequenceNumber());
			int currentSessionRecordNumber = getCurrentSessionRecordNumber(
				s,
				sessionState.getInboundMessageSequenceNumber());
			Log.notice(className, "initSessionStateMap", sessionState.getSessionID() + " current appia record number = " + currentSessionRecordNumber);
			Log.notice(className, "initSessionStateMap", sessionState.getSessionID() + " current appia sequence number = " + s.getInMsgSeqNum());
			//keep in sync with Appia
			if ((sessionState.getInboundMessageSequenceNumber() > currentSessionRecordNumber) ||
				(sessionState.getInboundMessageSequenceNumber() < 0))
			{
				sessionState.setInboundMessageSequenceNumber(0);
				Log.notice(className, "initSessionStateMap", "setting InboundMessageSequenceNumber for session " + sessionState.getSessionID() + " to 0");
			}
			sessionState.setMaxCachedSequenceNumber(
				currentSessionRecordNumber);
			Log.notice(className, "initSessionStateMap", "setting MaxCachedSequenceNumber for session " + sessionState.getSessionID() + " to " + currentSessionRecordNumber);
			//start processing
			boolean isConnected
				= s.isConnected();
			sessionState.setConnected(isConnected);
			statusChanged(
				s.getLocalFirmID(),
				s.getRemoteFirmID(),
				isConnected ? FixConnectionStatusType.UP : FixConnectionStatusType.DOWN);
		}
	}

	/**
	 * This call will stop all middleware communication and
	 * make sure that no middleware events can be received.
	 * 
	 */
	public void shutdown()
	{
		Log.notice(className, "shutdown()", "shutting down middleware connection :" + connectionID);
		synchronized (MIDDLEWARE_EVENT_MONITOR)
		{
			//stop any further work
			timer.cancel();
			blockMiddlewareEvents = true;
			closeAppia();
			synchronized (globalSessionIDToConnectionIDsMap)
			{
				Iterator<Entry<String, Set<String>>> iter = globalSessionIDToConnectionIDsMap.entrySet().iterator();
				while (iter.hasNext())
				{
					Entry<String, Set<String>> entry = iter.next();
					Set<String> connectionIDs = entry.getValue();
					connectionIDs.remove(connectionID);
					if (connectionIDs.size() <= 0)
					{
						iter.remove();
					}
				}
			}
			try
			{
				ConfigManagerFactory.getInstance().getConfigManager().removeConfigListener(listener);
			}
			catch (Exception e)
			{
				Log.error(className, "onStopEvent", "Error removing listener to ConfigManager", e);
			}
		}
		Log.notice(className, "shutdown()", "globalSessionIDToConnectionIDsMap : " + globalSessionIDToConnectionIDsMap);
		Log.notice(className, "shutdown()", "shutdown complete for middleware connection :" + connectionID);
	}

	/**
	 * This method configures the CheckRemote of the Appia connection 
	 * @param middlewareConfig
	 */
	private void configureCheckRemote(MiddlewareConfig middlewareConfig)
	{
		if (fixConnectionConfig != null)
		{
			// set the check remote flag only for the sessions that have queueInFixEngine false
			ArrayList<String> checkRemoteList = new ArrayList<String>();
			ArrayList<Session> sessionList = fixConnectionConfig.getSessionList();
			for (Session session : sessionList)
			{
				if (!session.isQueueInFixEngine())
				{
					// Get the Session State and add it to the Check Remote list
					SessionState sessionState = getSessionState(session.getLocalCompId(), session.getRemoteCompId());
					if (sessionState != null)
					{
						checkRemoteList.add(sessionState.getSessionID());
					}
				}
			}
			middlewareConfig.CheckRemote = checkRemoteList;
		}
	}

	private SessionState getSessionState(String localCompID, String remoteCompID)
	{
		StringBuffer sb = new StringBuffer();
		String orgString = sb.append(localCompID)
			.append(delimiter)
			.append(remoteCompID).toString();
		SessionState sessionState
			= localCompID_remoteCompIDToSessionStateMap.get(orgString);
		if (sessionState == null)
		{
			//try lowercase
			sessionState
				= localCompID_remoteCompIDToSessionStateMap.get(orgString.toLowerCase());
			if (sessionState != null)
			{
				localCompID_remoteCompIDToSessionStateMap.put(orgString, sessionState);
			}
			else
			{
				Log.error(className, "getSessionState",
					"Unknown session: ({0}, {1})", localCompID, remoteCompID);
			}
		}
		return sessionState;
	}

	private SessionState putSessionState(String localCompID, String remoteCompID, SessionState sessionState)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(localCompID.toLowerCase()).append(delimiter).append(remoteCompID.toLowerCase());
		sessionStateMap.put(sessionState.getSessionID(), sessionState);
		return localCompID_remoteCompIDToSessionStateMap.put(sb.toString(), sessionState);
	}

	/**
	 * Passes the new status to the session's status controller if there is one;
	 * otherwise updates the internal status and returns true.
	 * 
	 */
	private boolean statusChanged(String localCompID, String remoteCompID, FixConnectionStatusType statusType)
	{
		CompIDPair compIDPair
			= new CompIDPair(localCompID, remoteCompID);

		synchronized (statusControllers)
		{
			//statusControllers can dynamically be added or removed
			IFixStatusController statusController
				= statusControllers.get(compIDPair);
			if (statusController == null)
			{
				//update internal state 
				fixConnectionStatus.setFixSessionStatus(
					localCompID,
					remoteCompID,
					statusType);
				//internal state has changed
				return true;
			}
			else
			{
				//update the specific controller which is responsible for internal state
				statusController.statusChanged(compIDPair, statusType);
				return false;
			}
		}
	}

	@Override
	public void requestStatusUpdate()
	{
		requestNotifyStatus();
	}

	private boolean isTrue(String value)
	{
		return "YES".equalsIgnoreCase(value)
			|| "TRUE".equalsIgnoreCase(value)
			|| "ON".equalsIgnoreCase(value);
	}

	@Override
	public void setFixEventListener(IFixEventListener fixEventListener)
	{
		synchronized (FIX_EVENT_LISTENER_MONITOR)
		{
			this.fixEventListener = fixEventListener;
		}
	}

	/**
	 * Schedules the task on the timer. Scheduling after the timer
	 * has been cancelled is silently ignored; other failures are logged.
	 */
	private void scheduleTimer(TimerTask task, long delay)
	{
		try
		{
			timer.schedule(task, delay);
		}
		//BLOCK-START This happens after the timer is cancelled
		catch (IllegalStateException e)
		{
			//ignore
		}
		//BLOCK-END
		//BLOCK-START The timer MUST NOT fail.
		catch (Throwable t)
		{
			Log.error(className, "scheduleTimer(TimerTask,delay)", t);
		}
		//BLOCK-END
	}

	private void scheduleTimer(TimerTask task, long delay, long period)
	{
		try
		{
			timer.schedule(task, delay, period);
		}
		//BLOCK-START This happens after the timer is cancelled
		catch (IllegalStateException e)
		{
			//ignore
		}
		//BLOCK-END
		//BLOCK-START The timer MUST NOT fail.
		catch (Throwable t)
		{
			Log.error(className, "scheduleTimer(TimerTask,delay,period)", t);
		}
		//BLOCK-END
	}

	/**
	 * Start listening to config refresh/change events.
	 */
	private void listenToConfig()
	{
		try
		{
			listener = new ConfigListener()
			{
				private static final long serialVersionUID = 1L;

				private void refreshData(ConfigEvent evt)
				{
					loadConfigs();
				}

				public void configAssigned(AssignConfigEvent evt)
				{
				}

				public void configDeleted(DeleteConfigEvent evt)
				{
				}

				public void configRenamed(RenameConfigEvent evt)
				{
				}

				public void configSaved(SaveConfigEvent evt)
				{
					refreshData(evt);
				}

				public void configUnassigned(UnassignConfigEvent evt)
				{
				}
			};
			ConfigManagerFactory.getInstance().getConfigManager().addConfigListener("/System Settings/FixEngine/Appia", listener);
		}
		catch (Exception e)
		{
			Log.error(className, "listenToConfig", "Error adding listener to ConfigManager", e);
		}
	}

	/**
	 * Load the configuration items.
	 */
	private void loadConfigs()
	{
		try
		{
			Set<Config> configs = ConfigManagerFactory.getInstance().getConfigManager().loadConfigs("/System Settings/FixEngine/Appia");
			if (configs.size() > 0)
			{
				Config config[] = configs.toArray(new Config[configs.size()]);
				Config childConfig = config[0].getChild("Enable Application and Session Logging");
				if (childConfig != null)
				{
					logApplicationSessionMessages = childConfig.getBooleanValue();
					Log.notice(className, "loadConfigs()", "logApplicationSessionMessages is set to " + logApplicationSessionMessages);
				}
			}
		}
		catch (Exception e)
		{
			Log.error(className, "initData", e);
		}
	}

	private void logInfo()
	{
		String lineSeperator = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		sb.append(className).append(" Info ").append(lineSeperator);
		sb.append(" validCompIDs : ").append(validCompIDs).append(lineSeperator);
		sb.append(" validateFixSessions : ").append(validateFixSessions).append(lineSeperator);
		sb.append(" logDroppedMessages : ").append(logDroppedMessages).append(lineSeperator);
		sb.append(" blockMiddlewareEvents : ").append(blockMiddlewareEvents).append(lineSeperator);
		sb.append(" globalSessionIDToConnectionIDsMap : ").append(globalSessionIDToConnectionIDsMap).append(lineSeperator);
		sb.append(" validSessionIDs : ").append(validSessionIDs).append(lineSeperator);
		sb.append(" sessionStateMap  : ").append(sessionStateMap);
		Log.notice(className, "logInfo()", sb.toString());
	}

}
