/*
 * Handles events passed between server components, covering baskets, waves, symbols, allocation
 * accounts, positions, test messages and order, execution and indication messages. Most handlers
 * first run the inherited client-side logic and then record the affected tickets in the shared
 * TicketIDMapper, so that inbound and outbound ticket IDs can be looked up later. Inbound
 * messages, outbound executions and outbound cancel rejects that carry a positive record number
 * also update the shared MessageSequenceNumberTable, keyed by target and sender IDs. Object
 * processing and listener registration are forwarded to the ClientSideProcessor singleton. A
 * single instance is created lazily through getInstance.
 */
package com.brirador.basketserver;

import com.brirador.base.AllocationAccount;
import com.brirador.base.AllocationException;
import com.brirador.base.Basket;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.EditBasket;
import com.brirador.base.EditPosition;
import com.brirador.base.EditWSS;
import com.brirador.base.EditWave;
import com.brirador.base.MessageBean;
import com.brirador.base.Position;
import com.brirador.base.Ticket;
import com.brirador.base.Wave;
import com.brirador.base.WaveSymbolStatus;
import com.brirador.message.CancelReject;
import com.brirador.message.DKTrade;
import com.brirador.message.Execution;
import com.brirador.message.IOI;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderReplace;
import com.brirador.message.OrderStatus;
import com.brirador.message.ZOrder;
import com.brirador.neuron.client.AllocationController;
import com.brirador.sahara.communicator.TicketIDMapper;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.IFixConnectionStatus;
import com.brirador.server.MessageSequenceNumberTable;
import com.brirador.utils.BasketCollection;
import com.brirador.utils.Inbox;
import com.brirador.utils.Log;
import com.brirador.utils.ObjectListener;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.exception.AllocationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * <P> IntraserverProcessor is used by Intraserver Components for processing
 * the IntraserverEvents.
 *
 */
public final class IntraserverProcessor extends AbstractClientSideProcessor {
    /**
     * Volatile is needed for the double-checked locking in getInstance: a thread that reads this
     * field without holding the lock sees either null or a fully constructed instance.
     */
    private static volatile IntraserverProcessor singleton;
    /**
     * Used as the source tag in most log calls. processTestMessage passes the literal name
     * instead.
     */
    private String className = "IntraserverProcessor";
    /**
     * Captured once in the constructor. Every sequence-number update in this class writes to this
     * table.
     */
    private MessageSequenceNumberTable msgSeqNumberTable;
    /**
     * Mapper used by the list-based ticket registration helpers. Some handlers call
     * TicketIDMapper.getInstance() directly instead of using this field.
     */
    TicketIDMapper ticketIDMapper = TicketIDMapper.getInstance();
    /**
     * Private so that instances come only from getInstance. It sets the inherited
     * acceptInboundOrders flag from the property file at construction time.
     */
    private IntraserverProcessor() {
        acceptInboundOrders = PropertyFile.getInstance().acceptInboundOrders();
        msgSeqNumberTable = MessageSequenceNumberTable.getInstance();
    }

    /**
     * The first null check skips locking once the instance exists. The second check, made inside
     * the class lock, stops two threads that both saw null from each building an instance.
     */
    public static IntraserverProcessor getInstance() {
        if(singleton == null) {
            synchronized(IntraserverProcessor.class) {
                if(singleton == null) {
                    singleton = new IntraserverProcessor();
                }
            }
        }

        return singleton;
    }

    /**
     * Registration happens only after super.processBasket returns, so a basket that fails base
     * processing adds no IDs. Inbound tickets come back as an array and are wrapped in a list for
     * the shared helper.
     */
    public void processBasket(Basket b) throws Throwable {
        super.processBasket(b);
        addInboundTicketsToIDMapper(Arrays.asList(b.getInboundTickets()));
        addOutboundTicketsToIDMapper(b.getTickets());
    }

    /**
     * The wave's tickets are mapped only when its parent basket is found in the basket store after
     * base processing. A wave whose basket is absent is not registered.
     */
    public void processWave(Wave w) throws Throwable {
        super.processWave(w);
        Basket b = ((Basket) ZConnection.getBasketStore().get(w.getBasketID()));

        if(b != null) {
            addOutboundTicketsToIDMapper(w.getTickets());
        }
    }

