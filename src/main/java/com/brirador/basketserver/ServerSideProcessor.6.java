package com.brirador.basketserver;

import com.brirador.base.Basket;
import com.brirador.base.BasketException;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.Position;
import com.brirador.base.Quant;
import com.brirador.base.Ticket;
import com.brirador.base.Wave;
import com.brirador.base.WaveSymbolStatus;
import com.brirador.config.validators.ValidatorResult;
import com.brirador.message.DKTrade;
import com.brirador.message.IOI;
import com.brirador.message.ListCancelRequest;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderList;
import com.brirador.message.OrderReplace;
import com.brirador.message.OrderStatus;
import com.brirador.message.SymbolMessage;
import com.brirador.sahara.communicator.MessageNotifier;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.FixConnectionStatus;
import com.brirador.server.MessageSequenceNumberTable;
import com.brirador.utils.BasketCollection;
import com.brirador.utils.Inbox;
import com.brirador.utils.Log;
import com.brirador.utils.PositionCollection;
import com.brirador.utils.TicketCollection;
import com.brirador.utils.format.Dates;
import com.brirador.utils.iois.IndicationCollection;
import com.brirador.utils.iois.IndicationCounter;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.utils.properties.configuration.ServerPropertyConfigurations;
import com.brirador.zclasses.GroupManager;
import com.aldavio.exception.BasketError;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Pushes the server's current state to clients as a bracketed run of load messages, and routes
 * outgoing order messages through the ZConnection singleton.
 */
public final class ServerSideProcessor {
	
	private IServerSideProtocolDriver serverDriver;
	
	private LockManager lockManager;
	
	private String className = "ServerSideProcessor";
	private Comparator comparator;
	
	private FixConnectionStatus cachedFixConnectionStatus = new FixConnectionStatus();
	
	/**
	 * Holds a ValidatorResult together with a list of tickets and a list of
	 * SymbolMessages. Used for the validation results of the FIX messages
	 * OrderCancel and OrderReplace.
	 */
	private class ValidatorResultMessageContainer {
		private List<Ticket> ticketList = new ArrayList<Ticket>();
		private List<SymbolMessage> messageList = new ArrayList<SymbolMessage>();
		
		private ValidatorResult vr;
		private short msgType;
		ValidatorResultMessageContainer(ValidatorResult vr, short msgType) {
			this.vr = vr;
			this.msgType = msgType;
		}
		
		short getMessageType() {
		    return this.msgType;
		}
		
		ValidatorResult getValidatorResult() {
			return vr;
		}
		
		List<Ticket> getTicketList() {
			return ticketList;
		}
		
		void setTicketList(List<Ticket> ticketList) {
			this.ticketList = ticketList;
		}
		
		List<SymbolMessage> getMessageList() {
			return messageList;
		}
		
		void setMessageList(List<SymbolMessage> messageList) {
			this.messageList = messageList;
		}
	}
	
	
	/**
	 * Read once when the processor is built, so a property change takes effect only for a new
	 * instance. It caps how many items go into one load message.
	 */
	private final int loadMessageBatchSize = PropertyFile.getInstance().getInteger(ServerPropertyConfigurations.SERVER_PROPERTY.LOAD_MESSAGE_BATCH_SIZE.getKey(), ((Integer)(ServerPropertyConfigurations.SERVER_PROPERTY.LOAD_MESSAGE_BATCH_SIZE.getDefaultValue())).intValue());
	
