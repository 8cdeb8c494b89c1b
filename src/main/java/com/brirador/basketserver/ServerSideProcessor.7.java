package com.brirador.basketserver;

import com.brirador.base.Allocation;
import com.brirador.base.AllocationAccount;
import com.brirador.base.AllocationException;
import com.brirador.base.Basket;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.FillInfo;
import com.brirador.base.MessageBean;
import com.brirador.base.Quant;
import com.brirador.base.Ticket;
import com.brirador.base.Wave;
import com.brirador.main.ResourceValidator;
import com.brirador.message.Execution;
import com.brirador.neuron.client.AllocationController;
import com.brirador.sahara.communicator.MessageNotifier;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.AllocationCollection;
import com.brirador.utils.BasketCollection;
import com.brirador.utils.IDBServerAdapter;
import com.brirador.utils.Inbox;
import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.utils.properties.configuration.ServerPropertyConfigurations;
import com.brirador.utils.unsolicitedfills.IUnsolicitedMessageCollection;
import com.aldavio.destination.DestinationCriticalAlertUtility;
import com.aldavio.exception.AllocationError;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This is the server side class that return all processed information to the
 * client.
 */
public final class ServerSideProcessor  {

    /**
     * Used to put each resource error on its own line in the status log.
     */
    public static final String EOL = System.getProperty("line.separator");

    private IServerSideProtocolDriver serverDriver;

    private LockManager lockManager ;
    /**
     * Timeout passed to every single-basket lock request in this class.
     */
    private long LOCK_TIME_OUT_SINGLE; 

    private String className = "ServerSideProcessor";

    /**
     * Static and null until set. The archive and inbound-order methods dereference it.
     */
    static IDBServerAdapter dconn = null;
    /**
     * Read once when the object is built. The property default applies when the key is absent.
     */
    private final int loadMessageBatchSize = PropertyFile.getInstance().getInteger(
			ServerPropertyConfigurations.SERVER_PROPERTY.LOAD_MESSAGE_BATCH_SIZE.getKey(),
			(Integer) ServerPropertyConfigurations.SERVER_PROPERTY.LOAD_MESSAGE_BATCH_SIZE.getDefaultValue());

    private void getAllocationCollection(Map clientID) throws Exception {
        MessageNotifier messageNotifier = ZConnection.getInstance().getNotifier();
        try {
            Log.notice(className, "getCollections", "getting Allocations");
            AllocationCollection inboundAllocations = ZConnection.getInboundAllocationCollection();
            AllocationCollection outboundAllocations = ZConnection.getOutboundAllocationCollection();
            // Waits in one-second steps, with no upper limit, until live allocation messages are
            // blocked, so the collections do not change while they are copied and sent.
            while (!messageNotifier.blockAllocationMessages()) {
                Thread.sleep(1000);
            }
            List<Allocation> allocations = new ArrayList<Allocation>();
            // Inbound allocations are sent only when publishing of "J" messages is not disabled;
            // outbound allocations are always sent.
            if(!PropertyFile.getInstance().isMessagePublishDisabled("J")) {
                allocations.addAll(inboundAllocations.values());
            }
            allocations.addAll(outboundAllocations.values());

            int allocationIndex = 0;
            int allocationListSize = allocations.size();
            Log.notice(className, "getCollections", "started sending allocations count = " + allocationListSize);
            // Sends the list in chunks of loadMessageBatchSize, with a smaller last chunk: 250
            // allocations with a batch size of 100 go out as 100, 100 and 50. An empty list sends
            // nothing. The batch size must be positive, since with 0 the index never advances.
            while (allocationIndex < allocationListSize) {
                int size = loadMessageBatchSize;
                if (allocationListSize - allocationIndex < loadMessageBatchSize) {
                    size = allocationListSize - allocationIndex;
                }
                // The range is copied into an array before sending, so each LoadMessage holds its
                // own chunk rather than a view of the list.
                Allocation[] allocationsArray = allocations.subList(allocationIndex, allocationIndex + size)
                        .toArray(new Allocation[size]);
                allocationIndex += size;
                serverDriver.processLoadMessage(clientID, new LoadMessage(allocationsArray));
            }
            Log.notice(className, "getCollections", "finished sending allocations");
        } finally {
            // Unblocking in finally lets live allocation messages resume even when the copy or a
            // send throws.
            messageNotifier.unblockAllocationMessages();
        }
    }