    /**
     * Wraps the single status in a one-element array so that both overloads share one code path.
     */
    public void basketSymbolAdded(String strBasketId, BasketSymbolStatus objInBasketSymbolStatus, String strBasketType) throws Throwable {
        basketSymbolAdded(strBasketId, new BasketSymbolStatus[] {objInBasketSymbolStatus}, strBasketType);
    }

    /**
     * After base processing, every inbound ticket on the added symbols is registered in the
     * mapper.
     */
    public void basketSymbolAdded(String strBasketId, BasketSymbolStatus[] aryInBssAdded, String strBasketType) throws Throwable {
        super.basketSymbolAdded(strBasketId, aryInBssAdded, strBasketType);
        addInboundTicketsToIDMapper(aryInBssAdded);
    }

    public void basketSymbolDeleted(String strBasketId, String strSymbol, String strBasketType) throws Throwable {
        basketSymbolDeleted(strBasketId, new String[] {strSymbol}, strBasketType);
    }

    /**
     * Unlike most handlers here, this does not call the superclass. It removes the symbols
     * directly from the stored basket. Any failure during lookup or removal is logged and
     * swallowed, so the caller does not see it. A missing basket is logged at emergency level and
     * nothing is removed.
     */
    public void basketSymbolDeleted(String strBasketId, String[] aryStrSymbol, String strBasketType) throws Throwable {
        Log.info(className, "basketSymbolDeleted", "Received BSS[]. basketid:" + strBasketId + " symbolCount:" + aryStrSymbol.length);
        Basket b = (Basket) ZConnection.getBasketStore().get(strBasketId);

        if(b != null) {
            try {
	            // The symbol statuses are read before removeSymbols runs, while the symbols are
	            // still in the basket.
	            BasketSymbolStatus[] aryBssDeleted = (BasketSymbolStatus[]) b.getSymbols(aryStrSymbol).toArray(new BasketSymbolStatus[0]);
                b.removeSymbols(aryStrSymbol, true);
            } catch(Throwable e) {
                Log.error(className, "basketSymbolDeleted", e);
            }

        } else {
            Log.emergency(className, "basketSymbolDeleted", "Basket doesn't exist for deleting Symbols received from BasketServer, BasketID:" + strBasketId);
        }
    }

    public void basketDeleted(String strBasketId, boolean blnAllowRestore) throws Throwable {
        basketDeleted(new String[] {strBasketId}, blnAllowRestore);
    }

    /**
     * A null or empty ID array returns at once. IDs with no stored basket leave a null entry at
     * the same index of the array passed to remove.
     */
    public void basketDeleted(String[] aryStrBasketIds, boolean blnAllowRestore) throws Throwable {
        if((aryStrBasketIds == null) || (aryStrBasketIds.length == 0)) {
            return;
        }

        Basket[] aryBaskets = new Basket[aryStrBasketIds.length];
        BasketCollection basketCollection = ZConnection.getBasketStore();

        for(int i = 0; i < aryStrBasketIds.length; i++) {
            aryBaskets[i] = ((Basket) basketCollection.get(aryStrBasketIds[i]));
        }

        ZConnection.getBasketStore().remove(aryBaskets, 2);
    }

    public void basketEdited(String strBasketId, EditBasket objInEditBasket, String strBasketType) throws Throwable {
        super.basketEdited(strBasketId, objInEditBasket, strBasketType);
    }

    public void basketSymbolEdited(String strBasketId, EditBSS objEditBSS, String strBasketType) throws Throwable {
        basketSymbolEdited(strBasketId, new EditBSS[] {objEditBSS}, strBasketType);
    }

    /**
     * When the basket is missing, intLen is 0, so the loop never dereferences the null basket.
     * Otherwise each edit's symbol is looked up under its "a" key.
     */
    public void basketSymbolEdited(String strBasketId, EditBSS[] aryeditBSS, String strBasketType) throws Throwable {
        super.basketSymbolEdited(strBasketId, aryeditBSS, strBasketType);
        Basket b = (Basket) ZConnection.getBasketStore().get(strBasketId);
        BasketSymbolStatus[] aryBss = (new BasketSymbolStatus[aryeditBSS.length]);
        int intLen = (b == null) ? 0 : aryeditBSS.length;

        for(int intCtr = 0; intCtr < intLen; intCtr++) {
            aryBss[intCtr] = b.getSymbol((String) aryeditBSS[intCtr].get("a"));
        }
    }

