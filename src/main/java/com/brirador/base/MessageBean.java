package com.brirador.base;

import java.io.Serializable;
import java.util.List;

/**
 * Messages of one type sent or received together, with the basket and wave they are for.
 * For outbound orders (type 1) the action says what to do with them: 1 make a new wave of them,
 * 2 add them to an existing wave, 3 send them as the child orders of an inbound ticket.
 */
public class MessageBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String basketId;
	private final String waveId;
	private final short messageType;
	private List messages;
	private final int action;
	private final int waveType;
	private double noOfBaskets;
	private int noOfDeltas;
	private String inboundTicketId;
	private boolean sendAsOrderList;

	public MessageBean(String basketId, String waveId, short messageType, List messages, int action, int waveType) {
		this.basketId = basketId;
		this.waveId = waveId;
		this.messageType = messageType;
		this.messages = messages;
		this.action = action;
		this.waveType = waveType;
	}

	public MessageBean(String basketId, String waveId, short messageType, List messages) {
		this(basketId, waveId, messageType, messages, 0, 0);
	}

	public MessageBean(short messageType, List messages) {
		this(null, null, messageType, messages);
	}

	public String getBasketId() {
		return basketId;
	}

	public String getWaveId() {
		return waveId;
	}

	public short getMessageType() {
		return messageType;
	}

	public List getMessages() {
		return messages;
	}

	public void setMessages(List messages) {
		this.messages = messages;
	}

	public int getAction() {
		return action;
	}

	public int getWaveType() {
		return waveType;
	}

	public double getNoOfBaskets() {
		return noOfBaskets;
	}

	public void setNoOfBaskets(double noOfBaskets) {
		this.noOfBaskets = noOfBaskets;
	}

	public int getNoOfDeltas() {
		return noOfDeltas;
	}

	public void setNoOfDeltas(int noOfDeltas) {
		this.noOfDeltas = noOfDeltas;
	}

	/** The inbound ticket whose child orders the bean holds (action 3). */
	public String getInbounTicketId() {
		return inboundTicketId;
	}

	public void setInbounTicketId(String inboundTicketId) {
		this.inboundTicketId = inboundTicketId;
	}

	public boolean isSendAsOrderList() {
		return sendAsOrderList;
	}

	/** Orders (type 1) sent as one order list, or cancels (type 3) as one list cancel. */
	public void setSendAsOrderList(boolean sendAsOrderList) {
		this.sendAsOrderList = sendAsOrderList;
	}

	public String toString() {
		return "MessageBean[type=" + messageType + ", action=" + action + ", basket=" + basketId + ", wave=" + waveId
				+ ", messages=" + (messages == null ? 0 : messages.size()) + "]";
	}
}