    private void getUnsolicitedExecutionCollection(Map clientID) throws Exception {
        MessageNotifier messageNotifier = ZConnection.getInstance().getNotifier();
        try {
            Log.notice(className, "getCollections", "getting unsolicited executionStore");
            IUnsolicitedMessageCollection messageCollection = ZConnection.getUnsolicitedMessageStore();
            // Waits in the same unbounded way as for allocations, until unsolicited messages are
            // blocked.
            while (!messageNotifier.blockUnsolicitedMessages()) {
                Thread.sleep(1000);
            }
            Execution[] executions = (Execution[]) messageCollection.values().toArray(new Execution[messageCollection.size()]);
            Log.notice(className, "getCollections", "started sending unsolicited executions count = " + executions.length);
            // Unlike allocations, all unsolicited executions go in one LoadMessage, together with
            // the outbound DK trades, whatever their count.
            serverDriver.processLoadMessage(clientID, new LoadMessage(executions, messageCollection.getOutboundDKTrades()));
            Log.notice(className, "getCollections", "finished sending unsolicited executions");
        } finally {
            // Always unblocks, even when sending fails.
            messageNotifier.unblockUnsolicitedMessages();
        }
    }
    
    
    /**
     * Unarchives Baskets and individual orders from an archive file
     * 
     * @param clientid the client unarchiving orders
     * @param subid the subid unarchiving orders
     * @param basketidArray array of basket id's to unarchive
     * @param index flag passed to the database adapter
     * @param fileName name of file to unarchive from
     * @throws Exception
     */
    public void unArchiveBaskets(Map clientid, String subid, String[] basketidArray, boolean index, String fileName)
            throws Exception {
        String callerID = (String) clientid.get("CALLER_ID");
        Log.notice(className, "archive", "callerid : " + callerID + " .UnArchiving baskets "
                + Arrays.toString(basketidArray));
        ZConnection zconn = ZConnection.getInstance();

        BasketCollection bCollection = ZConnection.getBasketStore();

        // The archive is read under the server connection's own user profile sub ID.
        Map collections = dconn.unArchiveBaskets(zconn.getUserProfile().getSubId(), basketidArray, index, fileName);

        if (collections != null) {
            // A null result or no "baskets" entry skips the basket step, but the individual orders
            // below are still handled.
            List baskets = (List) collections.get("baskets");

            if (baskets != null && baskets.size() > 0) {
                Basket[] b = (Basket[]) baskets.toArray(new Basket[] {});

                int length = b.length;
                // Every basket ID is checked before any basket is added. One clash aborts the
                // whole unarchive with the basket store unchanged and nothing published.
                for (int i = 0; i < length; i++) {
                    if (bCollection.containsKey(b[i].getID()))
                        throw new Exception("Try to unarchive a Basket (ID=" + b[i].getID() + ") that exists");
                }

                length = b.length;
                for (int i = 0; i < length; i++) {
                    bCollection.add(b[i], 2);

                }

                serverDriver.processBasket(clientid, b);
            }

            List inboundTickets = (List) collections.get("inboundtickets");
            List outboundTickets = (List) collections.get("outboundtickets");

            // inbound and outbound tickets must both exist or not exist, not
            // just one or the other
            if (inboundTickets != null && outboundTickets != null) {
                // Each ticket list goes into both its ticket store and its order-list collection
                // before clients are told, so clients never learn of orders the server cannot
                // find.
                ZConnection.getInboundTicketStore().add(inboundTickets);
                ZConnection.getInboundOrderListCollection().add(inboundTickets);

                ZConnection.getTicketStore().add(outboundTickets);
                ZConnection.getOutboundOrderListCollection().add(outboundTickets);

                // published individual orders to clients
                serverDriver.processUnarchivedIndividualOrders(clientid, inboundTickets, outboundTickets);
                Log.notice(className, "unArchiveBaskets", "published individual orders");

            } else
                Log.notice(className, "unArchiveBaskets", "No individual orders exist to unarchive");

        }

    }

    /**
     * Populates the archive database from the contents of a file
     * 
     * @param clientid the client that started the import
     * @param fileName the file to import archived data from
     * @throws Exception
     */
    public void importArchivedData(Map clientid, String fileName) throws Exception {
        dconn.importArchivedData(fileName);
    }