    /**
     * The event is acted on only when the basket is stored and the state is 2. Otherwise it is
     * dropped without a log entry. After base processing the allocation is saved. A false result
     * gathers the controller's errors into an AllocationException, which is logged rather than
     * thrown.
     */
    public void basketAllocationAccountAdded(String strSubId, String strBasketId, final AllocationAccount objAlloc) throws Throwable {
        Basket b = (Basket) ZConnection.getBasketStore().get(strBasketId);

        if(b != null) {
            // state 2: connected
            if(getState() == 2) {
                super.basketAllocationAccountAdded(strSubId, strBasketId, objAlloc);

                if(!AllocationController.saveAllocation(strSubId, strBasketId)) {
                    AllocationException objImportant = new AllocationException(AllocationError.add_allocation_account_error, new Object[0]);
                    objImportant.addErrors(AllocationController.getErrors());
                    Log.error(className, "basketAllocationAccountAdded", objImportant);
                }
            }
        }
    }

    /**
     * Same guards and save flow as the add case, but a failed save is reported with the update
     * error code.
     */
    public void basketAllocationAccountEdited(String strSubId, String strBasketId, final AllocationAccount objAlloc) throws Throwable {
        Basket b = (Basket) ZConnection.getBasketStore().get(strBasketId);

        if(b != null) {
            if(getState() == 2) {
                super.basketAllocationAccountEdited(strSubId, strBasketId, objAlloc);

                if(!AllocationController.saveAllocation(strSubId, strBasketId)) {
                    AllocationException objImportant = new AllocationException(AllocationError.update_allocation_account_error, new Object[0]);
                    objImportant.addErrors(AllocationController.getErrors());
                    Log.error(className, "basketAllocationAccountEdited", objImportant);
                }
            }
        }

    }

    /**
     * Same guards and save flow as the add case, but a failed save is reported with the delete
     * error code.
     */
    public void basketAllocationAccountsDeleted(String strSubId, String strBasketId, List objAllocList) throws Throwable {
        Basket b = (Basket) ZConnection.getBasketStore().get(strBasketId);

        if(b != null) {
            if(getState() == 2) {
                super.basketAllocationAccountsDeleted(strSubId, strBasketId, objAllocList);

                if(!AllocationController.saveAllocation(strSubId, strBasketId)) {
                    AllocationException objImportant = new AllocationException(AllocationError.delete_allocation_account_error, new Object[0]);
                    objImportant.addErrors(AllocationController.getErrors());
                    Log.error(className, "basketAllocationAccountsDeleted", objImportant);
                }
            }
        }

    }

    /**
     * Passes opening positions straight to the inherited handler.
     */
    public void processOpeningPosition(String strSubId, Position[] arrObjPosition) throws Throwable {
        super.processOpeningPosition(strSubId, arrObjPosition);
    }

    /**
     * Passes position edits straight to the inherited handler.
     */
    public void openingPositionEdited(String strSubId, EditPosition[] arrObjEditPositions) throws Throwable {
        super.openingPositionEdited(strSubId, arrObjEditPositions);
    }

    /**
     * The sequence table is updated only for a record number above zero. A zero or negative number
     * leaves the stored value unchanged. Arguments go in target, sender, number order.
     */
    public void processInboundIndication(IOI objInIOI) throws Throwable {
        Log.info(className, "processInboundIndication()", "Received IOI. IOIID: " + objInIOI.IOIID);
        super.processInboundIndication(objInIOI);

        int intMsgSeqNum = objInIOI.getMsgRecordNumber();
        if (intMsgSeqNum > 0)
        msgSeqNumberTable.setMessageSequenceNumber(objInIOI.TargetCompID,objInIOI.SenderCompID,intMsgSeqNum);
               
    }

    /**
     * The order's ticket ID is mapped only after base processing succeeds. The sequence number is
     * then recorded under the same positive-number rule as for indications.
     */
    public void processInboundOrder(ZOrder objInOrder) throws Throwable {
        Log.info(className, "processInboundOrder()", "Received ZOrder. ClOrdID: " + objInOrder.getClOrdID());
        super.processInboundOrder(objInOrder);
        TicketIDMapper.getInstance().addInboundOrderTicketID(objInOrder);
        
        int intMsgSeqNum = objInOrder.getMsgRecordNumber();
        if (intMsgSeqNum > 0)
        msgSeqNumberTable.setMessageSequenceNumber(objInOrder.TargetCompID,objInOrder.SenderCompID,intMsgSeqNum);
    }