	/**
	 * @effects
	 *  Sets the sending time and the user sub ID on the FIX OrderCancel messages
	 *  in the ValidatorResult and logs the invalid ones.
	 *  
	 *  Return a ValidatorResultMessageContainer consisting of:
	 *  1. a list of the valid FIX OrderCancel messages
	 *  2. a ValidatorResult holding a copy of the invalid entries
	 *     
	 *  throws
	 *  Exception if there are errors when handling this validation 
	 */
	private ValidatorResultMessageContainer processOrderCancel(Map clientid, ValidatorResult vr) throws Exception {
		String utcTimeSatmp = Dates.getFixUtcTimestamp();
		List tList = null;
		List clientNotificationStrings = null;
		if (vr != null) {
			tList = new ArrayList<OrderCancel>();
			clientNotificationStrings = new ArrayList();			
			Collection valids = vr.getValid();
			Iterator validIterator = valids.iterator();
			while (validIterator.hasNext()){
				OrderCancel order = (OrderCancel) validIterator.next();
				order.setSendingTime(utcTimeSatmp);
				this.setUserSubID(clientid, order);
				tList.add(order);
			}
			
			Map invalids = vr.getInvalid();
			Iterator invalidIterator = invalids.keySet().iterator();
			while (invalidIterator.hasNext()) {
				OrderCancel order = (OrderCancel) invalidIterator.next();
				order.setSendingTime(utcTimeSatmp);
				this.setUserSubID(clientid, order);
				// Each invalid entry maps to an Object[] whose element 1 is the description
				// string.
				Object[] o = (Object[])invalids.get(order);
				StringBuilder b = new StringBuilder();
				String loggedString = b.append("Removed ORDERCANCEL from ticket ").append(order.TicketID).append(": ").append((String)o[1]).toString();
				Log.warning("ServerSideProcessor", "processOrderCancel", loggedString);
				clientNotificationStrings.add(loggedString);
			}
			
			//Send the invalid list, not the modified list.
			ValidatorResult clientVR = new ValidatorResult();
			clientVR.getInvalid().putAll(vr.getInvalid());
			ValidatorResultMessageContainer validatorResultMessageContainer = new ValidatorResultMessageContainer(clientVR, (short) 3);
			validatorResultMessageContainer.setMessageList(tList);
			return validatorResultMessageContainer;
		} else {
			// A null result gives an empty container whose message list is empty rather than null.
			return new ValidatorResultMessageContainer(new ValidatorResult(), (short) 3);
		}
	}
	
	/**
	 * @effects
	 *  Sets the sending time and the user sub ID on the FIX OrderReplace messages
	 *  in the ValidatorResult and logs the invalid and the modified ones.
	 *  
	 *  Return a ValidatorResultMessageContainer consisting of:
	 *  1. a list of the valid and the modified FIX OrderReplace messages
	 *  2. a ValidatorResult holding a copy of the invalid and the modified entries
	 *     
	 *  throws
	 *  Exception if there are errors when handling this validation 
	 */
	private ValidatorResultMessageContainer processOrderReplace(Map clientid, ValidatorResult vr, Map idToOrderReplace) throws Exception {
		String utcTimeSatmp = Dates.getFixUtcTimestamp();
		List tList = null;
		if (vr != null) {
			tList = new ArrayList<OrderReplace>();
			Collection valids = vr.getValid();
			Iterator validIterator = valids.iterator();
			while (validIterator.hasNext()){
				OrderReplace order = (OrderReplace) validIterator.next();
				order.setSendingTime(utcTimeSatmp);
				this.setUserSubID(clientid, order);
				tList.add(order);
			}
			
			Map invalids = vr.getInvalid();
			Iterator invalidIterator = invalids.keySet().iterator();
			while (invalidIterator.hasNext()) {
				OrderReplace order = (OrderReplace) invalidIterator.next();
				order.setSendingTime(utcTimeSatmp);
				this.setUserSubID(clientid, order);
				Object[] o = (Object[])invalids.get(order);
				StringBuilder b = new StringBuilder();
				String loggedString = b.append("Removed ORDERREPLACE from ticket ").append(order.TicketID).append(": ").append((String)o[1]).toString();
				Log.warning("ServerSideProcessor", "processOrderReplace", loggedString);
			}
			
			Map mods = vr.getModified();
			Iterator modIterator = mods.keySet().iterator();
			while (modIterator.hasNext()) {
				OrderReplace order = (OrderReplace)modIterator.next();
				order.setSendingTime(utcTimeSatmp);
				this.setUserSubID(clientid, order);
				// The earlier replace is looked up by ticket ID, so the price and quantity texts
				// can show old and new values.
				OrderReplace oldOrder = (OrderReplace)idToOrderReplace.get(order.TicketID);
				// Modified replaces are still sent, so they join the valid ones in the outgoing
				// list. Invalid ones never do.
				tList.add(order);
				Object[]o = (Object[])mods.get(order);
				// Element 0 holds the reasons and element 1 the descriptions. The two arrays are
				// read by the same index.
				ValidatorResult.Reason[] reasons = (ValidatorResult.Reason[])o[0];
				String[] descs = (String[])o[1];
				for (int j=0; j<reasons.length; j++) {
					String formattedDesc = descs[j];
					if (reasons[j] == ValidatorResult.Reason.PRICE_CHANGE){
						formattedDesc = ValidatorResult.Reason.PRICE_CHANGE.getFormattedDesc(new Object[] {new Double(oldOrder.Price), new Double(order.Price)});
					} else if (reasons[j] == ValidatorResult.Reason.QUANTITY_CHANGE) {
						formattedDesc = ValidatorResult.Reason.QUANTITY_CHANGE.getFormattedDesc(new Object[] {new Double(oldOrder.getOrderQuantity()), new Double(order.getOrderQuantity())});
					}
					StringBuilder b = new StringBuilder();
					formattedDesc = b.append("Modified ORDERREPLACE ").append(order.TicketID).append(": ").append(formattedDesc).toString();
					Log.warning("ServerSideProcessor", "processOrderReplace", formattedDesc);
				}
			}
			// The client gets copies of the invalid and modified entries but not the valid ones.
			ValidatorResult clientVR = new ValidatorResult();
			clientVR.getInvalid().putAll(vr.getInvalid());
			clientVR.getModified().putAll(vr.getModified());
			ValidatorResultMessageContainer validatorResultMessageContainer = new ValidatorResultMessageContainer(clientVR, (short) 7);
			validatorResultMessageContainer.setMessageList(tList);
			return validatorResultMessageContainer;
		} else {
			// A null result gives an empty container whose message list is empty rather than null.
			return new ValidatorResultMessageContainer(new ValidatorResult(), (short) 7);
		}
	}	
	