    /**
     * returns the list of archive files
     * 
     * @param clientid the client importing the flies
     * @return array of archived file names
     * @throws Exception
     */
    public String[] getArchivedFiles(Map clientid) throws Exception {
        return dconn.getArchivedFiles();
    }

    /**
     * initialize the up link of the wave's tickets
     * @param w the wave to iterate
     */
    private void initializeWave(Wave w) {
        Vector tickets = w.getChildren();
        int count = tickets.size();

        for (int j = 0; j < count; j++) 
            ((Ticket) tickets.get(j)).setParent(w);
   
    }



    /**
     * Only IDs still present in the Inbox are passed on. If none are present, basketCreated is not
     * called.
     */
    private void deleteTicketFromInbox(Ticket[] t) {

        ArrayList ticketIDList = new ArrayList();
        Inbox inbox = Inbox.getInstance();

        int length = t.length;
        for (int i = 0; i < length; i++) {
            if (inbox.containsTicket(t[i].getID()))
                ticketIDList.add(t[i].getID());
        }

        if(ticketIDList.size() > 0)
        	Inbox.getInstance().basketCreated((String[]) ticketIDList.toArray(new String[] {}));

    }

    /**
     * iterate over the array of BasketSymbolStatus to link its inbound tickets to the basket,
     * using the Inbox copies of the tickets where they exist
     * @param basket the basket to iterate over
     * @param bss the BasketSymbolStatus array
     */

    private void processInboundTickets(Basket basket, BasketSymbolStatus[] bss) {
        List ticketsList = new ArrayList();
        Ticket t;

        Inbox inbox = Inbox.getInstance();
        List tickets;
        Iterator it;

        int length = bss.length;
        for (int i = 0; i < length; i++) {
            tickets = bss[i].getInboundTickets();
            it = tickets.iterator();

            // Null entries are dropped from the rebuilt list.
            while (it.hasNext()) {
                t = (Ticket) it.next();

                if (t == null)
                    continue;

                // now synchronize the pointers with Inbox
                if (inbox.containsTicket(t.getID())) {
                    t = inbox.get(t.getID());
                    t.setParent(basket);
                    t.getOrder().setBasketID(basket.getID());
                    ticketsList.add(t);
                } else {
                    t.setParent(basket);
                    t.getOrder().setBasketID(basket.getID());
                    ticketsList.add(t);
                }
            }

            bss[i].setInboundTickets(ticketsList);
            ticketsList.clear();

        }
       
    }


    /*
     * Allocation Account
     */
    public void basketAllocationAccountAdded(Map clientid, String basketID,
                                             AllocationAccount allocationAccount) throws Exception {
        String client = (String) clientid.get("subid");
        // The basket lock keeps other users off this basket. Failing to get it within the timeout
        // throws before anything is changed.
        if (lockManager.lock(client, basketID, LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)) {
            try {
                AllocationAccount newAllocationAccount = null;
                // Holding the class lock keeps create, save and getErrors together, so the errors
                // read belong to this call and not to a concurrent one.
                synchronized (AllocationController.class) {
                    newAllocationAccount = AllocationController.createAllocationAccount(basketID, allocationAccount);

                    if (newAllocationAccount == null) {
                        AllocationException allocationException =
                            new AllocationException(AllocationError.add_allocation_account_error);
                        allocationException.addErrors(AllocationController.getErrors());
                        throw allocationException;
                    }

                    if (!AllocationController.saveAllocation(client, basketID)) {
                        AllocationException allocationException =
                            new AllocationException(AllocationError.add_allocation_account_error);
                        allocationException.addErrors(AllocationController.getErrors());
                        throw allocationException;
                    }
                }

                // Clients are notified only after the account was created and saved, outside the
                // class lock but still under the basket lock.
                serverDriver.basketAllocationAccountAdded(clientid, client, basketID, newAllocationAccount);
            } finally {
                // Releasing in finally frees the basket even when the controller throws.
                lockManager.unlock(client, basketID, LockManager.LockType.BASKET);
            }
        } else {
            throw new Exception("Another user is working on basket: " + basketID);
        }

    }


