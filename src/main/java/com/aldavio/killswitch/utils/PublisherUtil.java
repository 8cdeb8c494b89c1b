package com.aldavio.killswitch.utils;

import com.brirador.basketserver.IServerSideProtocolDriver;
import com.brirador.basketserver.ServerSideConnection;
import com.brirador.basketserver.ServerSideProcessor;
import com.brirador.utils.Log;
import com.aldavio.killswitch.core.RequestType;
import com.aldavio.killswitch.data.KillSwitchStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells the clients of the basket server what the kill switch does, as notices through the
 * server's protocol driver; without a driver the notice is only logged.
 */
public final class PublisherUtil {

	private static final String CLASSNAME = PublisherUtil.class.getName();

	private PublisherUtil() {
	}

	/** A notice answering the user's request. */
	public static void sendMessage(String message, String user) {
		notify(user, "Kill switch: " + message);
	}

	/** The tickets a cancel request of the user is cancelling. */
	public static void sendCancelTicketsData(RequestType type, List<String> ticketIDs, String user) {
		notify(user, "Kill switch " + type + ": cancelling tickets " + ticketIDs);
	}

	/**
	 * The kill switch's status after a request; the status itself goes to every client too, where
	 * KillSwitchClient takes it (AbstractKillSwitchManager).
	 */
	public static void sendStatusUpdate(RequestType type, KillSwitchStatus status) {
		notify(null, "Kill switch " + type + ": " + status);
		try {
			ServerSideProcessor.getInstance().sendObject(new HashMap<String, String>(), status);
		} catch (Exception e) {
			Log.error(CLASSNAME, "sendStatusUpdate", e);
		}
	}

	private static void notify(String user, String message) {
		Log.notice(CLASSNAME, "notify", message);
		IServerSideProtocolDriver driver = ServerSideConnection.getProtocolDriver();
		if (driver == null) {
			return;
		}
		try {
			if (user == null) {
				driver.notify(message);
			} else {
				Map<String, String> clientID = new HashMap<String, String>();
				clientID.put("subid", user);
				driver.notify(clientID, message);
			}
		} catch (Exception e) {
			Log.error(CLASSNAME, "notify", e);
		}
	}
}