    /**
     * Follows the same order as processInboundOrder: base processing, inbound ID mapping, then the
     * sequence update.
     */
    public void processInboundOrderCancel(OrderCancel objInOrderCancel) throws Throwable {
        Log.info(className, "processInboundOrderCancel()", "Received OrderCancel. ClOrdID: " + objInOrderCancel.getClOrdID());
        super.processInboundOrderCancel(objInOrderCancel);
        TicketIDMapper.getInstance().addInboundOrderTicketID(objInOrderCancel);
        
        int intMsgSeqNum = objInOrderCancel.getMsgRecordNumber();
        if (intMsgSeqNum > 0)
        msgSeqNumberTable.setMessageSequenceNumber(objInOrderCancel.TargetCompID,objInOrderCancel.SenderCompID,intMsgSeqNum);
    }

    /**
     * Replacements follow the same three steps as new inbound orders and cancels.
     */
    public void processInboundOrderReplace(OrderReplace objInOrderReplace) throws Throwable {
        Log.info(className, "processInboundOrderReplace()", "Received OrderReplace. ClOrdID: " + objInOrderReplace.getClOrdID());
        super.processInboundOrderReplace(objInOrderReplace);
        TicketIDMapper.getInstance().addInboundOrderTicketID(objInOrderReplace);
        
        int intMsgSeqNum = objInOrderReplace.getMsgRecordNumber();
        if (intMsgSeqNum > 0)
        msgSeqNumberTable.setMessageSequenceNumber(objInOrderReplace.TargetCompID,objInOrderReplace.SenderCompID,intMsgSeqNum);
    }

    /**
     * Status requests add no ticket mapping. Only the positive sequence number is recorded after
     * base processing.
     */
    public void processInboundOrderStatus(OrderStatus objInStatus) throws Throwable {
        Log.info(className, "processInboundOrderStatus()", "Received OrderStatus. ClOrdID: " + objInStatus.getClOrdID());
        super.processInboundOrderStatus(objInStatus);
        int intMsgSeqNum = objInStatus.getMsgRecordNumber();
        if (intMsgSeqNum > 0)
        msgSeqNumberTable.setMessageSequenceNumber(objInStatus.TargetCompID,objInStatus.SenderCompID,intMsgSeqNum);
    }

    /**
     * A don't-know trade is logged with its order and execution IDs, then processed, then its
     * positive sequence number is recorded.
     */
    public void processInboundDKTrade(DKTrade objInOrderStatus) throws Throwable {
        Log.info(className, "processInboundDKTrade()", "Received DKTrade. OrderID: "
                + objInOrderStatus.getOrderID() + " ExecID: " + objInOrderStatus.getExecID());
        super.processInboundDKTrade(objInOrderStatus);
        int intMsgSeqNum = objInOrderStatus.getMsgRecordNumber();
        if (intMsgSeqNum > 0)
        msgSeqNumberTable.setMessageSequenceNumber(objInOrderStatus.TargetCompID,objInOrderStatus.SenderCompID,intMsgSeqNum);

    }

    /**
     * Inbound executions are logged and delegated. No sequence number is recorded here.
     */
    public void processInboundExecution(Execution objInExecution) throws Throwable {
        Log.info(className, "processInboundExecution()", "Received Execution. ExecID: " + objInExecution.ExecID);
        super.processInboundExecution(objInExecution);
    }

    /**
     * Elements are processed in array order. An exception from one element stops the loop, so
     * later executions are skipped.
     */
    public void processInboundExecution(Execution[] arrObjInExecution) throws Throwable {
        int intLength = arrObjInExecution.length;

        for(int intPtr = 0; intPtr < intLength; intPtr++) {
            processInboundExecution(arrObjInExecution[intPtr]);
        }
    }

    /**
     * Logs the reject and delegates it. No sequence number is recorded for inbound cancel rejects.
     */
    public void processInboundCancelReject(CancelReject objInCancelReject) throws Throwable {
        Log.info(className, "processInboundCancelReject()", "Received CancelReject. ClOrdID: "
                + objInCancelReject.getClOrdID());
        super.processInboundCancelReject(objInCancelReject);
    }

    /**
     * Same sequential behaviour as the execution array overload: the first failure ends the loop.
     */
    public void processInboundCancelReject(CancelReject[] arrObjInCancelReject) throws Throwable {
        int intLength = arrObjInCancelReject.length;

        for(int intPtr = 0; intPtr < intLength; intPtr++) {
            processInboundCancelReject(arrObjInCancelReject[intPtr]);
        }
    }