    public void basketAllocationAccountEdited(Map clientid, String basketID,
                                              AllocationAccount allocationAccount) throws Exception {
        String client = (String) clientid.get("subid");
        if (lockManager.lock(client, basketID, LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)) {
            try {
                synchronized (AllocationController.class) {
                    // A failed update and a failed save raise the same error code, with the
                    // controller's errors attached.
                    if (!AllocationController.updateAllocationAccount(basketID, allocationAccount)) {
                        AllocationException allocationException =
                            new AllocationException(AllocationError.update_allocation_account_error);
                        allocationException.addErrors(AllocationController.getErrors());
                        throw allocationException;
                    }

                    if (!AllocationController.saveAllocation(client, basketID)) {
                        AllocationException allocationException =
                            new AllocationException(AllocationError.update_allocation_account_error);
                        allocationException.addErrors(AllocationController.getErrors());
                        throw allocationException;
                    }
                }

                serverDriver.basketAllocationAccountEdited(clientid, client, basketID, allocationAccount);
            } finally {
                lockManager.unlock(client, basketID, LockManager.LockType.BASKET);
            }
        } else {
            throw new Exception("Another user is working on basket: " + basketID);
        }
    }


    public void basketAllocationAccountsDeleted(Map clientid, String basketID,
                                                List allocationAccountList) throws Exception {
        String client = (String) clientid.get("subid");
        if (lockManager.lock(client, basketID, LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)) {
            try {
                synchronized (AllocationController.class) {
                    // The delete returns no result here; only a failed save raises an error.
                    AllocationController.basketAllocationAccountsDeleted(basketID, allocationAccountList);
                    if (!AllocationController.saveAllocation(client, basketID)) {
                        AllocationException allocationException =
                            new AllocationException(AllocationError.delete_allocation_account_error);
                        allocationException.addErrors(AllocationController.getErrors());
                        throw allocationException;
                    }
                }

                serverDriver.basketAllocationAccountsDeleted(clientid, client, basketID, allocationAccountList);
            } finally {
                lockManager.unlock(client, basketID, LockManager.LockType.BASKET);
            }
        } else {
            throw new Exception("Another user is working on basket: " + basketID);
        }
    }

    public void connectTarget(Map clientid, String localCompID, String remoteCompID) throws Exception {
        ZConnection.getInstance().connectID(localCompID, remoteCompID);
    }

    public void endOfDay(Map clientid, String localCompID, String remoteCompID) throws Exception {
        ZConnection.getInstance().endOfDay(localCompID, remoteCompID);
    }

    public void setInboundMessageSeqNo(Map clientid, String localCompID, String remoteCompID, int inbound) throws Exception {
        ZConnection.getInstance().setInboundMessageSeqNo(localCompID, remoteCompID, inbound);
    }

    public void setOutboundMessageSeqNo(Map clientid, String localCompID, String remoteCompID, int outbound) throws Exception {
        ZConnection.getInstance().setOutboundMessageSeqNo(localCompID, remoteCompID, outbound);
    }

    public int[] getMessageSeqNo(Map clientid, String localCompID, String remoteCompID) throws Exception {
        return ZConnection.getInstance().getMessageSeqNo(localCompID, remoteCompID);
    }

    /**
     * Starts archiving through the database adapter
     * 
     * @param clientid the clientid doing the archiving
     */
    public void doArchiving(Map clientid) throws Exception {
        dconn.doArchiving();
    }

    public void deleteInboundOrders(Map clientid, String[] ticketid) throws Exception {
        HashSet ticketIDSet = new HashSet();
        Inbox inbox = Inbox.getInstance();

        // All IDs are checked first. If any is missing from the Inbox, nothing is deleted, and the
        // exception lists every missing ID.
        int length = ticketid.length;
        for (int i = 0; i < length; i++) {
            if (!inbox.containsTicket(ticketid[i]))
                ticketIDSet.add(ticketid[i]);
        }

        if (ticketIDSet.size() > 0)
            throw new Exception("Orders: " + ticketIDSet.toString() + " doesn't exist in Inbox");

        // Removal goes from the Inbox, then the database, then notifies clients. A database
        // failure leaves the orders already gone from the Inbox and clients not told.
        Inbox.getInstance().deleteOrders(ticketid,true);
        dconn.deleteInboundOrders(ticketid);
        serverDriver.inboundOrdersDeleted(clientid, ticketid);
    }