	/**
	 * Only for basket type "1". It throws when any wave symbol asks for more than the basket's
	 * open quantity for that symbol. Quantities are compared with Quant.less rather than directly.
	 */
	private void validate(Basket b, Wave w) throws BasketException {
		if (b.getBasketType().equals("1")) {
			Vector symbols = w.getStatusSymbols();
			int size = symbols.size();
			for (int i=0; i< size; i++) {
				WaveSymbolStatus wss = (WaveSymbolStatus)symbols.get(i);
				BasketSymbolStatus bss = b.getSymbol(wss.getSymbol());
				if (Quant.less(bss.getOpenQuantity(), wss.getTotalQuantity())) {    
					throw new BasketException(BasketError.openShares_less_than_shares_to_be_executed_error, 
												new Object[]{bss.getOpenQuantity(), 
												wss.getTotalQuantity(), 
												bss.getSymbol(), 
												bss.getBasketID()});
				}
			}
		}
	}
	
	private void routeOrderStatus(List messages) throws Exception {
		int size = messages.size();
		for (int i = 0; i < size; i++) {
			((OrderStatus)messages.get(i)).send(ZConnection.getInstance());
		}
	}
	
	private void routeDKTrade(List messages) throws Exception {
		int size = messages.size();
		for (int i = 0; i < size; i++) {
			((DKTrade)messages.get(i)).send(ZConnection.getInstance());
		}
	}
	private void route(OrderList ol) throws Exception {
		ZConnection.getInstance().processOutgoingOrderList(ol);     
	}
	
	private void route(ListCancelRequest lcr) throws Exception {
		ZConnection.getInstance().processOutgoingListCancelRequest(lcr);     
	}
	