    /**
     * Incoming notification text is ignored.
     */
    public void notify(String strMessage) {
    }

    /**
     * Synchronized on this instance, so calls made through this processor reach
     * ClientSideProcessor one at a time.
     */
    public synchronized void processObject(Object objInObject) throws Throwable {
        ClientSideProcessor.getInstance().processObject(objInObject);
    }

    /**
     * Listeners are registered on ClientSideProcessor, not on this object.
     */
    public void addObjectListener(ObjectListener objListener) {
        ClientSideProcessor.getInstance().addObjectListener(objListener);
    }

    /**
     * Removal is forwarded to the same ClientSideProcessor instance that holds the registrations.
     */
    public void removeObjectListener(ObjectListener objListener) {
        ClientSideProcessor.getInstance().removeObjectListener(objListener);
    }

    /********************************
     * Primary BasketServer Backup
     *********************************/
    public void notifyStatus(String target, int intStatus) {
    }

    /**
     * The inherited testMessageListener is optional. Without one, the message is only logged.
     */
    public void processTestMessage() throws Throwable {
        Log.notice("IntraserverProcessor", "processTestMessage", "HA: Test message received.");

        if(testMessageListener != null) {
            testMessageListener.testMessageReceived();
        }
    }

    /**
     * Collections received from the primary server are logged and then loaded by the inherited
     * logic.
     */
    public void processCollections(Basket[] aryInBaskets, Ticket[] aryInTickets, Position[] aryInPositions,
                                   IOI[] aryInIOIs) throws Throwable {
        Log.notice(className, "requestCollections", "HA: Received collections from primary Basket Server.");
        super.processCollections(aryInBaskets, aryInTickets, aryInPositions, aryInIOIs);
    }

    /**
     * The new wave's outbound tickets are registered before the wave is returned.
     */
    protected Wave createWave(MessageBean objInMessageBean) throws Throwable {
        Wave w = super.createWave(objInMessageBean);
        addOutboundTicketsToIDMapper(w.getTickets());

        return w;
    }

    /**
     * The same list returned by super.addToWave is registered and then returned unchanged.
     */
    protected List addToWave(MessageBean objInBean) throws Throwable {
        List lstOutOrderModelOrders = super.addToWave(objInBean);
        addOutboundTicketsToIDMapper(lstOutOrderModelOrders);

        return lstOutOrderModelOrders;
    }

    /*****Process Outbounds*****/
    protected void processOutboundOrderCancel(MessageBean objInMessageBean) throws Throwable {
        // Base processing runs first. Each cancel in the bean is then registered as an outbound
        // ticket ID.
        super.processOutboundOrderCancel(objInMessageBean);

        // Every message must be an OrderCancel. Otherwise toArray with the typed array throws
        // ArrayStoreException before any ID is mapped.
        OrderCancel[] arrCancels = (OrderCancel[]) objInMessageBean.getMessages().toArray(new OrderCancel[objInMessageBean.
                getMessages().size()]);

        TicketIDMapper objMapper = TicketIDMapper.getInstance();

        int intLength = arrCancels.length;

        for(int intPtr = 0; intPtr < intLength; intPtr++) {
            objMapper.addOutboundOrderTicketID(arrCancels[intPtr]);
        }
    }

    protected void processOutboundOrderReplace(MessageBean objInMessageBean) throws Throwable {
        // Same pattern as cancels: every message must be an OrderReplace, and each one is mapped
        // after base processing.
        super.processOutboundOrderReplace(objInMessageBean);

        OrderReplace[] arrReplace = (OrderReplace[]) objInMessageBean.getMessages().toArray(new OrderReplace[objInMessageBean.
                getMessages().size()]);

        TicketIDMapper objMapper = TicketIDMapper.getInstance();

        int intLength = arrReplace.length;

        for(int intPtr = 0; intPtr < intLength; intPtr++) {
            objMapper.addOutboundOrderTicketID(arrReplace[intPtr]);
        }
    }

    /**
     * Passes outbound status requests straight to the inherited handler.
     */
    protected void processOutboundOrderStatus(MessageBean objInMessageBean) throws Throwable {
        super.processOutboundOrderStatus(objInMessageBean);
    }

