/*
 * Carries the EditMessage describing an edit of a stored message to whoever handles the event.
 */
package com.brirador.base;

/**
 * A stored message was edited.
 */
public class MessageEditedEvent {

	private final EditMessage editMessage;

	public MessageEditedEvent(EditMessage editMessage) {
		this.editMessage = editMessage;
	}

	public EditMessage getEditMessage() {
		return editMessage;
	}
}
