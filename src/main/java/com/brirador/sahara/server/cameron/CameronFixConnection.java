/*
 * Implements IFixConnection over a SocketClient that init() builds from the config's connection
 * ID, host, port and message processor, and then connects. Status changes go to a listener list
 * holding a logging listener plus the config's listener. Most calls forward to the socket client
 * and turn any failure into a FixEngineException with a FixEngineError code, while connectTarget
 * only logs. init() must succeed before the forwarding calls, since each of them uses
 * socketClient.
 */
package com.brirador.sahara.server.cameron;

import com.cameronsystems.fix.socketadapter.advanced.SocketMessage;
import com.brirador.message.Message;
import com.brirador.message.OrderList;
import com.brirador.sahara.communicator.IMessageProcessor;
import com.brirador.server.CompIDPair;
import com.brirador.server.FixConnectionConfig;
import com.brirador.server.FixEngineException;
import com.brirador.server.IFixConnection;
import com.brirador.server.IFixConnectionStatusListener;
import com.brirador.server.IFixEventListener;
import com.brirador.server.IFixStatusController;
import com.brirador.utils.Log;
import com.aldavio.exception.FixEngineError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameronFixConnection implements IFixConnection {
	private SocketClient socketClient;
	/**
	 * The same list instance is handed to SocketClient.
	 */
	private List<IFixConnectionStatusListener> statusListeners = Collections.synchronizedList(new ArrayList<IFixConnectionStatusListener>());
	private IMessageProcessor messageProcessor;
	
	public void init(FixConnectionConfig fixConnectionConfig) {
		Log.notice("CameronFixConnection", "init", "Intializing Cameron FIX driver.");
		
		statusListeners.add(new LogFixEngineStatusListener());
		
		IFixConnectionStatusListener listener = fixConnectionConfig.getConnectionStatusListener();
		statusListeners.add(listener);
		
		String connectionID = fixConnectionConfig.getConnectionID(); 
		messageProcessor = fixConnectionConfig.getMessageProcessor();
		String host = fixConnectionConfig.getHost();
					
		// These checks run before the try, so a missing value escapes init as a RuntimeException
		// instead of being logged.
		assertNotNull(messageProcessor, "MessageProcessor");
		assertNotNull(connectionID, "ConnectionID");
		assertNotNull(host, "FixHost");
		
		// Errors creating or connecting the client are logged, not thrown.
		try {
			socketClient = new SocketClient(connectionID, host, fixConnectionConfig.getPort(), messageProcessor, statusListeners);
			socketClient.connect(); // start the connection
		} catch (Throwable t) {
			Log.error("CameronFixConnection", "init", t);
		}
	}
	
	/**
	 * Failures are logged; the caller gets no signal.
	 */
	public void connectTarget(String localCompID, String remoteCompID) {
		// Failures are logged; the caller gets no signal.
		try {
			socketClient.connectTarget(localCompID, remoteCompID);
		} catch (Throwable t) {
			Log.error("CameronFixConnection", "connectTarget", t);
		}
	}
	
	public void disconnectTarget(String localCompID, String remoteCompID) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * End of day is carried out as a reset of the target session.
	 */
	public void endOfDay(String localCompID, String remoteCompID) throws FixEngineException {
		try {
			socketClient.resetTarget(localCompID, remoteCompID);
		} catch (Throwable t) {
			// No arguments go with this error code, unlike the sequence-number errors, which carry
			// both CompIDs.
			throw new FixEngineException(FixEngineError.end_of_day_error, t, new Object[0]);
		}
	}
	
	public void getMessageSeqNo(String localCompID, String remoteCompID, int[] msgseqno) throws FixEngineException {
		try {
			// The caller's array is passed through unchanged to the client.
			socketClient.getMessageSequenceNumbers(localCompID, remoteCompID, msgseqno);
		} catch (Throwable t) {
			throw new FixEngineException(FixEngineError.message_sequence_no_error, t, new Object[] {localCompID, remoteCompID});
		}
	}
	
	public boolean sendMessage(Message message) throws FixEngineException {
		String rawString = message.toRawString();
		// The message's raw string and unique ID are wrapped for the socket adapter.
		SocketMessage socketMessage = new SocketMessage((byte) 48, rawString, message.getUniqueID());
		 
		// A send failure goes to messageProcessor.rejectMessage, and the method still returns
		// true, so a retrying caller does not resend it.
		try {
			socketClient.sendMessage(socketMessage);
		} catch (Throwable t) {
			messageProcessor.rejectMessage(message);
		}
		
		return true;
	}
	
	public boolean sendOrderList(OrderList orders) throws FixEngineException {
		// Always false; order lists are not sent through this connection.
		return false;
	}
	
	public void setInboundMessageSeqNo(String localCompID, String remoteCompID, int inbound) throws FixEngineException {
		try {
			socketClient.setInboundMessageSequenceNumber(localCompID, remoteCompID, inbound);
		} catch (Throwable t) {
			throw new FixEngineException(FixEngineError.set_inbound_message_sequence_no_error, t, new Object[] {localCompID, remoteCompID});
		}
	}
	
	public void setOutboundMessageSeqNo(String localCompID, String remoteCompID, int outbound) throws FixEngineException {
		try {
			socketClient.setOutboundMessageSequenceNumber(localCompID, remoteCompID, outbound);
		} catch (Throwable t) {
			throw new FixEngineException(FixEngineError.set_outbound_message_sequence_no_error, t, new Object[] {localCompID, remoteCompID});
		}
	}
		
	private void assertNotNull(Object object, String name) {
		// For example, the name "FixHost" gives "fixConnectionConfig.getFixHost() returns null."
		if (object == null) throw new RuntimeException("Invalid argument: fixConnectionConfig.get" + name + "() returns null.");
	}

	public void shutdown() {
		socketClient.disconnect();
	}
	
	public void requestStatusUpdate() {
		// A status update is requested through the client's own status-change callback.
		socketClient.onFixConnectionStatusChanged();
	}
	
	public void setFixEventListener(IFixEventListener fixEventListener) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Status controllers are ignored, so adding and removing them does nothing.
	 */
	public void addStatusController(CompIDPair compIDPair,
			IFixStatusController statusController) {
	}
	
	public void removeStatusController(CompIDPair compIDPair) {
	}	
}