	/**
	 * Sorts the caller's array in place before sending. A failed send does not stop the rest; the
	 * first exception is rethrown after all tickets have been tried.
	 */
	private void route(Ticket[] tickets) throws Exception {
		Arrays.sort(tickets, this.comparator);
		ZConnection zconn = ZConnection.getInstance();
		Exception exception = null;
		for (int i = 0, size = tickets.length; i < size; i++) {
			try {
				tickets[i].getOrder().send(zconn);
			} catch (Exception e) {
				if (exception == null) {
					exception = e;
				}
			}
		}
		if (exception != null) {
			throw exception;
		}
	}

	/**
	 * Every cancel is attempted, and only the first failure is rethrown at the end.
	 */
	private void route(OrderCancel[] orderCancels) throws Exception {
		ZConnection zconn = ZConnection.getInstance();
		Exception exception = null;
		for (int i = 0, size = orderCancels.length; i < size; i++) {
			try {
				orderCancels[i].send(zconn);
			} catch (Exception e) {
				if (exception == null) {
					exception = e;
				}
			}
		}
		if (exception != null) {
			throw exception;
		}
	}

	/**
	 * Every replace is attempted, and only the first failure is rethrown at the end.
	 */
	private void route(OrderReplace[] orderReplaces) throws Exception {
		ZConnection zconn = ZConnection.getInstance();
		Exception exception = null;
		for (int i = 0, size = orderReplaces.length; i < size; i++) {
			try {
				orderReplaces[i].send(zconn);
			} catch (Exception e) {
				if (exception == null) {
					exception = e;
				}
			}
		}
		if (exception != null) {
			throw exception;
		}
	}
	
	/**
	 * Same basket and inbox load as the per-client form, but broadcast to all clients under the
	 * "server" sub ID. Baskets are not filtered by user here and the inbox is not batched.
	 */
	public synchronized void getCollections() throws Exception {
		Map clientID = new HashMap();
		clientID.put("subid", "server");
		String client = "server";
		ZConnection zconn = ZConnection.getInstance();
		MessageNotifier messageNotifier = zconn.getNotifier();
		
		serverDriver.processLoadMessageToAll(clientID, new LoadMessage(false));
		// inbox tickets
		try {
			while (!messageNotifier.blockInboxMessages()) {
				Thread.sleep(1000);
			}
			Ticket[] inboundTickets = Inbox.getInstance().getTickets();
			serverDriver.processLoadMessageToAll(clientID, new LoadMessage(inboundTickets));
		} finally {
			messageNotifier.unblockInboxMessages();
		}
		// basket store
		String[] basketIDs = GroupManager.getInstance().getBasketsForUser(client);
		Set acceptBasketIDSet = new HashSet();
		for (int i = 0; i < basketIDs.length; i++) {
			acceptBasketIDSet.add(basketIDs[i]);
		}
		
		BasketCollection basketStore = ZConnection.getBasketStore();
		Set basketIDSet = null;
		synchronized (basketStore) {		
			basketIDSet = new HashSet(basketStore.keySet());
		}
		while (basketIDSet.size()>0){
			String[] basketIDArray = (String[]) basketIDSet.toArray(new String[basketIDSet.size()]);
			// Iterate the array from bottom up because
			// we will be removing elements from the basketIDSet.
			for (int i=basketIDArray.length-1; i>=0;i--) {
				String basketID = basketIDArray[i];
				boolean isBlockedMessages = false;
				try{
					isBlockedMessages = messageNotifier.blockBasketMessages(basketID);
					if (isBlockedMessages) {
						if (this.lockManager.lock(client, basketID, 100)) {
							Basket basket = (Basket)basketStore.get(basketID);
							if (basket ==null) {
								basketIDSet.remove(basketID);
							} else {
								serverDriver.processLoadMessageToAll(clientID, new LoadMessage(basket));
								basketIDSet.remove(basketID);
							}
						}
					}
				} finally {
					try{
						if (isBlockedMessages)
						messageNotifier.unblockBasketMessages(basketID);
					} finally {
						this.lockManager.unlock(client, basketID);
					}
				}
				
			}	
		Thread.sleep(1000);
		}//end while(iterate to find a basket to be sent to client) 
		serverDriver.processLoadMessageToAll(clientID, new LoadMessage(true));
	}
	
