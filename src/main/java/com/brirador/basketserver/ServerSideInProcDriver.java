/*
 * Serves as the server-side protocol driver when server and client share one process. It fetches
 * the ClientSideProcessor singleton in startUp and hands notifications, validator results,
 * trade-monitor updates and system-health updates straight to it. Every other callback (baskets,
 * waves, positions, orders, executions, tickets, IOIs, message beans, load messages, archiving and
 * lifecycle events) returns at once without effect. The exception is getConnectedUsers, which
 * always throws UnsupportedOperationException. The forwarding methods ignore any destination or
 * client ID map, so each forwarded call reaches the same local processor. startUp must run first,
 * because the processor field stays null until then.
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
import com.brirador.message.CancelReject;
import com.brirador.message.Execution;
import com.brirador.message.IOI;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderReplace;
import com.brirador.message.OrderStatus;
import com.brirador.message.RejectMessage;
import com.brirador.message.ZOrder;
import com.brirador.server.IFixConnectionStatus;
import com.aldavio.plugin.PluginEvent;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerSideInProcDriver extends AbstractServerSideProtocolDriver {

    /**
     * Null until startUp; the forwarding methods use it without a check, so calling them earlier
     * throws NullPointerException.
     */
    private AbstractClientSideProcessor clientSideProcessor;

    /**
     * Declared to throw Throwable, though the only call here that can fail is
     * ClientSideProcessor.getInstance.
     */
    public void startUp() throws Throwable {
        clientSideProcessor = ClientSideProcessor.getInstance();
    }

    /**
     * This class holds no RMI or JMS resource, so this method and shutDownJMS below have nothing
     * to release.
     */
    public void shutDownRMI() throws Exception {

        // Do nothing
    }

    public void shutDownJMS() throws Exception {

        // Do nothing
    }

    /**
     * Whether the target is a single client ID, a map or, below, an array of baskets, the basket
     * is dropped and nothing reaches any client.
     */
    public void processBasket(String destinationClientID, Basket b)
            throws Exception {

        // Do nothing
    }

    public void processBasket(Map destinationClientID, Basket b)
            throws Exception {

        // Do nothing
    }

    /**
     * Opening positions, their edits and their deletions are ignored along with the sub ID, so no
     * position change goes out through this driver.
     */
    public void processOpeningPosition(Map destinationClientID, String subID,
            Position[] p) throws Exception {

        // Do nothing
    }

    public void openingPositionEdited(Map destinationClientID, String subID,
            EditPosition[] p) throws Exception {

        // Do nothing
    }

    public void openingPositionDeleted(Map destinationClientID, String subID,
            PositionKey[] p) throws Exception {

        // Do nothing
    }

    /**
     * Outbound execution, cancel-reject and reject callbacks drop the message; since none of them
     * throws, the caller sees success.
     */
    public void processOutboundExecution(Execution execution) throws Exception {

        // Do nothing
    }

    public void processOutboundCancelReject(CancelReject cancelReject)
            throws Exception {

        // Do nothing
    }

    public void processOutboundReject(RejectMessage reject) throws Exception {

        // Do nothing
    }

    /**
     * Single-item basket-symbol and basket events are dropped; the array forms further down are
     * empty as well.
     */
    public void basketSymbolDeleted(Map destinationClientID, String basketID,
            String s, String basketType) throws Exception {

        // Do nothing
    }

    public void basketSymbolEdited(Map destinationClientID, String basketID,
            EditBSS editBSS, String basketType) throws Exception {

        // Do nothing
    }

    public void basketSymbolAdded(Map destinationClientID, String basketID,
            BasketSymbolStatus bss, String basketType) throws Exception {

        // Do nothing
    }

    public void basketDeleted(Map destinationClientID, String basketID,
            boolean isArchived) throws Exception {

        // Do nothing
    }

    public void basketEdited(Map destinationClientID, String basketID,
            EditBasket editBasket, String basketType) throws Exception {

        // Do nothing
    }

    /**
     * The annotation makes the compiler check that this matches a supertype method; the
     * wave-symbol edits are still discarded.
     */
    @Override
    public void waveSymbolEdited(Map destinationClientID, String basketid,
            String waveid, EditWSS[] editWss) throws Exception {

        // Do nothing
    }

    /**
     * Single waves are dropped here, and wave arrays are dropped the same way below.
     */
    public void processWave(Map destinationClientID, Wave w) throws Exception {

        // Do nothing
    }

    /**
     * Every inbound order, cancel, replace, status, execution, cancel-reject, ticket and
     * indication callback, with or without a client map, returns without touching its argument.
     */
    public void processInboundOrder(Map clientID, ZOrder order)
            throws Exception {

        // Do nothing
    }

    public void processInboundOrder(ZOrder order) throws Exception {

        // Do nothing
    }

    public void processInboundOrderCancel(Map clientID, OrderCancel orderCancel)
            throws Exception {

        // Do nothing
    }

    public void processInboundOrderCancel(OrderCancel orderCancel)
            throws Exception {

        // Do nothing
    }

    public void processInboundOrderReplace(Map clientID,
            OrderReplace orderReplace) throws Exception {

        // Do nothing
    }

    public void processInboundOrderReplace(OrderReplace orderReplace)
            throws Exception {

        // Do nothing
    }

    public void processInboundIndication(IOI ioi) throws Exception {

        // Do nothing
    }

    public void processInboundOrderStatus(Map clientID, OrderStatus orderStatus)
            throws Exception {

        // Do nothing
    }

    public void processInboundOrderStatus(OrderStatus orderStatus)
            throws Exception {

        // Do nothing
    }

    public void processInboundExecution(Map clientID, Execution execution)
            throws Exception {

        // Do nothing
    }

    public void processInboundExecution(Execution execution) throws Exception {

        // Do nothing
    }

    public void processInboundExecution(Map clientID, Execution[] execution)
            throws Exception {

        // Do nothing
    }

    public void processInboundCancelReject(Map clientID,
            CancelReject cancelReject) throws Exception {

        // Do nothing
    }

    public void processInboundCancelReject(Map clientID,
            CancelReject[] cancelReject) throws Exception {

        // Do nothing
    }

    public void processInboundTicket(Map clientID, Ticket ticket)
            throws Exception {

        // Do nothing
    }

    public void processInboundTicket(Map clientID, Ticket[] tickets)
            throws Exception {

        // Do nothing
    }

    /**
     * The destination map is ignored, so this behaves exactly like the one-argument notify below.
     */
    public void notify(Map destinationClientID, String message) throws Exception {

        clientSideProcessor.notify(message);
    }

    public void notify(String message) throws Exception {

        clientSideProcessor.notify(message);
    }

    /**
     * The message type goes to the processor unchanged. No checked exception is declared here, so
     * the processor's method throws none.
     */
    public void notifyValidatorResult(Map clientID, ValidatorResult vr,
            short messageType) {

    	clientSideProcessor.notifyValidatorResult(vr, messageType);
    }

    /**
     * Any object sent to a client is dropped, whatever its type.
     */
    public void processObject(Map destinationClientID, Object object)
            throws Exception {

        // Do nothing
    }

    /**
     * The collection arrays and connectivity table are discarded; with requestCollections also
     * empty, no collection exchange happens through this driver.
     */
    public void processCollections(Map clientID, Basket[] bskts, Ticket[] t,
            Position[] p, IOI[] i, Hashtable connectivity) throws Exception {

        // Do nothing
    }

    /**
     * FIX connection status changes are not passed on to clients by this driver.
     */
    public void statusChanged(IFixConnectionStatus fixConnectionStatus)
            throws Exception {

        // Do nothing
    }

    public void requestCollections(Map clientID) throws Exception {

        // Do nothing
    }

    /**
     * Deletion of listed IOIs and of all IOIs for a client are both ignored.
     */
    public void ioiDeleted(Map clientID, IOI ioi[]) throws Exception {

        // Do nothing
    }

    public void ioiDeleted(Map clientID) throws Exception {

        // Do nothing
    }

    /**
     * Plugin events stop here without being delivered.
     */
    public void sendPluginEvent(PluginEvent pluginEvent) throws Exception {

        // Do nothing
    }

    /**
     * Unlike the silent no-ops, this throws an unchecked exception, so callers get no user set and
     * must avoid the call or handle the exception.
     */
    public Set<String> getConnectedUsers() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void processBasket(Map destinationClientID, Basket[] baskets)
            throws Exception {

        // Do nothing
    }

    public void processWave(Map destinationClientID, Wave[] waves)
            throws Exception {

        // Do nothing
    }

    /**
     * Allocation-account additions, edits and deletions are accepted and dropped along with the
     * sub ID and basket ID.
     */
    public void basketAllocationAccountAdded(Map destinationClientID,
            String subid, String basketID, AllocationAccount allocationAccount)
            throws Exception {

        // Do nothing
    }

    public void basketAllocationAccountEdited(Map destinationClientID,
            String subid, String basketID, AllocationAccount allocationAccount)
            throws Exception {

        // Do nothing
    }

    public void basketAllocationAccountsDeleted(Map destinationClientID,
            String subid, String basketID, List accounts) throws Exception {

        // Do nothing
    }

    public void basketSymbolAdded(Map destinationClientID, String basketID,
            BasketSymbolStatus[] bss, String basketType) throws Exception {

        // Do nothing
    }

    public void basketSymbolDeleted(Map destinationClientID, String basketID,
            String[] s, String basketType) throws Exception {

        // Do nothing
    }

    /**
     * Wave edits, inbound-order deletions and wave un-commits all leave no trace.
     */
    public void waveEdited(Map destinationClientID, String basketid,
            String waveID, EditWave editWave) throws Exception {

        // Do nothing
    }

    public void inboundOrdersDeleted(Map destinationClientID,
            String[] ticketIDs) throws Exception {

        // Do nothing
    }

    public void basketDeleted(Map destinationClientID, String[] baskets,
            boolean isArchived, Map basketUser) throws Exception {

        // Do nothing
    }

    public void basketSymbolEdited(Map destinationClientID, String basketID,
            EditBSS[] editBSSArray, String basketType) throws Exception {

        // Do nothing
    }

    /**
     * The message count and size are never read, so no test traffic is produced.
     */
    public void testNetwork(Map destinationClientID, int numMsg, int msgSize)
            throws Exception {

        // Do nothing
    }

    public void unCommitWave(Map destinationClientID, String basketId,
            String waveID) throws Exception {

        // Do nothing
    }

    /**
     * Passed to the processor unchanged with no filtering.
     */
    public void tradeMonitorStatusUpdate(TradeMonitorStatusMessage t) {

        clientSideProcessor.tradeMonitorStatusUpdate(t);
    }

    /**
     * The source number and data map are forwarded exactly as received.
     */
    public void systemHealthStatusUpdate(int source, Map data) {

        clientSideProcessor.systemHealthStatusUpdate(source, data);
    }

    /**
     * Inbound and outbound message beans, with or without a client map, are discarded.
     */
    public void processOutboundMessages(Map clientID, MessageBean messageBean)
            throws Exception {

        // Do nothing
    }

    public void processInboundMessages(Map clientID, MessageBean messageBean)
            throws Exception {

        // Do nothing
    }

    public void processOutboundMessages(MessageBean messageBean)
            throws Exception {

        // Do nothing
    }

    public void processInboundMessages(MessageBean messageBean)
            throws Exception {

        // Do nothing
    }

    /**
     * Load messages are dropped, including the form aimed at every client.
     */
    public void processLoadMessage(Map clientID, LoadMessage loadMessage)
            throws Exception {

        // Do nothing
    }

    public void processLoadMessageToAll(Map clientID, LoadMessage loadMessage)
            throws Exception {

        // Do nothing
    }

    /**
     * Archive and unarchive notifications for inbound and outbound tickets are not forwarded.
     */
    public void inboundOrdersArchived(Map clientID, List inboundTickets)
            throws Exception {

        // Do nothing
    }

    public void processUnarchivedIndividualOrders(Map clientID,
            List inboundTickets, List outboundTickets) throws Exception {

        // Do nothing
    }

    /**
     * The ticket array is ignored, as with the single-ticket callbacks above.
     */
    public void processInboundTickets(Map clientID, Ticket[] tickets)
            throws Exception {

        // Do nothing

    }

    /**
     * Sends nothing.
     */
    public void sendTestMessage() throws Exception {

        // Do nothing
    }

    /**
     * The primary-server flag is ignored; no RMI service is started.
     */
    public void startUpRMI(boolean isPrimaryServer) throws Exception {

        // Do nothing

    }

    /**
     * Secondary-server status codes and messages are dropped here.
     */
    public void secondaryServerStatusChanged(int status, String message)
            throws Exception {

        // Do nothing
    }

    /**
     * Message edits are accepted and discarded.
     */
    public void editMessages(Map clientID, EditMessage[] messages)
            throws Exception {

        // Do nothing
    }

    /**
     * Server status events do not reach the local processor.
     */
    public void processServerStatusEvent(ServerStatusEvent serverStatusEvent)
            throws Exception {

        // Do nothing
    }

    /**
     * No end-of-queue marker is sent.
     */
    public void sendEndOfQueueMessage() throws Exception {

        // Do nothing
    }

    /**
     * Deleted unsolicited executions are not reported to any client.
     */
    public void unsolicitedMessageDeleted(Map clientID,
            Execution[] unsolicitedMessages) throws Exception {

        // Do nothing
    }
}