    public String[] getServerStatus(Map clientid, String resourceValidatorXML) throws Exception {
        ResourceValidator bsResourceValidator = ZConnection.getInstance().getResourceValidator();
        ResourceValidator clientResourceValidator = ResourceValidator.createResourceValidator(resourceValidatorXML);
        String[] errors = bsResourceValidator.compare(clientResourceValidator);
        // A null result means the client's resources match the server's.
        if (errors != null) {
            String subid = (String) clientid.get("subid");
            StringBuffer sb = new StringBuffer();
            sb.append("Resource conflict for user '" + subid + "':");
            for (int i = 0; i < errors.length; i++) {
                sb.append(EOL);
                sb.append(errors[i]);
            }
            Log.error("ServerSideProcessor", "getServerStatus", sb.toString());
        }
        List errorList = ServerStatus.getInstance().getDescription();
        // The detailed differences go only to the log; the client gets one short line added to the
        // status list.
        if (errors != null) {
            errorList.add("Client version conflict detected.\nSee basket server log for details.");
        }
        return (String[]) errorList.toArray(new String[errorList.size()]);
    }

    /**
     * Tests the performance of the connection by sending a number of messages of
     * specified size to the client specified by clientId.
     * @param clientId the clientId of the client to send the messages to
     * @param messages the number of messages to send
     * @param size the size of the messages to send
     * @throws Exception if there is a problem relating to the number of messages, their size, or the 
     * target clientId.
     */
    public void testNetwork(Map clientId, int messages, int size) throws Exception {
        serverDriver.testNetwork(clientId, messages, size);
    }

    /**
     * 
     * @param clientId
     * @param index flag passed to the database adapter
     * @param fileName name of the archive file
     * @return array of basket information returned by the database adapter
     * @throws Exception
     */
    public String[][] getUnarchivedBaskets(Map clientId, boolean index, String fileName) throws Exception {
    	
        ZConnection zconn = ZConnection.getInstance();
        return dconn.getUnarchivedBaskets(zconn.getUserProfile().getSubId(), index,fileName);
    }

    /**
     * Uncommit a commited wave
     * 
     * @param clientId not null, the client performing the operation
     * @param basketId not null, the id of the basket which is the parent of the wave
     * @param waveId not null, the id of the wave to uncommit
     * @throws Exception if the basket could not be locked
     */

    public void unCommitWave(Map clientId, String basketId, String waveId) throws Exception {

        String client = (String) clientId.get("subid");
        Log.notice(className, "unCommitWave", "CLIENTID : " + client + " .unCommit Wave : " + waveId + " basketId: "
                + basketId);

        // A missing basket or wave is ignored without an error, and no client is notified.
        if (lockManager.lock(client, basketId,LockManager.LockType.BASKET,LOCK_TIME_OUT_SINGLE)) {
            try {
                Basket basket = ZConnection.getBasketStore().get(basketId);
                if (basket != null) {
                    Wave wave = basket.getWave(waveId);
                    if (wave != null) {
                        wave.uncommitWave();

                        serverDriver.unCommitWave(clientId, basketId, waveId);
                    }
                }
            } finally {
                lockManager.unlock(client, basketId,LockManager.LockType.BASKET);
            }
        } else {
            throw new Exception("Could not uncommit as another user is holding lock on the basket");
        }

    }