	/**
	 * Loads one client in a fixed order. It sends an opening LoadMessage(false), then connection
	 * status, sequence numbers, positions, inbox, counterparty tickets, IOIs, allocations and
	 * baskets, and ends with LoadMessage(true). The method is synchronized, so only one load runs
	 * at a time on this processor.
	 */
	public synchronized void getCollections(Map clientID) throws Exception {
		String client = (String)clientID.get("subid");
		ZConnection zconn = ZConnection.getInstance();
		MessageNotifier messageNotifier = zconn.getNotifier();
		
		Log.notice(this.className,"getCollections","User '"+client+"' is requesting collections.");

		// Opening load message, sent before the collections.
		serverDriver.processLoadMessage(clientID, new LoadMessage(false));
		// The status object is locked while it is passed on, so a concurrent update cannot change
		// it mid-send.
		synchronized (cachedFixConnectionStatus) {
			serverDriver.statusChanged(cachedFixConnectionStatus);
		}
		ServerStartupProcess.getInstance().postCachedServerStatus();

		Log.notice(this.className,"getCollections","HA: Getting message sequence number table.");
		synchronized (MessageSequenceNumberTable.getInstance()) {
			serverDriver.processLoadMessage(clientID, new LoadMessage(MessageSequenceNumberTable.getInstance()));
		}

		Log.notice(this.className,"getCollections","getting positionCollection");
		// position collection
		PositionCollection positionCollection = ZConnection.getPositionCollection();
		// The position store is locked for the whole send, so the array and its logged size come
		// from one snapshot.
		synchronized(positionCollection) {
			Position[] positions = (Position[]) positionCollection.values().toArray(new Position[positionCollection.size()]);
			Log.notice(this.className,"getCollections","start sending positionCollection size = "+positions.length);
			serverDriver.processLoadMessage(clientID, new LoadMessage(positions));
			Log.notice(this.className,"getCollections","finished sending positionCollection");
		}
		Log.notice(this.className,"getCollections","getting inbox tickets");
		// Send inbox tickets in batches of loadMessageBatchSize
		Ticket[] inboundTickets;
		try {
			// Waits, one second per try, until inbox messages are blocked, so the ticket snapshot
			// and the client's later live updates do not overlap. The unblock in finally runs on
			// every exit.
			while (!messageNotifier.blockInboxMessages()) {
				Thread.sleep(1000);
			}
			inboundTickets = Inbox.getInstance().getTickets();
			Log.notice(this.className,"getCollections","Sending inbox tickets size="+inboundTickets.length);
			// With a batch size of 100, 250 tickets go out as 100, 100 and 50.
			if (inboundTickets.length <= loadMessageBatchSize) {
				serverDriver.processLoadMessage(clientID, new LoadMessage(inboundTickets));
			} else {
				int i = 0;		
				while (i < inboundTickets.length) {
					int size = loadMessageBatchSize;	
					if ((inboundTickets.length - i) < loadMessageBatchSize) {
						size = inboundTickets.length - i;
					}
					Ticket[] batchedTickets = new Ticket[size];	
					for (int j = 0; j < size; j++) {
						batchedTickets[j] = inboundTickets[i];
						i++;
					}
					serverDriver.processLoadMessage(clientID, new LoadMessage(batchedTickets));
				}
			}
		} finally {
			messageNotifier.unblockInboxMessages();
		}
		Log.notice(this.className,"getCollections","Finished sending inbox tickets");
		
		getCounterpartyTickets(clientID);
		// Indication store
		getIndicationCollection(clientID);
		
		// Allocation store
		getAllocationCollection(clientID);

		// basket store
		Log.notice(this.className,"getCollections","getConnectionStatusTable");
		String[] basketIDs = GroupManager.getInstance().getBasketsForUser(client);
		Set acceptBasketIDSet = new HashSet();
		for (int i = 0; i < basketIDs.length; i++) {
			acceptBasketIDSet.add(basketIDs[i]);
		}
		
		BasketCollection basketStore = ZConnection.getBasketStore();
		Set basketIDSet = null;
		synchronized (basketStore) {		
			basketIDSet = new HashSet(basketStore.keySet());
		}
		// Only baskets that GroupManager lists for this user are loaded.
		basketIDSet.retainAll(acceptBasketIDSet);
		Log.notice(this.className,"getCollections","Sending baskets size="+basketIDSet.size());
		// Polls until every accepted basket is sent or has left the store. A basket whose messages
		// cannot be blocked, or whose lock is not taken within 100, stays in the set and is
		// retried after a one-second pause. One busy basket therefore delays the closing load
		// message.
		while (basketIDSet.size()>0){
			String[] basketIDArray = (String[]) basketIDSet.toArray(new String[basketIDSet.size()]);
			// Iterate the array from bottom up because
			// we will be removing elements from the basketIDSet.
			for (int i=basketIDArray.length-1; i>=0;i--) {
				String basketID = basketIDArray[i];
				boolean isBlockedMessages = false;
				try{
					// Basket updates are held while the snapshot is sent, so the client cannot get
					// a live update that is older than or overtaken by the loaded basket.
					isBlockedMessages = messageNotifier.blockBasketMessages(basketID);
					if (isBlockedMessages) {
						if (this.lockManager.lock(client, basketID, 100)) {
							// A basket removed since the key snapshot is dropped from the set
							// without being sent.
							Basket basket = (Basket)basketStore.get(basketID);
							if (basket ==null) {
								basketIDSet.remove(basketID);
							} else {
								serverDriver.processLoadMessage(clientID, new LoadMessage(basket));
								basketIDSet.remove(basketID);
							}
						}
					}
				} finally {
					try{
						if (isBlockedMessages)
						messageNotifier.unblockBasketMessages(basketID);
					} finally {
						this.lockManager.unlock(client, basketID);
					}
				}
			}	
			Thread.sleep(1000);
		}//end while(iterate to find a basket to be sent to client)
		Log.notice(this.className,"getCollections","Finished sending baskets");
		serverDriver.processLoadMessage(clientID, new LoadMessage(true));
	}
	
