package com.brirador.events;

import com.brirador.base.EditMessage;
import com.brirador.base.MessageEditedEvent;
import com.brirador.utils.Log;

/**
 * Where the events of the system are told.
 */
public final class SystemEventManager {

	private static final SystemEventManager singleton = new SystemEventManager();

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
}
