/*
 * Routes each load message by its numeric type to the client-side processor or to the shared
 * stores reached through ZConnection. A type-7 message marks the start of loading and sets the
 * processor state to 1. Data messages then fill baskets, opening positions, tickets, IOIs,
 * allocations, unsolicited executions, DK trades and sequence numbers. A type-0 message sets the
 * state to 2 and fires the optional collections-loaded callback. The code itself does not enforce
 * any order of the data messages; each is handled on its own when it arrives.
 */
package com.brirador.basketserver;

import com.brirador.base.Allocation;
import com.brirador.base.Ticket;
import com.brirador.message.DKTrade;
import com.brirador.message.Execution;
import com.brirador.message.IOI;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.MessageSequenceNumberTable;
import com.brirador.utils.AllocationCollection;
import com.brirador.utils.Log;
import com.brirador.utils.iois.IndicationCollection;
import com.brirador.utils.iois.IndicationCounter;
import com.brirador.utils.unsolicitedfills.IUnsolicitedMessageCollection;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ClientSideLoadMessageListener implements LoadMessageListener {

	/**
	 * Receives every processor-side call and state change; it is fixed at construction.
	 */
	private AbstractClientSideProcessor clientSideProcessor;
	/**
	 * Optional callback. It must be set before the type-0 message arrives, or that completion is
	 * not reported to anyone.
	 */
	private ICollectionsLoadListener collectionsLoadListener;
    /**
     * Used as the log source for notices. The error logs call getClass().getName() again, which
     * gives the same value.
     */
    protected String className = getClass().getName();
	
	public ClientSideLoadMessageListener(AbstractClientSideProcessor processor) {
		clientSideProcessor = processor;
	}

	public ICollectionsLoadListener getCollectionsLoadListener() {
		return collectionsLoadListener;
	}

	public void setCollectionsLoadListener(ICollectionsLoadListener collectionsLoadListener) {
		this.collectionsLoadListener = collectionsLoadListener;
	}

	@Override
	public void processLoadMessage(LoadMessage message) {
		// A type value not listed below falls through the switch without logging or any other
		// effect.
		switch (message.getType()) {
	        case 7: // load process started
                Log.notice(className, "processLoadMessage", "Load process started.");
	        	clientSideProcessor.setState(1); // loading
	            break;
	        case 1: // basket
	            // The basket, opening-position and inbound-ticket cases catch Throwable, so a
	            // failure is logged and loading continues with the next message.
	            try {
	            	clientSideProcessor.processBasket(message.getBasket());
	            } catch (Throwable t) {
	                Log.error(getClass().getName(), "processLoadMessage", "Error in processing baskets", t);
	            }
	            break;
	        case 3: // opening positions
	            try {
                    Log.notice(className, "processLoadMessage", "processOpeningPosition started.");
                	// The first argument is always the empty string for load-time positions.
                	clientSideProcessor.processOpeningPosition("",message.getOpeningPositions());
                    Log.notice(className, "processLoadMessage", "processOpeningPosition complete.");
	            } catch (Throwable t) {
	                Log.error(getClass().getName(), "processLoadMessage", "Error in loading opening positions", t);
	            }
	            break;
	        case 5: // inbound tickets
	            try {
	                Ticket[] inboundTickets = message.getInboundTickets();
                    // Tickets are passed to flushTickets before the processor handles them, in the
                    // same order used for counterparty tickets below.
                    clientSideProcessor.flushTickets(Arrays.asList(inboundTickets));
	            	clientSideProcessor.processInboundTicket(inboundTickets);
	            } catch (Throwable t) {
	                Log.error(getClass().getName(), "processLoadMessage", "Error in processing inbound tickets", t);
	            }
	            break;
            case 0: // load process complete
                Log.notice(className, "processLoadMessage", "Load process complete.");
            	// Completion is recorded before the listener is called, so the listener already
            	// sees state 2.
            	clientSideProcessor.setState(2); // loading complete
            	if (collectionsLoadListener != null) {
            		collectionsLoadListener.collectionsLoaded();
            	}
                break;
            case 2: // IOIs loaded
                // This case and every case after it have no catch, so any exception here, such as
                // a null array, goes back to the caller of processLoadMessage.
                Log.notice(className, "processLoadMessage", "ioi count =" + message.getIOIs().length);
                IOI[] iois = message.getIOIs();
            	IndicationCollection indicationStore = ZConnection.getIndicationStore();
                // Each IOI is added while holding the store's own monitor, which keeps other code
                // that locks the store out until the whole batch is in.
                synchronized(indicationStore){
                	for (int i = 0; i < iois.length; i++) {
                		indicationStore.addIndication(iois[i]);
					}
                }

                Map<String,Integer> ioiSummary = message.getIOISummary();
                if (ioiSummary != null){
                    // putAll merges the loaded summary into the global counter's map, replacing
                    // counts for keys that already exist.
                    IndicationCounter.getGlobalCount().getIOISummary(false).putAll(ioiSummary);
                    Log.notice(className, "processLoadMessage", "getting IOI complete.");
                }
                break;
            case 10: // allocations loaded
                Log.notice(className, "processLoadMessage", "allocations count =" + message.getAllocations().length);
                Allocation[] allocations = message.getAllocations();
            	AllocationCollection inboundAllocationCollection = ZConnection.getInboundAllocationCollection();
            	AllocationCollection outboundAllocationCollection = ZConnection.getOutboundAllocationCollection();            	
                // Both collections are locked, inbound first and then outbound; any other code
                // that locks both should use the same order to avoid deadlock.
                synchronized (inboundAllocationCollection) {
                	synchronized (outboundAllocationCollection) {
                		for (int i = 0; i < allocations.length; i++) {
                			// Sell-side allocations go to the outbound collection and all others
                			// go to the inbound collection.
                			if (allocations[i].isSellSide()) {
                				outboundAllocationCollection.add(allocations[i]);
                			} else{
                				inboundAllocationCollection.add(allocations[i]);
                			}
                		}						
					}
				}
                break;
            case 11: // unsolicited executions loaded
   				Log.notice(className, "processLoadMessage", "getting Unsolicited Executions started, execution count =" + message.getUnsolicitedExecutions().length);
                List<Execution> executionList = Arrays.asList(message.getUnsolicitedExecutions());
                IUnsolicitedMessageCollection messageCollection = ZConnection.getUnsolicitedMessageStore();
                synchronized (messageCollection) {
                	// Only the executions are added under the store's monitor. The DK trades below
                	// are added after the lock has been released.
                	messageCollection.addExecution(executionList);
				}
                
				Collection<DKTrade> dkTrades = message.getDkTradeMap().values();
				for (DKTrade dkTrade : dkTrades) {
					messageCollection.addOutboundDKTrade(dkTrade);
				}

                Log.notice(className, "processLoadMessage", "getting Unsolicited Executions complete.");
            	break;
            case 8: // counterparty tickets loaded
            	// Raw lists are passed straight to flushTickets and the stores. The logged sizes
            	// show in-tickets first, although they are fetched second.
            	List outTickets = message.getOutboundCounterpartyTickets();
            	List inTickets = message.getInboundCounterpartyTickets();
                Log.notice(className, "processLoadMessage", String.format("Received counterparty tickets. InTickets size: %s, OutTickets size: %s",
                		inTickets.size(), outTickets.size()));
                // Both lists are flushed before either store receives them.
                clientSideProcessor.flushTickets(outTickets);
                clientSideProcessor.flushTickets(inTickets);
            	ZConnection.getTicketStore().add(outTickets);
            	ZConnection.getInboundTicketStore().add(inTickets);
            	break;
            case 9: // message sequence number table loaded
            	Log.notice("ClientSideLoadMessageListener", "processLoadMessage", "HA: Received message sequence number table.");
            	MessageSequenceNumberTable msnt = MessageSequenceNumberTable.getInstance();
            	List<LoadMessage.MessageSequenceNumberTableRow> rows = message.getMessageSequenceNumberTableRows();
            	for (LoadMessage.MessageSequenceNumberTableRow row : rows) {
            		// Each row writes one sequence number for its local and remote comp ID pair
            		// into the process-wide table.
            		msnt.setMessageSequenceNumber(row.getLocalCompID(), row.getRemoteCompID(), row.getMsgSeqNo());
				}
            	break;
	    }			
	}

}
