package com.brirador.server;

import com.brirador.sahara.communicator.IMessageProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * What a FIX driver is set up with: the engine's host and port, the connection ID, where inbound
 * messages and status changes go, the sessions, and the driver's own properties. The sessions,
 * status controllers and valid comp ID pairs are filled through their getters.
 */
public class FixConnectionConfig {

	/**
	 * One FIX session. queueInFixEngine tells whether the engine queues the session's messages
	 * while the counterparty is away.
	 */
	public static class Session {
		private final String localCompId;
		private final String remoteCompId;
		private final boolean queueInFixEngine;

		public Session(String localCompId, String remoteCompId, boolean queueInFixEngine) {
			this.localCompId = localCompId;
			this.remoteCompId = remoteCompId;
			this.queueInFixEngine = queueInFixEngine;
		}

		public String getLocalCompId() {
			return localCompId;
		}

		public String getRemoteCompId() {
			return remoteCompId;
		}

		public boolean isQueueInFixEngine() {
			return queueInFixEngine;
		}
	}

	private String connectionID;
	private String host;
	private int port;
	private IMessageProcessor messageProcessor;
	private IFixConnectionStatusListener connectionStatusListener;
	private final Properties properties = new Properties();
	private final ArrayList<Session> sessionList = new ArrayList<Session>();
	private final Map<CompIDPair, IFixStatusController> statusControllers = new HashMap<CompIDPair, IFixStatusController>();
	private final Set<CompIDPair> validCompIDs = new HashSet<CompIDPair>();

	public String getConnectionID() {
		return connectionID;
	}

	public void setConnectionID(String connectionID) {
		this.connectionID = connectionID;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public IMessageProcessor getMessageProcessor() {
		return messageProcessor;
	}

	public void setMessageProcessor(IMessageProcessor messageProcessor) {
		this.messageProcessor = messageProcessor;
	}

	public IFixConnectionStatusListener getConnectionStatusListener() {
		return connectionStatusListener;
	}

	public void setConnectionStatusListener(IFixConnectionStatusListener connectionStatusListener) {
		this.connectionStatusListener = connectionStatusListener;
	}

	/** Whether the driver logs the messages it drops; no setting asks for it. */
	public boolean isLogDroppedMessages() {
		return false;
	}

	/** The driver's properties; their keys are lower case (buffered_fix_con_classname, ...). */
	public Properties getProperties() {
		return properties;
	}

	/** Takes the properties with their keys in lower case, as the drivers read them. */
	public void setProperties(Properties driverProperties) {
		properties.clear();
		for (String key : driverProperties.stringPropertyNames()) {
			properties.setProperty(key.toLowerCase(), driverProperties.getProperty(key));
		}
	}

	public ArrayList<Session> getSessionList() {
		return sessionList;
	}

	public Map<CompIDPair, IFixStatusController> getStatusControllers() {
		return statusControllers;
	}

	/** The sessions whose messages are passed on when the driver validates sessions. */
	public Set<CompIDPair> getValidCompIDs() {
		return validCompIDs;
	}
}