	/**
	 * Sends the counterparty tickets as pairs of lists, outbound and inbound. It locks the
	 * outbound store first and then the inbound store, so other code that holds both should take
	 * them in the same order. Nothing is sent when the outbound counterparty set is empty.
	 */
	private void getCounterpartyTickets(Map clientID) throws Exception {
		TicketCollection inTicketStore = ZConnection.getInboundTicketStore();
		TicketCollection outTicketStore = ZConnection.getTicketStore();
		synchronized (outTicketStore) {
			TicketCollection outOrders = outTicketStore.getCounterparty();
			if (outOrders.size() > 0) {
				synchronized (inTicketStore) {
					TicketCollection inOrders = inTicketStore.getCounterparty();				
					Log.notice(this.className,"getCollections",String.format("Overall counterparty tickets. InTickets size : %s, OutTickets size: %s", inOrders.size(), outOrders.size()));
					
					ArrayList outboundTickets = new ArrayList(outOrders.values());
					ArrayList inboundTickets = new ArrayList(inOrders.values());
					if (outboundTickets.size() + inboundTickets.size() <= loadMessageBatchSize) {
						serverDriver.processLoadMessage(clientID, new LoadMessage(outboundTickets, inboundTickets));
					} else {
						// Batch each inbound ticket together with its counterparty outbound tickets
						// so that a load message stays within loadMessageBatchSize.
						List<Ticket> batchedInboundTickets = new ArrayList<Ticket>();
						List<Ticket> batchedOutboundTickets = new ArrayList<Ticket>();
						for (int i = 0; i < inboundTickets.size(); i++) {
							Ticket inTicket = (Ticket)inboundTickets.get(i);
							String[] outTicketIDs = inTicket.getCounterpartyTicketIDs();
							// An inbound ticket is never split from its outbound tickets, so a
							// batch can exceed loadMessageBatchSize. With a size of 10, a ticket
							// with 12 outbound IDs goes out alone as a batch of 13.
							int currentSize = batchedInboundTickets.size() + batchedOutboundTickets.size();
							// With a size of 10, a batch already holding 7 and a ticket with 3
							// outbound IDs gives 7 + 3 + 1 = 11. That is over the limit, so the 7
							// are sent first and the ticket starts a new batch.
							if ((currentSize > 0) && (currentSize + outTicketIDs.length + 1 > loadMessageBatchSize)) {
								//if we already have members in the list and this would exceed the limit, send what we have so far.
								Log.notice(this.className,"getCollections",String.format("Sending counterparty tickets. InTickets size : %s, OutTickets size: %s", batchedInboundTickets.size(), batchedOutboundTickets.size()));
								serverDriver.processLoadMessage(clientID, new LoadMessage(batchedOutboundTickets, batchedInboundTickets));
								// Reinitialize the lists
								batchedInboundTickets = new ArrayList<Ticket>();
								batchedOutboundTickets = new ArrayList<Ticket>();
							}
							batchedInboundTickets.add(inTicket);
							for (String outTicketID : outTicketIDs) {
								batchedOutboundTickets.add(outOrders.get(outTicketID));
							}
							currentSize = batchedInboundTickets.size() + batchedOutboundTickets.size();
							// The last inbound ticket always flushes the remainder, so no partial
							// batch is left unsent after the loop.
							if ((currentSize >= loadMessageBatchSize) || (i == inboundTickets.size() - 1)) {
								// load batch size reached or we've reached the end of the list...
								// send the last batch
								Log.notice(this.className,"getCollections",String.format("Sending counterparty tickets. InTickets size : %s, OutTickets size: %s", batchedInboundTickets.size(), batchedOutboundTickets.size()));
								serverDriver.processLoadMessage(clientID, new LoadMessage(batchedOutboundTickets, batchedInboundTickets));
								// Reinitialize the lists
								batchedInboundTickets = new ArrayList<Ticket>();
								batchedOutboundTickets = new ArrayList<Ticket>();
							}
						}
					}
					Log.notice(this.className,"getCollections","Finished sending counterparty tickets");
				}
			}
		}
	}