    // This function make sure the execution can update the ticket properly
    // Server will correct the message sent from exchange by assuming that the data
    // on server side is correct
    private void validateAndCorrectInboundExecution(Execution execution) throws Exception {
        Ticket t = Inbox.getInstance().getInboundTicket(execution.getTicketID());
        if (t != null) {
            if (execution.isNew()) {
                // For a new fill, the server recomputes cumulative, average and leaves from its
                // own ticket instead of trusting the exchange. Example: order 1000, cum 400, fill
                // 300 gives cum 700 and leaves 300. A fill that would leave 0 sets OrdStatus "2".
                if (execution.ExecType.equals("1") || execution.ExecType.equals("2")) {// Normal fill or partial fill
                    // The over-fill check runs before any field is changed, so a rejected fill
                    // leaves the execution untouched.
                    if (t.isOverFill(execution.getLastQuantity()))// throw exception when ticket got overfill
                        throw new Exception("This fill(ExecID:" + execution.ExecID + ") overexecutes ticket:"
                                + execution.TicketID);

                    execution.setCumQty(t.getCumQuantity() + execution.getLastQuantity());
                    execution.AvgPx = t.getFillAvgPx(execution.getLastQuantity(), execution.LastPx);
                    execution.setLeavesQty(t.getOrderQuantity() - execution.getCumQty());

                    if (execution.getLeavesQty() == 0)
                        execution.OrdStatus = "2";
                } else if (execution.ExecType.equals("4")) { // cancel
                    // A cancel keeps the filled quantity and price and sets leaves to 0.
                    execution.setCumQty(t.getCumQuantity());
                    execution.AvgPx = t.getAvgPx();
                    execution.setLeavesQty(0.0);
                } else if (execution.ExecType.equals("5")) { // Replace
                    execution.setCumQty(t.getCumQuantity());
                    execution.AvgPx = t.getAvgPx();
                    // A replace takes the order quantity from the execution, not the ticket.
                    // Example: new quantity 800 with cum 400 gives leaves 400.
                    execution.setLeavesQty(execution.getOrderQuantity() - t.getCumQuantity());
                } else {// other types take the ticket's values
                    execution.setCumQty(t.getCumQuantity());
                    execution.AvgPx = t.getAvgPx();
                    execution.setLeavesQty(t.getLeavesQuantity());
                }
            } else if (execution.isCancel()) {

                // A fill cancel removes the referenced fill from the ticket's cumulative. Example:
                // cum 700, cancelled fill 300, order 1000 gives cum 400, status "1" and leaves
                // 600. If the referenced fill is unknown, the execution passes on unchanged.
                FillInfo fillInfo = t.getFillInfo(execution.ExecRefID);

                if (fillInfo != null) {
                    execution.setCumQty(t.getCumQuantity() - fillInfo.getQuantity());

                    // Quantities are compared through Quant rather than with ==. A zero cumulative
                    // resets the price to 0 and sets status "0".
                    if (Quant.equals(execution.getCumQty(), 0)) {
                        execution.AvgPx = 0;
                        execution.OrdStatus = "0";
                    } else {
                        execution.AvgPx = t.getFillCancelAvgPx(execution.ExecRefID);

                        if (Quant.less(execution.getCumQty(), t.getOrderQuantity()))
                            execution.OrdStatus = "1";
                        else
                            execution.OrdStatus = "2";
                    }

                    execution.setLeavesQty(t.getOrderQuantity() - execution.getCumQty());
                    // ExecType is set equal to the recomputed OrdStatus, so the message reports
                    // the resulting state.
                    execution.ExecType = execution.OrdStatus;
                }
            } else if (execution.isCorrect()) {
                FillInfo fillInfo = t.getFillInfo(execution.ExecRefID);
                if (fillInfo != null) {
                    // A correction swaps the referenced fill's quantity for the new one. Example:
                    // cum 700, old fill 300, corrected to 250 gives cum 650 and leaves 350 on an
                    // order of 1000.
                    execution.setCumQty(t.getCumQuantity() - fillInfo.getQuantity() + execution.getLastQuantity());

                    if (Quant.equals(execution.getCumQty(), 0)) {
                        execution.AvgPx = 0;
                        execution.OrdStatus = "0";
                    } else {
                        execution.AvgPx = t.getFillCorrectAvgPx(execution.ExecRefID, execution.getLastQuantity(),
                                execution.LastPx);

                        if (Quant.less(execution.getCumQty(), t.getOrderQuantity()))
                            execution.OrdStatus = "1";
                        else
                            execution.OrdStatus = "2";
                    }

                    execution.setLeavesQty(t.getOrderQuantity() - execution.getCumQty());
                    execution.ExecType = execution.OrdStatus;

                    // Checked only after the fields are rewritten, so on this exception the
                    // execution already holds the corrected values.
                    if (Quant.less(execution.getLeavesQty(), 0))
                        throw new Exception("This fill correction(ExecID:" + execution.ExecID
                                + ") overexecutes ticket:" + execution.TicketID);
                }
            }
        } else
            throw new Exception("Ticket doesn't exist in server for this execution(ExecID:" + execution.ExecID + ")");
    }

