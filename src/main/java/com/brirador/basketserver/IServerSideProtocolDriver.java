/*
 * Declares every call the basket server makes to reach its clients. ServerSideConnection.setup
 * creates the driver by reflection through its no-argument constructor, so an implementation needs
 * an accessible one, and getProtocolDriver returns null until setup has run. Most change methods
 * first take a map naming the destination client, then the identifiers and the changed objects.
 * Several come as a pair of overloads, one taking a single object and one taking an array.
 */
package com.brirador.basketserver;

import com.brirador.base.AllocationAccount;
import com.brirador.base.Basket;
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
import com.brirador.config.validators.ValidatorResult;
import com.brirador.message.Execution;
import com.brirador.message.IOI;
import com.brirador.server.IFixConnectionStatus;
import com.aldavio.plugin.PluginEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server's side of a protocol between the basket server and its clients: it is started with
 * the server and tells the clients what changed. The clientID maps name the client a change comes
 * from (under "subid") and, with "CALLER_ID", the request it answers.
 */
public interface IServerSideProtocolDriver {

	/**
	 * Declared to throw Throwable, like the JMS and RMI start-ups, while their shut-down
	 * counterparts throw only Exception.
	 */
	void startUp() throws Throwable;

	void startUpJMS() throws Throwable;

	void startUpRMI() throws Throwable;

	/**
	 * Names the client by its sub ID alone, where most other methods take a client map.
	 */
	void clientTimedOut(String subID);

	void flushAllMessagesOfTicket(Map clientInfo, String[] ticketIDs) throws Exception;

	void basketAllocationAccountAdded(Map destinationClientID, String subid, String basketID, AllocationAccount allocationAccount) throws Exception;

	void basketAllocationAccountEdited(Map destinationClientID, String subid, String basketID, AllocationAccount allocationAccount) throws Exception;

	void basketAllocationAccountsDeleted(Map destinationClientID, String subid, String basketID, List accounts) throws Exception;

	void basketDeleted(Map destinationClientID, String[] baskets, boolean isArchived, Map basketUser) throws Exception;

	void basketEdited(Map destinationClientID, String basketID, EditBasket editBasket, String basketType) throws Exception;

	void basketSymbolAdded(Map destinationClientID, String basketID, BasketSymbolStatus[] bss, String basketType) throws Exception;

	void basketSymbolDeleted(Map destinationClientID, String basketID, String[] s, String basketType) throws Exception;

	void basketSymbolEdited(Map destinationClientID, String basketID, EditBSS[] editBSSArray, String basketType) throws Exception;

	/**
	 * Each EditMessage names a ticket, a message type, an optional unique ID and the fields to
	 * set, as MessageEditor applies them; direction 1 is the outbound side.
	 */
	void editMessages(Map clientID, EditMessage[] messages) throws Exception;

	Set<String> getConnectedUsers() throws Exception;

	void inboundOrdersArchived(Map clientID, List inboundTickets) throws Exception;

	void inboundOrdersDeleted(Map destinationClientID, String[] ticketIDs) throws Exception;

	void ioiDeleted(Map clientID) throws Exception;

	void ioiDeleted(Map clientID, IOI[] ioi) throws Exception;

	void notify(Map destinationClientID, String message) throws Exception;

	/**
	 * Takes no client map, so it names no single destination client.
	 */
	void notify(String message) throws Exception;

	/**
	 * vr holds the valid, invalid, modified and new messages of one check; messageType is the
	 * internal type the Validator checked, such as 1 new order, 3 cancel or 7 replace.
	 */
	void notifyValidatorResult(Map clientID, ValidatorResult vr, short messageType) throws Exception;

	void openingPositionDeleted(Map destinationClientID, String subID, PositionKey[] p) throws Exception;

	void openingPositionEdited(Map destinationClientID, String subID, EditPosition[] p) throws Exception;

	void processBasket(Map destinationClientID, Basket b) throws Exception;

	void processBasket(Map destinationClientID, Basket[] baskets) throws Exception;

	void processInboundMessages(Map clientID, MessageBean messageBean) throws Exception;

	void processInboundTickets(Map clientID, Ticket[] tickets) throws Exception;

	/**
	 * LoadMessage.getType tells what the part carries, for example 7 when the load starts, 1 for
	 * one basket and 0 when the load is complete.
	 */
	void processLoadMessage(Map clientID, LoadMessage loadMessage) throws Exception;

	void processLoadMessageToAll(Map clientID, LoadMessage loadMessage) throws Exception;

	void processObject(Map destinationClientID, Object object) throws Exception;

	void processOpeningPosition(Map destinationClientID, String subID, Position[] p) throws Exception;

	void processOutboundMessages(Map clientID, MessageBean messageBean) throws Exception;

	/**
	 * The event maps each server name of the HA pair to that server's status.
	 */
	void processServerStatusEvent(ServerStatusEvent serverStatusEvent) throws Exception;

	void processUnarchivedIndividualOrders(Map clientID, List inboundTickets, List outboundTickets) throws Exception;

	void processWave(Map destinationClientID, Wave w) throws Exception;

	void processWave(Map destinationClientID, Wave[] waves) throws Exception;

	void secondaryServerStatusChanged(int status, String message) throws Exception;

	void sendEndOfQueueMessage() throws Exception;

	void sendPluginEvent(PluginEvent pluginEvent) throws Exception;

	void shutDownJMS() throws Exception;

	void shutDownRMI() throws Exception;

	void statusChanged(IFixConnectionStatus fixConnectionStatus) throws Exception;

	/**
	 * Takes a source and a map, the same shape that SystemEventManager.onSystemHealthStatusEvent
	 * receives.
	 */
	void systemHealthStatusUpdate(int source, Map data) throws Exception;

	void testNetwork(Map destinationClientID, int numMsg, int msgSize) throws Exception;

	/**
	 * The message's type is 0 when the connection to the trade monitor was lost, 1 when it was
	 * reestablished and 2 when its heartbeat status changed.
	 */
	void tradeMonitorStatusUpdate(TradeMonitorStatusMessage t) throws Exception;

	void unCommitWave(Map destinationClientID, String basketId, String waveID) throws Exception;

	void unsolicitedMessageDeleted(Map clientID, Execution[] unsolicitedMessages) throws Exception;

	void waveEdited(Map destinationClientID, String basketid, String waveID, EditWave editWave) throws Exception;

	void waveSymbolEdited(Map destinationClientID, String basketid, String waveid, EditWSS[] editWss) throws Exception;
}