	private void getIndicationCollection(Map clientID) throws Exception {
		// The whole IOI load is skipped when publishing of this message type is disabled.
		if (!PropertyFile.getInstance().isMessagePublishDisabled("6")) {
			MessageNotifier messageNotifier = ZConnection.getInstance().getNotifier();
	
			try {
				Log.notice(this.className,"getCollections","getting indicationStore");
				IndicationCollection indicationStore = ZConnection.getIndicationStore();
				while (!messageNotifier.blockIOIMessages()) {
					Thread.sleep(1000);
				}
				// The counts are taken after IOI messages are blocked, so they match the IOI
				// snapshot that is sent.
				Map<String, Integer> counts = IndicationCounter.getGlobalCount().getIOISummary(true);
				IOI[] iois = (IOI[]) indicationStore.values().toArray(new IOI[indicationStore.size()]);
				Log.notice(this.className,"getCollections","started sending ios count = "+iois.length);
				if (iois.length <= loadMessageBatchSize) {
					serverDriver.processLoadMessage(clientID, new LoadMessage(iois, counts));
				} else {
					int batchSize = loadMessageBatchSize;
					int i = 0;
					while (i < iois.length) {
						if ((iois.length - i) < batchSize) {
							batchSize = iois.length - i;
						}
						IOI[] batchediois = new IOI[batchSize];
						for (int j = 0; j < batchSize; j++) {
							batchediois[j] = iois[i];
							i++;
						}
						// Only the last batch carries the counts. Earlier batches pass null, so a
						// client should use the counts only once the final batch has arrived.
						if (i == iois.length) {
							// Last batch - send the counts
							serverDriver.processLoadMessage(clientID, new LoadMessage(batchediois, counts));
						} else {
							serverDriver.processLoadMessage(clientID, new LoadMessage(batchediois, null));
						}
					}
					
				}
				Log.notice(this.className,"getCollections","finished sending ios");
			} finally {
				messageNotifier.unblockIOIMessages();
			}
		}
	}

}
