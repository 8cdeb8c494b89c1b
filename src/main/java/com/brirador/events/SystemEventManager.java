/*
 * Holds one process-wide instance that logs edits of stored messages and passes the basket
 * server's system health updates to the listeners registered for them.
 */
package com.brirador.events;

import com.brirador.base.EditMessage;
import com.brirador.base.MessageEditedEvent;
import com.brirador.server.SystemHealthStatusListener;
import com.brirador.utils.Log;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where the events of the system are told.
 */
public final class SystemEventManager {

	private static final SystemEventManager singleton = new SystemEventManager();

	private final CopyOnWriteArrayList<SystemHealthStatusListener> systemHealthStatusListeners = new CopyOnWriteArrayList<SystemHealthStatusListener>();

	private SystemEventManager() {
	}

	public static SystemEventManager getInstance() {
		return singleton;
	}

	/** A stored message was edited. */
	public void onMessageEditedEvent(MessageEditedEvent event) {
		EditMessage edit = event.getEditMessage();
		Log.notice("SystemEventManager", "onMessageEditedEvent", "Message of type " + edit.getMessageType() + " on ticket "
				+ edit.getTicketID() + " edited: " + edit.getFields());
	}

	public void registerSystemHealthStatusListener(SystemHealthStatusListener listener) {
		// addIfAbsent means a listener registered twice is still told each update only once, and
		// the copy-on-write list lets registration run while an update is being passed on.
		systemHealthStatusListeners.addIfAbsent(listener);
	}

	/** The system health of a source, as the basket server sent it: told to each listener. */
	public void onSystemHealthStatusEvent(int source, Map messages) {
		for (SystemHealthStatusListener listener : systemHealthStatusListeners) {
			try {
				listener.statusUpdate(source, messages);
			} catch (RuntimeException e) {
				Log.error("SystemEventManager", "onSystemHealthStatusEvent", "System health listener failed", e);
			}
		}
	}
}
