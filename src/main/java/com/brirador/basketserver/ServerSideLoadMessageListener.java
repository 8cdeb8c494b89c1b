/*
 * Routes each load message by its type code either to the intraserver processor or into stores
 * reached through ZConnection. Baskets, opening positions and inbound tickets are handed to the
 * processor. IOIs and allocations are added straight into shared collections while holding their
 * locks. Counterparty tickets are added to ticket stores and then registered with the processor's
 * ID mappers. The start and completion messages only log and set the processor state. Errors in
 * the basket, opening position, inbound ticket and counterparty branches are logged and not
 * rethrown; the IOI and allocation branches have no catch, so their exceptions reach the caller.
 */
package com.brirador.basketserver;

import com.brirador.base.Allocation;
import com.brirador.base.Ticket;
import com.brirador.message.IOI;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.AllocationCollection;
import com.brirador.utils.Log;
import com.brirador.utils.iois.IndicationCollection;
import com.brirador.utils.iois.IndicationCounter;

import java.util.List;
import java.util.Map;

public class ServerSideLoadMessageListener 
    implements LoadMessageListener {

  /**
   * Processor that receives all delegated work; it is assigned once by the constructor and never
   * replaced.
   */
  IntraserverProcessor intraserverProcessor = null;
  /**
   * Constructor
   * @param intraserverProcessor IntraserverProcessor
   */
  public ServerSideLoadMessageListener(IntraserverProcessor
                                       intraserverProcessor) {
    super();
    this.intraserverProcessor = intraserverProcessor;
  }

  /**
   * Each branch reads only the payload getter for its own type, and any type not listed falls
   * through to the empty default.
   */
  public void processLoadMessage(LoadMessage msg) {
    // Only the IOI branch assigns and reads this array.
    IOI[] iois = null;
    switch (msg.getType()) {
      // basket
      case 1:
        try {
          intraserverProcessor.processBasket(msg.getBasket());
        }
        catch (Throwable ex) {
          Log.error(this.getClass().getName(), "processLoadMessage",
                    "Error in processing baskets", ex);
        }
        break;
      // opening positions
      case 3:
        try {
          Log.notice(this.getClass().getName(), "processLoadMessage",
                     "processOpeningPosition started.");

          intraserverProcessor.processOpeningPosition("",
              msg.getOpeningPositions());
          Log.notice(this.getClass().getName(), "processLoadMessage",
                     "processOpeningPosition complete.");

        }
        catch (Throwable ex) {
          Log.error(this.getClass().getName(), "processLoadMessage",
                    "Error in loading opening positions", ex);
        }
        break;
      // load process started
      case 7:
        Log.notice(this.getClass().getName(), "processLoadMessage",
                   "Load process started.");
        // State is set to 1 here and to 2 on the completion message; no other branch changes it.
        intraserverProcessor.setState(1);
        break;

      // load process complete
      case 0:
        Log.notice(this.getClass().getName(), "processLoadMessage",
                   "Load process complete.");
        intraserverProcessor.setState(2);
        break;
      // inbound tickets
      case 5:
        try {
          Ticket[] inboundTickets = msg.getInboundTickets();
          intraserverProcessor.processInboundTicket(inboundTickets);
        }
        catch (Throwable ex) {
          Log.error(this.getClass().getName(), "processLoadMessage",
                    "Error in processing inbound tickets", ex);
        }
        break;

      // indications of interest
      case 2:
        // A null IOI array throws at this line, and because this branch has no catch the exception
        // leaves the method.
        Log.notice(this.getClass().getName(), "processLoadMessage",
                   "ioi count =" + msg.getIOIs().length);
        iois = msg.getIOIs();
        IndicationCollection iCollection = ZConnection.getIndicationStore();
        // Holding the store's monitor across the whole loop makes the batch appear at once to any
        // other code that synchronizes on the same store.
        synchronized (iCollection) {
          for (int i = 0; i < iois.length; i++) {
            iCollection.addIndication(iois[i]);
          }
        }

        Map ioiSum = msg.getIOISummary();
        // The summary is optional; when present, putAll merges it into the global counter's
        // summary map, overwriting entries with the same keys.
        if (ioiSum != null) {
          IndicationCounter.getGlobalCount().getIOISummary(false).putAll(ioiSum);
          Log.notice(this.getClass().getName(), "processLoadMessage",
                     "getting IOI complete.");

        }
        break;
      // allocations
      case 10:
        Log.notice(this.getClass().getName(), "processLoadMessage",
                   "allocations count =" + msg.getAllocations().length);
        Allocation[] allocations = msg.getAllocations();
        AllocationCollection inboundallCollection = ZConnection.
            getInboundAllocationCollection();
        AllocationCollection outboundallCollection = ZConnection.
            getOutboundAllocationCollection();
        // The inbound collection is always locked before the outbound one, so other code that
        // locks both must use the same order or the two can deadlock.
        synchronized (inboundallCollection) {
          synchronized (outboundallCollection) {
            for (int i = 0; i < allocations.length; i++) {
              // Sell-side allocations go to the outbound collection and every other allocation
              // goes to the inbound one.
              if (allocations[i].isSellSide()) {
                outboundallCollection.add(allocations[i]);
              }
              else {
                inboundallCollection.add(allocations[i]);
              }
            }
          }
        }
        break;
      // counterparty tickets
      case 8: {
      	
      	// Both lists are read before either try block, so a null list fails at size() inside its
      	// try and is only logged.
      	List inboundTickets = msg.getInboundCounterpartyTickets();
      	List outboundTickets = msg.getOutboundCounterpartyTickets();
      	
          try {
            // The steps run in order: ticket store, then trade store save, then ID mapper. A
            // failure skips the later outbound steps, but the inbound block below still runs.
            if (outboundTickets.size() > 0 ) {
            	
               ZConnection.getTicketStore().add(outboundTickets);
               // Passing new Ticket[0] makes toArray return a Ticket[] sized to the list, so the
               // cast succeeds.
               ZConnection.getInstance().getTradeStore().saveTickets( (Ticket[])outboundTickets.toArray(new Ticket[0])  , true, false); 
                 
               
               intraserverProcessor
                   .addOutboundTicketsToIDMapper( outboundTickets);
            }
          } catch (Throwable ex) {
            Log.error(this.getClass().getName(), "processLoadMessage",
                      "Error in saving outbound counter party tickets", ex);
          }

          try {
            // Inbound tickets are added to the inbound store before being mapped; an empty list
            // skips both steps.
            if (inboundTickets.size() > 0 ) {
               
               ZConnection.getInboundTicketStore().add(inboundTickets);
               intraserverProcessor
                   .addInboundTicketsToIDMapper( inboundTickets);
            }
          }
          catch (Throwable ex) {
            Log.error(this.getClass().getName(), "processLoadMessage",
                      "Error in saving inbound counter party tickets",
                      ex);
          }

      }
        break;
      default:
        break;
    }

  }

}