    /**
     * Process an incoming message that came from the protocol driver.
     * 
     * @param clientid the client initiating the process
     * @param messageBean the message bean
     * @throws Exception
     */
    public void sendOutboundMessages(Map clientid, MessageBean messageBean) throws Exception {
       // The order-list flag is taken from the bean itself.
       sendOutboundMessages(clientid,messageBean,messageBean.isSendAsOrderList());
    }


    /**
     * create destination critical alert if destination would change
     * @param messageBean the message bean
     * @param userID the user id
     * @throws Exception
     */
    	
    private void checkDestination(MessageBean messageBean, String userID, boolean ignoreDestinationCheck) throws Exception
    {    	
    	if(!ignoreDestinationCheck)
    	{
	    	// The alert check is given a list holding only the sending user.
	    	List<String> userIDList = new ArrayList<String>();
	    	userIDList.add(userID);
			messageBean = DestinationCriticalAlertUtility.checkDestinationAndSendCriticalAlert(messageBean,userIDList);
    	}
    }
    
    
    /** 
     * the destination check is skipped for message types 2 and 6
     * @param messageType
     * @return ignoreDestinationCheck
     */
    private boolean getIgnoreDestinationCheck(short messageType)
    {
    	// Types 6 and 2 skip the destination check, which matches the cancel-reject and execution
    	// branches in the dispatch below.
    	boolean ignoreDestinationCheck = false;
    	
    	switch (messageType){
			
			case 2:
			case 6:
				ignoreDestinationCheck =true;
				break;
			default:
				ignoreDestinationCheck = false;
    	}
    	
    	return ignoreDestinationCheck;
    }



    /**
     * 
     * Process an incoming message that came from the protocol driver.
     * 
     * @param clientid the client initiating the process
     * @param messageBean the message bean
     * @param isOrderList boolean to check if message is OrderList or not.
     * @throws Exception
     */
    public void sendOutboundMessages(Map clientid, MessageBean messageBean,boolean isOrderList) throws Exception {
        Log.notice(this.className, "sendOutboundMessages", "Sending OutboundMessages:" + messageBean.toString());
        String client = (String) clientid.get("subid");
        // The destination check runs before dispatch, so an exception from it stops the message
        // from being sent.
        checkDestination(messageBean,client, getIgnoreDestinationCheck(messageBean.getMessageType()));
            // A message type with no case here is ignored without an error.
            switch (messageBean.getMessageType()) {
            case 6:
                sendOutboundCancelReject(clientid, messageBean);
                break;
            case 2:
                sendOutboundExecution(clientid, messageBean);
                break;
            case 1:
                // For type 1, an action outside 1 to 3 is ignored.
                if (messageBean.getAction() == 1)
                    createAndSendWave(clientid, messageBean,isOrderList);
                else if (messageBean.getAction() == 2) 
                    addToWaveAndSend(clientid, messageBean);
                else if (messageBean.getAction() == 3) 
                    sendOutboundOrderOnInboundOrder(clientid, messageBean);	
                break;
            case 4:
                sendOutboundOrderStatus(clientid, messageBean);
                break;
            case 5:
                sendOutboundIndication(clientid, messageBean);
                break;
            case 3:
                // Cancels and new waves receive the order-list flag; the other handlers do not.
                sendOutboundOrderCancel(clientid, messageBean,isOrderList);
                break;
            case 7:
                sendOutboundOrderReplace(clientid, messageBean);
                break;
            case 10:
                sendOutboundAllocation(clientid, messageBean);
                break;
            case 11:
                sendOutboundListStatusRequest(clientid, messageBean);            	
                break;
            case 13:
                sendOutboundListStrikePrice(clientid, messageBean);            	
                break;
            case 20:
                sendOutboundListStatus(clientid, messageBean);            	
                break;
            case 21:    
                sendOutboundListExecute(clientid, messageBean);            	
                break;
            case 22:    
            	sendOutboundDKTrade(clientid, messageBean);
            	break;
            case 23:    
            	sendOutboundBidResponse(clientid, messageBean);
            	break;
            case 24:
            	sendOutboundBidRequest(clientid, messageBean);
            	break;
            case 25:
            	sendOutboundCustomMessage(clientid, messageBean);
            	break;
            case 26:
            	sendOutboundAllocationAck(clientid, messageBean);
            	break;
            case 27:
            	sendOutboundSettlementInstructions(clientid, messageBean);
            	break;
            }
    }
}
