package com.brirador.basketserver;

import com.brirador.base.EditMessage;
import com.brirador.base.Ticket;
import com.brirador.message.Message;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.Inbox;
import com.brirador.utils.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Applies edits to the messages of the tickets in this process's stores: each edit names the
 * ticket (on the outbound or inbound side by its direction), the type of the message and, if
 * given, the message's unique ID, and sets the message's fields.
 */
public class MessageEditor {

	private final EditMessage[] editMessages;

	public MessageEditor(EditMessage[] editMessages) {
		this.editMessages = editMessages;
	}

	/** The messages edited, each with the direction of its edit. */
	public Map<Message, Integer> edit() {
		Map<Message, Integer> edited = new LinkedHashMap<Message, Integer>();
		for (EditMessage edit : editMessages) {
			Ticket ticket = edit.getDirection() == 1 ? ZConnection.getTicketStore().get(edit.getTicketID())
					: Inbox.getInstance().getInboundTicket(edit.getTicketID());
			Message message = ticket == null ? null : find(ticket, edit);
			if (message == null) {
				Log.warning("MessageEditor", "edit", "No message of type " + edit.getMessageType() + " on ticket " + edit.getTicketID());
				continue;
			}
			synchronized (ticket) {
				for (Map.Entry<Integer, String> field : edit.getFields().entrySet()) {
					message.setUserDefinedField(field.getKey(), field.getValue());
				}
			}
			edited.put(message, edit.getDirection());
		}
		return edited;
	}

	private static Message find(Ticket ticket, EditMessage edit) {
		for (Message message : ticket.getMessages()) {
			if (message.getType() == edit.getMessageType()
					&& (edit.getUniqueID() == null || edit.getUniqueID().equals(message.getUniqueID()))) {
				return message;
			}
		}
		return null;
	}
}