    /**
     * After base processing the messages are walked by index.
     */
    protected void processOutboundDKTrade(MessageBean objInMessageBean) throws Throwable {
        super.processOutboundDKTrade(objInMessageBean);
        List objList = objInMessageBean.getMessages();
        final int intListSize = objList.size();

        for(int intPtr = 0; intPtr < intListSize; intPtr++) {
            //Process required

        }

    }

    /**
     * Passes outbound indications straight to the inherited handler.
     */
    protected void processOutboundIndication(MessageBean objInMessageBean) throws Throwable {
        super.processOutboundIndication(objInMessageBean);
    }

    /**
     * Logs the execution and delegates it. A positive record number is then stored under the
     * execution's target and sender IDs.
     */
    public void processOutboundExecution(Execution objInExecution) throws Throwable {
        Log.info(className, "processOutboundExecution()", "Received Execution. ExecID: " + objInExecution.ExecID);
        
        super.processOutboundExecution(objInExecution);
        
        int intMsgSeqNum = objInExecution.getMsgRecordNumber();
        if (intMsgSeqNum > 0)
        msgSeqNumberTable.setMessageSequenceNumber(objInExecution.TargetCompID,objInExecution.SenderCompID,intMsgSeqNum);
    }

    /**
     * Each list element is cast to Execution, so another type raises ClassCastException at that
     * point. Each element goes through the public overload, so it is logged and its sequence
     * number recorded.
     */
    private void processOutboundExecution(MessageBean objInBean) throws Throwable {
        List executionList = objInBean.getMessages();

        int executionListSize = executionList.size();

        for(int i = 0; i < executionListSize; i++) {
            Execution execution = ((Execution) executionList.get(i));

            processOutboundExecution(execution);
        }
    }

    /**
     * Mirrors processOutboundExecution: log, base processing, then the positive sequence number
     * update.
     */
    public void processOutboundCancelReject(CancelReject objInCancelReject) throws Throwable {
        Log.info(className, "processOutboundCancelReject()", "Received CancelReject. ClOrdID: "
                + objInCancelReject.getClOrdID());
        super.processOutboundCancelReject(objInCancelReject);
        
        int intMsgSeqNum = objInCancelReject.getMsgRecordNumber();
        if (intMsgSeqNum > 0)
        msgSeqNumberTable.setMessageSequenceNumber(objInCancelReject.TargetCompID,objInCancelReject.SenderCompID,intMsgSeqNum);

    }

    /**
     * Each element is cast to CancelReject and sent through the single-reject overload in list
     * order.
     */
    private void processOutboundCancelReject(MessageBean objInBean) throws Throwable {
        List cancelRejectList = objInBean.getMessages();

        int cancelRejectListSize = cancelRejectList.size();

        for(int i = 0; i < cancelRejectListSize; i++) {
            CancelReject objCancelReject = ((CancelReject) cancelRejectList.get(i));

            processOutboundCancelReject(objCancelReject);
        }

    }

    /**
     * Looks up the inbound ticket in the Inbox by the bean's ID. If none is found, nothing
     * happens. Each outbound ZOrder becomes a Ticket, and the inbound and outbound tickets record
     * each other's IDs as counterparties. Each new ticket is added to the ticket store, and
     * finally all of them are registered in the mapper.
     */
    protected void outboundOrderExecutedOnInboundOrder(MessageBean objInBean) throws Throwable {
        Inbox objInbox = Inbox.getInstance();
        Ticket objInTkt = objInbox.getInboundTicket(objInBean.getInbounTicketId());

        if(objInTkt != null) {
            List lstOutOrders = objInBean.getMessages();
            // The array is sized from the message list, and each slot is filled in the loop below.
            final Ticket[] arrOutTicket = new Ticket[lstOutOrders.size()];
            final int intSize = lstOutOrders.size();

            for(int intPtr = 0; intPtr < intSize; intPtr++) {
                arrOutTicket[intPtr] = new Ticket((ZOrder) lstOutOrders.get(intPtr), true);
                arrOutTicket[intPtr].addCounterpartyTicketID(objInTkt.getID());
                objInTkt.addCounterpartyTicketID(arrOutTicket[intPtr].getID());
                ZConnection.getTicketStore().add(arrOutTicket[intPtr]);
            }

            // The inbound ticket is added to the inbound store only when its ID is not already
            // present, so no duplicate entry is created.
            if(!ZConnection.getInboundTicketStore().containsKey(objInTkt.getID())) {
                ZConnection.getInboundTicketStore().add(objInTkt);
            }

            //Refresh the inbox to show the executed orders mapped on the inbound order ticket.
            Inbox objLocalInbox = Inbox.getInstance();

            // The refresh is triggered by calling basketCreated with the inbound ticket's ID, and
            // only when the Inbox already holds that ticket.
            if(objLocalInbox.containsTicket(objInTkt.getID())) {
                Inbox.getInstance().basketCreated(new String[] {objInTkt.getID()});
            }

            addOutboundTicketsToIDMapper(Arrays.asList(arrOutTicket));
        }
    }

