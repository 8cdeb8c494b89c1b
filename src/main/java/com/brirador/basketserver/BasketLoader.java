/*
 * Loads a user's trading state from the server database into the in-memory ZConnection stores:
 * positions, baskets with their tickets, linked inbound and outbound ticket lists, IOIs and
 * allocations. All of this happens in the static loadCollections. It fires one position-added
 * event and registers each basket not already stored. It then sends the cross-linked ticket lists
 * to their stores and hands each new inbound ticket to the Inbox. Last, it fills the indication
 * and allocation collections while holding their locks. The singleton accessor creates an instance
 * lazily, but loadCollections does not need one.
 */
package com.brirador.basketserver;

import com.brirador.base.Allocation;
import com.brirador.base.Basket;
import com.brirador.base.Position;
import com.brirador.base.PositionEvent;
import com.brirador.base.Ticket;
import com.brirador.message.IOI;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.AllocationCollection;
import com.brirador.utils.BasketCollection;
import com.brirador.utils.Inbox;
import com.brirador.utils.Log;
import com.brirador.utils.iois.IndicationCollection;
import com.brirador.zclasses.DBTradingFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BasketLoader
{
	private static BasketLoader singleton;
	private BasketLoader()
	{
	}

	public static synchronized BasketLoader getInstance()
	{
		if (singleton == null)
		{
			singleton = new BasketLoader();
		}
		return singleton;
	}

	
	public static void loadCollections(ZConnection zconn) throws Exception {

	
			Position p[] = DBTradingFactory.serverDB().getPositions(zconn.getUserProfile().getSubId());
			// All positions for the user's sub-ID go out in a single PositionEvent rather than one
			// event per position.
			PositionEvent pe = new PositionEvent(p, true);
			ZConnection.getPositionCollection().firePositionAdded(pe);
	
	
		// The map is read by fixed keys. The baskets and indexes lists must be present because
		// they are used without null checks. The three ticket lists are checked before use.
		HashMap bMap = DBTradingFactory.serverDB().getAllBaskets(zconn.getUserProfile().getSubId());
		List regBaskets = (List)bMap.get("baskets");
		List indexBaskets = (List)bMap.get("indexes");
		List newInboundTickets = (List)bMap.get("newinboundtickets");
		
		List inticketsOfOuttickets = (List)bMap.get("inboundticketsofoutboundorders");
		List outticketsOfIntickets = (List)bMap.get("outboundticketsofinboundorders");
	
		// Index baskets are appended to the regular list so that one loop registers both kinds.
		// This changes the list object taken from the map.
		regBaskets.addAll(indexBaskets);
	
		Basket b = null;
	
		BasketCollection bc = ZConnection.getBasketStore();
		String[] basketids = new String[regBaskets.size()];
		int size = regBaskets.size();
		for (int i = 0; i < size; i++)
		{
			b = (Basket) regBaskets.get(i);
			basketids[i] = b.getID();
	
			// A basket whose ID is already in the store is logged and skipped, so its tickets are
			// not added a second time. For example, loading the same user twice leaves the first
			// load's baskets and tickets untouched.
			if (!bc.containsKey(b.getID()))
			{
				bc.add(b, 2);
				zconn.addOutboundTickets(b.getTickets());
				zconn.addInboundExecTickets(Arrays.asList(b.getInboundTickets()));
			}
			else
				Log.error("BasketLoader", "loadCollections", "Trying to load a basket that exists in BasketCollection. ID=" + b.getID());

		}
		
		// An empty or missing list is skipped. Otherwise the inbound tickets of outbound orders
		// are added to three places: the inbound ticket store, the inbound order list, and the
		// connection's inbound exec tickets.
		if(inticketsOfOuttickets!=null && inticketsOfOuttickets.size()>0)
		{
			ZConnection.getInboundTicketStore().add(inticketsOfOuttickets);
			ZConnection.getInboundOrderListCollection().add(inticketsOfOuttickets);
			ZConnection.getInstance().addInboundExecTickets(inticketsOfOuttickets);
		}

		if(outticketsOfIntickets!=null && outticketsOfIntickets.size()>0)
		{
			zconn.addOutboundTickets(outticketsOfIntickets);
			ZConnection.getOutboundOrderListCollection().add(outticketsOfIntickets);
		}
			
		// Unlike the two checks above, an empty list passes this one, and the add and the loop
		// then do nothing. Each ticket is registered first and then handed to the Inbox one at a
		// time.
		if(newInboundTickets!=null)
		{
			zconn.addInboundExecTickets(newInboundTickets);
			int size1 = newInboundTickets.size();
			for (int i = 0; i < size1; i++) 
			{
				Inbox.getInstance().handleTicket((Ticket)newInboundTickets.get(i));
			}
		}
			
		
			IOI[] iois = DBTradingFactory.serverDB().getIOIs();
			IndicationCollection indicationStore = ZConnection.getIndicationStore();	
			
			// Holding the store's lock during the whole loop keeps other code that synchronizes on
			// it from seeing a partly loaded set of IOIs.
			synchronized (indicationStore)
			{
	
				for (int i = 0; i < iois.length; i++)
				{
					indicationStore.addIndication(iois[i]);
					
				}
			}
			
			//load allocations
			Allocation allocations[] = DBTradingFactory.serverDB().getAllocations();
			AllocationCollection inboundAllocationCollection = ZConnection.getInboundAllocationCollection();
			AllocationCollection outboundAllocationCollection = ZConnection.getOutboundAllocationCollection();
						
			// Both allocation collections are locked, inbound first and then outbound, for the
			// whole split. Sell-side allocations go to the outbound collection and all others to
			// the inbound one.
			synchronized (inboundAllocationCollection)
			{
				synchronized (outboundAllocationCollection)
				{
					for(int i=0;i<allocations.length;i++)
					{						
						if(allocations[i].isSellSide())
						{
							outboundAllocationCollection.add(allocations[i]);
						}
						else
						{
							inboundAllocationCollection.add(allocations[i]);
						}
					}
				}	
				
			}
}
}