    /**
     * After base processing, a missing wave is turned into an exception, which the catch below
     * logs at emergency level instead of propagating. If the basket is absent, nothing further
     * happens. Edited symbols are looked up on the wave one by one.
     */
    public void waveSymbolEdited(String strBasketId, String strWaveId, EditWSS[] aryeditWSS) throws Throwable {
        super.waveSymbolEdited(strBasketId, strWaveId, aryeditWSS);

        Basket b = (Basket) ZConnection.getBasketStore().get(strBasketId);

        if(b != null) {
            try {
                Wave wave = b.getWave(strWaveId);

                if(wave == null) {
                    throw (new Exception("Wave doesn't exist for editing symbols"));
                }

                WaveSymbolStatus[] arrWaveSymbol = new WaveSymbolStatus[aryeditWSS.length];
                int intLen = aryeditWSS.length;

                for(int intCtr = 0; intCtr < intLen; intCtr++) {
                    arrWaveSymbol[intCtr] = wave.getSymbol(aryeditWSS[intCtr].getSymbol());
                }

            } catch(Exception e) {
                Log.emergency(className, "waveSymbolEdited", e);
            }
        }
    }

    /**
     * Same wave lookup as waveSymbolEdited: a missing wave is logged at emergency level and not
     * rethrown.
     */
    public void waveEdited(String strBasketId, String strWaveId, EditWave objEditWave) throws Throwable {
        super.waveEdited(strBasketId, strWaveId, objEditWave);

        Basket b = (Basket) ZConnection.getBasketStore().get(strBasketId);

        if(b != null) {
            try {
                Wave wave = b.getWave(strWaveId);

                if(wave == null) {
                    throw (new Exception("Wave doesn't exist for editing"));
                }
            }
            catch(Exception e) {
                Log.emergency(className, "waveEdited", e);
            }
        }
    }

    /**
     * Gathers inbound tickets from all given symbols into one list. The list helper is called only
     * when at least one ticket was found.
     */
    private void addInboundTicketsToIDMapper(BasketSymbolStatus[] aryObjBss) {
        List vdata = new ArrayList();
        int intLength = aryObjBss.length;

        for(int intPtr = 0; intPtr < intLength; intPtr++) {
            List lstInTickets = aryObjBss[intPtr].getInboundTickets();

            for(Iterator itrTckt = lstInTickets.iterator(); itrTckt.hasNext(); ) {
                Ticket objTicket = (Ticket) itrTckt.next();

                vdata.add(objTicket);
            }
        }

        if(vdata.size() > 0) {
            addInboundTicketsToIDMapper(vdata);
        }
    }

    /**
     * Each element is cast to Ticket and mapped as an inbound order ID. An empty list maps
     * nothing.
     */
    protected void addInboundTicketsToIDMapper(List lstTickets) {
        final int intSize = lstTickets.size();

        for(int intPtr = 0; intPtr < intSize; intPtr++) {
            ticketIDMapper.addInboundOrderTicketID((Ticket) lstTickets.get(intPtr));
        }
    }

    /**
     * Each element is cast to Ticket and mapped as an outbound order ID, in list order.
     */
    protected void addOutboundTicketsToIDMapper(List lstTickets) {
        final int intSize = lstTickets.size();

        for(int intPtr = 0; intPtr < intSize; intPtr++) {
            ticketIDMapper.addOutboundOrderTicketID((Ticket) lstTickets.get(intPtr));
        }
    }

    /**
     * Connection status changes are forwarded only when the properties mark this process as both a
     * server and high-availability. Otherwise they are ignored.
     */
    public void statusChanged(IFixConnectionStatus fixConnectionStatus) {
        if(PropertyFile.getInstance().isServer() && PropertyFile.getInstance().isHA()) {
            ServerStartupProcess.getInstance().processRMIDeliveredFixStatusChanged(fixConnectionStatus);
        }
    }
}
