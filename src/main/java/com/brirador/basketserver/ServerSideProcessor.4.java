package com.brirador.basketserver;
import com.brirador.base.Basket;
import com.brirador.base.BasketEvent;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.EditPosition;
import com.brirador.base.EditWSS;
import com.brirador.base.EditWave;
import com.brirador.base.MessageBean;
import com.brirador.base.MessageBinder;
import com.brirador.base.Position;
import com.brirador.base.PositionEvent;
import com.brirador.base.PositionImpl;
import com.brirador.base.PositionKey;
import com.brirador.base.Quant;
import com.brirador.base.Ticket;
import com.brirador.base.Wave;
import com.brirador.base.WaveSymbolStatus;
import com.brirador.basketserver.filter.ClientFilterProvider;
import com.brirador.basketserver.filter.IClientFilter;
import com.brirador.message.CancelReject;
import com.brirador.message.DKTrade;
import com.brirador.message.Execution;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderStatus;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.IDBServerAdapter;
import com.brirador.utils.Inbox;
import com.brirador.utils.Log;
import com.brirador.utils.PositionCollection;
import com.brirador.utils.format.Dates;
import com.brirador.utils.server.AssignAcquireHandlerFactory;
import com.brirador.utils.server.IAssignAcquireHandler;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each edit handler follows the same pattern: take a LockManager lock, apply the change to the
 * in-memory store, persist it through dconn, then forward it through serverDriver. A lock that is
 * not granted raises an exception, and no change is made.
 */
public final class ServerSideProcessor {
	private IServerSideProtocolDriver serverDriver ; 
	private LockManager lockManager;	
	private long LOCK_TIME_OUT_SINGLE ; 
	private String className  = "ServerSideProcessor";
	static IDBServerAdapter dconn=null;
	
	
  
	
	
	/**
	 * True only when the STRIKE_SOURCE UDF equals "External" exactly, case included. A missing UDF
	 * gives false.
	 */
	private boolean isExternalStrikeSource(BasketSymbolStatus bss) {
		boolean returnValue = false; 
		String strikeSource = bss.getUDF("STRIKE_SOURCE");
		if ("External".equals(strikeSource)) {
			returnValue = true; 
		}
		return returnValue; 
	}
	
	/**
	 * Picks the most aggressive limit across the tickets: the lowest price on the buy side, the
	 * highest on the sell side. Only tickets whose order type carries a price and whose price is
	 * above zero count. For buy tickets at 10.5 and 10.2 this gives 10.2; as sells it gives 10.5.
	 * An empty list or no qualifying ticket gives 0.
	 */
	private double getStrikePx(boolean isBuySide,  List<Ticket> ibts) {
		Double px = null; 
		
		for (Ticket t : ibts) {
			double orderPx = t.getOrderPrice(); 
			if (ZOrder.ordTypeWithPriceAllowed(t.getOrdType()) &&  Quant.greater(orderPx, 0.0)) {
				if (px == null) {
					px = orderPx; 
				} else {
					px = isBuySide? Math.min(orderPx, px) : Math.max(orderPx, px); 
				}
			}
		}
		return (px == null) ? 0 : px; 
	}
	

	
	
	/**
	 * Basket Symbol Edited.
	 * 1. Add new symbols to the Basket, apply edits to existing ones.
	 * 2. Persist changes to DB
	 * 3. Forward to Client
	 */

	public void basketSymbolEdited(Map clientid, String basketid, EditBSS[] editBSS) throws Exception{
		String client = (String)clientid.get("subid");
		Log.notice(className, "basketSymbolEdited", "CLIENTID : "+client+" .Editing symbols of basket "+basketid);
		
		// The basket lock is taken for the whole edit and released in finally. If the lock is not
		// granted within the timeout, the call throws without touching the basket.
		if (lockManager.lock(client, basketid, LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)) {
			try {
				Basket b = (Basket)ZConnection.getBasketStore().get(basketid);
				preprocessEditBSS(editBSS, b);
				List newEditBSS = new ArrayList() ;
				List existEditBSS = new ArrayList();
				for (int i = 0 ; i < editBSS.length ; i++ ){
					// The edits are split only after preprocessing, by whether the basket already
					// holds symbol "a". New symbols go to addSymbol. Existing ones are validated,
					// applied and persisted.
					if (b.getSymbol((String) editBSS[i].get("a")) != null){
						existEditBSS.add(editBSS[i]);
					} else {
						newEditBSS.add(editBSS[i]);
					}
				}
				
				EditBSS[] oldEditBSSArray = (EditBSS[]) existEditBSS.toArray(new EditBSS[0]);
				EditBSS[] newEditBSSArray = (EditBSS[]) newEditBSS.toArray(new EditBSS[0]);
				if (newEditBSSArray.length > 0) {
					addSymbol(b, newEditBSSArray);
				}
				if (oldEditBSSArray.length > 0) {
					getValidator().validate(b, oldEditBSSArray);
					b.validate(oldEditBSSArray);
					updatePositionsOnBSSEdit(b, oldEditBSSArray);				
					// These are the basket's own status objects, fetched before the edit. The
					// database call below receives them after b.edit has run.
					BasketSymbolStatus bssArray[] = new BasketSymbolStatus[oldEditBSSArray.length] ;
					for (int i = 0 ; i < oldEditBSSArray.length ; i++ ){
						bssArray[i] = b.getSymbol((String) oldEditBSSArray[i].get("a"));
					}
					BasketEvent basketEvent = new BasketEvent(b, bssArray, oldEditBSSArray );
					basketEvent.setConstraint(2);
					b.edit(oldEditBSSArray, basketEvent);
					// Baskets of type "2" are persisted through the index path, all others through
					// the symbol-status path.
					if (b.getBasketType().equals("2") ){
						dconn.updateIndexBSS(bssArray, oldEditBSSArray);
					} else {
						dconn.updateBasketSymbolStatus(bssArray , oldEditBSSArray);
					}
				}
				// The client receives the full edit array, both new and existing symbols.
				serverDriver.basketSymbolEdited(clientid, basketid, editBSS, b.getBasketType());
				// Only the first existing-symbol edit decides whether the batch counts as an
				// acquire. A missing handler is logged, not thrown, after the edit has already
				// been persisted and forwarded.
				if(oldEditBSSArray.length > 0 && oldEditBSSArray[0].containsKey("k")){
					IAssignAcquireHandler assignAcquire = AssignAcquireHandlerFactory.getAssignAcquireHandler();
					if(null != assignAcquire) {
						assignAcquire.symbolsAquired(client, b, oldEditBSSArray);
					} else {
						Log.error(this.getClass().getName(), "basketSymbolEdited", "Assign acquire handler instance not found!");
					}
				}
			}finally{
				lockManager.unlock(client, basketid, LockManager.LockType.BASKET);
			}
		} else {
			throw new Exception("Another user is working on basket(s)");
		}
		
	}
	
	public void waveSymbolEdited(Map clientid, String basketid, String waveid, EditWSS[] editWSS ) throws Exception{
		String client = (String)clientid.get("subid");
		Log.notice(className, "waveSymbolEdited", "CLIENTID : "+client+" .Editing Wave : "+waveid+" basketId: "+basketid);
		
		if (lockManager.lock(client, basketid, LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)) {
			try {
				Basket b = (Basket)ZConnection.getBasketStore().get(basketid);
				Wave w = b.getWave(waveid);
				HashSet newSymbols = new HashSet();
				for (int i =0 ; i < editWSS.length; i++){
					if(! w.containsSymbol(editWSS[i].getSymbol()))  {
						newSymbols.add(editWSS[i].getSymbol());
					}
				}
				
				// The new-symbol set must be built before this call. Afterwards every edited
				// symbol is looked up in the wave, so the containsSymbol check could no longer
				// tell inserts from updates.
				w.editedWSS( new BasketEvent(b,w, editWSS ) );
				
				//Process WSS
				List editWSSList = new ArrayList(); 
				for (int i = 0 ; i < editWSS.length ; i++ ){
					WaveSymbolStatus wss = w.getSymbol(editWSS[i].getSymbol());
					// Symbols new to the wave are inserted one by one. Existing ones are collected
					// and updated in a single batch call.
					if (newSymbols.contains(wss.getSymbol())){
						dconn.saveWaveSymbolStatus(wss);
					} else {
						editWSSList.add(wss);
					}
				}

				if (editWSSList.size() > 0 ) {
					dconn.updateWaveSymbolStatus((WaveSymbolStatus[])editWSSList.toArray(new WaveSymbolStatus[0]));
				}
				serverDriver.waveSymbolEdited(clientid, basketid, waveid, editWSS);
				StringBuffer sb = new StringBuffer();
				for (int i = 0 ; i < editWSS.length ; i++ ){
					if (i !=0 ) {
						sb.append(",");
					}
					sb.append(editWSS[i].getSymbol());
					sb.append("-");
					sb.append(editWSS[i].getQuantity());
				}
			
			}finally{
				lockManager.unlock(client, basketid, LockManager.LockType.BASKET);
			}
		} else {
			throw new Exception("Another user is working on basket(s)");
		}
		
	}


	

	public void waveEdited(Map clientid, String basketid, String waveid, EditWave editWave) throws Exception{
		String client = (String)clientid.get("subid");
		Log.notice(className, "waveEdited" , "CLIENTID : "+client+" .Editing Wave : "+waveid+" basketId: "+basketid);
		if (lockManager.lock(client, basketid, LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)) {
			try {
				Basket b = (Basket)ZConnection.getBasketStore().get(basketid);
				Wave w = b.getWave(waveid);
				// The wave is changed in memory, then persisted, then forwarded to the client, all
				// under the basket lock.
				w.editedWave(editWave);
				dconn.updateWave(w);
				serverDriver.waveEdited(clientid, basketid, waveid, editWave);
			}finally{
				lockManager.unlock(client, basketid, LockManager.LockType.BASKET);
			}
		} else {
			throw new Exception("Another user is working on basket(s)");
		}	
	}
	
	public Map getLockedBaskets() throws Exception{
		return lockManager.getLockedBaskets();
	}
	
	/**
	 * What to do? 
	 * 	1. Load to PositionManager.
	 *  2. Save To DB.
	 *  3. Send to Client.
	 *  
	 */
	
	public void sendOpeningPosition(Map clientid, Position position[]) throws Exception {		
		String client = (String) clientid.get("subid");
		Log.notice(className, "sendOpeningPosition", "CLIENTID : "+client+" .Sending "+position.length+" positions");
	
		/*
		Global Filter: when a filter is set and gives a result, the client must be
		permitted to load every one of the positions.
		*/
		IClientFilter clientFilter = ClientFilterProvider.getClientFilter();
		// A null filter or a null result puts no limit on the load. A client absent from the
		// result is refused outright. A permitted set of a different size from the input is
		// refused too. Only the count is compared, not which positions are in the set.
		if (clientFilter != null) {
			Map userMap = clientFilter.acceptPositions(position);
			if (userMap != null) {
				Set lPositions = (Set) userMap.get(client);
				if (lPositions == null) {
					throw new Exception( "You are not permitted by Global Filter to load these positions");
				}
				if (lPositions.size() != position.length ) {
					throw new Exception( "You are not permitted by Global Filter to load some of these positions");
				}
			} 
		}
		String lockID = System.currentTimeMillis()+"";	
		if(lockManager.lock(client, lockID, LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE)){
			try {
				PositionCollection pc = ZConnection.getPositionCollection();

				Position[] newPosArray = null;
				Position[] editPosArray = null;

				EditPosition[] editPosition = null;
				// Lookup and event firing happen under the collection's monitor, so the
				// new/existing split cannot change before the events fire. Database and client
				// calls run after the monitor is released.
				synchronized (pc) {
					PositionImpl p = null;
					PositionKey pkey = null;
					
					List editPositions = new ArrayList();
					List newPositions = new ArrayList();
					
					
					
					for (int i = 0; i < position.length; i++) {						
						
						pkey = new PositionKey(position[i].getCustomer(), position[i].getAccount(), position[i].getStrategy(), position[i].getSymbol());
						p = (PositionImpl)pc.get(pkey);
						if(p != null) {
							editPositions.add(position[i]);
						} else {
							newPositions.add(position[i]);
						}
					}
															
					if (newPositions.size() > 0) {						
						newPosArray = (Position[]) newPositions.toArray(new Position[0]);
						pc.firePositionAdded(new PositionEvent(newPosArray));
					}
						
					if (editPositions.size() > 0) {						
						editPosArray = (Position[]) editPositions.toArray(new Position[0]);
																
						// Only opening quantity, opening price and any UDFs are carried into the
						// edit. Other fields of an already-loaded position are not applied.
						editPosition = new EditPosition[editPositions.size()];
						
						for (int i = 0; i < editPosArray.length; i++) {
							editPosition[i] = new EditPosition (editPosArray[i].getCustomer(), 
									editPosArray[i].getAccount(), editPosArray[i].getStrategy(), 
									editPosArray[i].getSymbol());
							
							editPosition[i].setOpeningPos(editPosArray[i].getOpeningPos());
							editPosition[i].setOpeningPosPrx(editPosArray[i].getOpeningPosPrx());
							
							if (editPosArray[i].getAllUDFs() != null) {
								editPosition[i].setUDF(editPosArray[i].getAllUDFs());
							}
						}
																
						pc.firePositionEdited(new PositionEvent(editPosArray, editPosition));						
					}					
					}
				
				// Edits are persisted and sent before new positions. Existing positions are
				// updated, never saved again.
				if ((editPosArray != null) && (editPosArray.length > 0)) {
					dconn.updatePosition(ZConnection.getInstance().getUserProfile().getSubId(), editPosArray);
					serverDriver.openingPositionEdited(clientid, client, editPosition);
				}
									
						
				if ((newPosArray != null) && (newPosArray.length > 0)) {
					dconn.savePosition(ZConnection.getInstance().getUserProfile().getSubId(), newPosArray);
					serverDriver.processOpeningPosition(clientid, client, newPosArray);
				}					 			
			} finally {
				lockManager.unlock(client, lockID, LockManager.LockType.MESSAGE);
			}
		} else {
			throw new Exception("Another user is working on collections");
		}				
	}

	
	public void openingPositionEdited(Map clientid, EditPosition editPosition[]) throws Exception {
		String client = (String) clientid.get("subid");
		Log.notice(className, "openingPositionEdited", "CLIENTID : "+client+" .Editing "+editPosition.length+" positions");		
		String lockID = System.currentTimeMillis()+"";		
		if(lockManager.lock(client, lockID, LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE)){
			try {
				PositionCollection posConnection = ZConnection.getPositionCollection();
				PositionImpl[] positions = new PositionImpl[editPosition.length]; 
				
				synchronized (posConnection) {
					// Every key must resolve before any event fires. One missing position fails
					// the whole call with nothing applied.
					for (int i = 0; i < positions.length; i++) {
						PositionKey pkey = new PositionKey(editPosition[i].getCustomer(), editPosition[i].getAccount(), editPosition[i].getStrategy(), editPosition[i].getSymbol());
						positions[i] = (PositionImpl) posConnection.get(pkey);
						if (positions[i] == null ) {
							throw new Exception("Position["+editPosition[i].getCustomer()+","+editPosition[i].getAccount()+","+editPosition[i].getStrategy()+","+editPosition[i].getSymbol()+"] not found");
						}
					}
					posConnection.firePositionEdited(new PositionEvent(positions, editPosition));
				}
				
				
				dconn.updatePosition(ZConnection.getInstance().getUserProfile().getSubId(), positions);
				serverDriver.openingPositionEdited(clientid, client, editPosition);
			 
			}finally{
				lockManager.unlock(client, lockID, LockManager.LockType.MESSAGE);
			}
		} else {
			throw new Exception("Another user is working on collections");
		}
	}
	
	
	/**
	1. If a position is missing or is in a Basket - fail.
	2 else - remove from MemoryStore, remove from DB and Send to Client. 
	 */
	public void openingPositionDeleted(Map clientid, PositionKey[] positionKeys) throws Exception{
		String client = (String) clientid.get("subid");
		Log.notice(className, "openingPositionDeleted", "CLIENTID : "+client+" .Deleting "+positionKeys.length+" positions");
		String lockID = System.currentTimeMillis()+"";	
		if(lockManager.lock(client, lockID, LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE)){
			try {
				PositionCollection pc = ZConnection.getPositionCollection();
				synchronized (pc) {
					// All keys are checked before anything is deleted. A missing position or one
					// still holding basket symbols rejects the whole batch.
					for ( PositionKey pkey: positionKeys) {
						PositionImpl posImpl = (PositionImpl) pc.get(pkey);
						if ( posImpl == null) {
							throw new Exception("Position does not exist for customer:"+pkey.getCustomer()+" Account:"+pkey.getAccount()+" Strategy:"+pkey.getStrategy()+" Symbol:"+pkey.getSymbol());
						}
						if (posImpl.getSymbols().size() > 0){
 							throw new Exception("Position["+pkey.getCustomer()+","+pkey.getAccount()+","+pkey.getStrategy()+","+pkey.getSymbol()+"] has basket(s)");
						}
						
					}
					pc.firePositionDeleted(positionKeys);
				}
				dconn.deletePosition(ZConnection.getInstance().getUserProfile().getSubId(), positionKeys);
				serverDriver.openingPositionDeleted(clientid, client, positionKeys);			
			}finally{
				lockManager.unlock(client, lockID, LockManager.LockType.MESSAGE);
			}
		} else {
			throw new Exception("Another user is working on collections");
		}
	}


	
	public Position[] getOpeningPositions(Map clientid) throws Exception {
		return null ; 
	}
	

	public void publishInboundTickets(Map clientid) throws Exception {
		Ticket[]tickets = Inbox.getInstance().getTickets() ; 
		// An empty inbox sends nothing to the client.
		if ( tickets.length > 0 ) {
			serverDriver.processInboundTickets(clientid, tickets);
		}
	}
		
	
	
	
	
	//MessageHandlers for Post Processing - sendOutBound Execution, OrderStatus etc. 
	private void sendOutboundExecution(Map clientid, MessageBean messageBean) throws Exception  {
		
		Execution execution[] = (Execution[]) messageBean.getMessages().toArray(new Execution[0]);
		String client = (String) clientid.get("subid");
		// The whole batch is locked under the first execution's ExecID alone. An empty bean fails
		// at index 0 before any lock is taken.
		if ( lockManager.lock(client, execution[0].ExecID, LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE) ) {
			try {
				for ( int i = 0 ; i < execution.length; i++ ) {
					setSendingTime(execution[i]) ;
					MessageBinder.getInstance().handleExecution(execution[i], clientid);			
					// Outbound messages are saved with false here. The inbound handlers pass true.
					dconn.saveMessage(false, execution[i], (short) 2);
				}
					
				
			} finally {
				lockManager.unlock(client, execution[0].ExecID, LockManager.LockType.MESSAGE) ;
				
			}
		} else {
			throw new Exception("Another user is working on collections");
		}
	}
	
	private void sendOutboundCancelReject(Map clientid, MessageBean messageBean) throws Exception {
		
		CancelReject cancelReject[] = (CancelReject[]) messageBean.getMessages().toArray(new CancelReject[0]);
		String client = (String) clientid.get("subid");
		if ( lockManager.lock(client, cancelReject[0].TicketID, LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE) ) {
			try {
				for ( int i = 0 ; i < cancelReject.length; i++ ) {
					setSendingTime(cancelReject[i]) ;
					MessageBinder.getInstance().handleOrderCancelReject(cancelReject[i], clientid);							
					dconn.saveMessage(false, cancelReject[i], (short) 6);
				}					
				
			} finally {
				lockManager.unlock(client, cancelReject[0].TicketID, LockManager.LockType.MESSAGE) ;
				
			}
		} else {
			throw new Exception("Another user is working on collections");
		}
	}
	
	
	private void sendOutboundOrderStatus(Map clientid, MessageBean messageBean) throws Exception  {
		List messages = messageBean.getMessages();
		if ( messages.size() > 0 ) {
			OrderStatus orderStatus = (OrderStatus) messages.get(0);
			String client = (String) clientid.get("subid");
			
			// The batch is locked under the first status's TicketID. Each status's ticket must
			// already be in the ticket store, since it is used without a null check.
			if ( !lockManager.lock(client, orderStatus.TicketID, LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE) ) {
				throw new Exception("Another user is working on collections");
			}	
			
			try {
				
				int size = messages.size() ; 
				
				for ( int i = 0 ; i < size; i++ ) {
					OrderStatus os = (OrderStatus)messages.get(i); 
					setSendingTime(os) ;
					Ticket t = (Ticket) ZConnection.getTicketStore().get(os.TicketID);
					t.addOrderStatus(os);
					ZConnection.getTicketStore().fireMessageBound(t, os);
				}
				
				// The driver and routing run only after every status in the batch is bound to its
				// ticket.
				serverDriver.processOutboundMessages(clientid, messageBean);
				routeOrderStatus(messages);
				
			} finally {
				lockManager.unlock(client, orderStatus.TicketID, LockManager.LockType.MESSAGE) ;
			}
			
		}
	}
	

	private void sendOutboundDKTrade(Map clientid, MessageBean messageBean) throws Exception {
		List messages = messageBean.getMessages();
		if ( messages.size() > 0 ) {
			DKTrade dkTrade = (DKTrade) messages.get(0);
			String client = (String) clientid.get("subid");
			
			if ( !lockManager.lock(client, dkTrade.TicketID, LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE) ) {
				throw new Exception("Another user is working on collections");
			}
			
			try {
				
				int size = messages.size() ; 
				
				for ( int i = 0 ; i < size; i++ ) {
					DKTrade dk = (DKTrade)messages.get(i); 
					setSendingTime(dk) ;
					Ticket ticket = (Ticket) ZConnection.getTicketStore().get(dk.TicketID);
					// DK trades for tickets not in the store are not bound. They are still
					// forwarded to the driver and routed with the rest.
					if(ticket != null) {
						ticket.addDKTrade(dk);
						ZConnection.getTicketStore().fireMessageBound(ticket, dk);
					}
				}
				
				serverDriver.processOutboundMessages(clientid, messageBean);
				routeDKTrade(messages);
			} finally {
				lockManager.unlock(client, dkTrade.TicketID, LockManager.LockType.MESSAGE) ;
			}
		}
	}
	
	

	
	private void sendInboundOrder(Map clientid, MessageBean messageBean) throws Exception{
		int orderCount = messageBean.getMessages().size() ; 
		if (orderCount > 0  ) {
			Inbox inbox = Inbox.getInstance();
			ZOrder orders[] = (ZOrder[]) messageBean.getMessages().toArray(new ZOrder[orderCount]) ;
			
			String client = (String) clientid.get("subid");
			if ( !lockManager.lock(client, orders[0].TicketID, LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE) ) {
				throw new Exception("Another user is working on collections");
			}
			String utcTime = Dates.getFixUtcTimestamp();
			try {
				// Every order is checked against the inbox before any is saved. One already-known
				// TicketID rejects the whole batch, and every order gets the same sending time.
				for ( int i = 0 ; i < orderCount;i++ ){
					Ticket t = inbox.getInboundTicket(orders[i].TicketID);
					if ( t != null ) { 
						throw new Exception("ZOrder with TicketID:"+orders[i].TicketID+" is already added");
					}
					orders[i].setSendingTime(utcTime);
				}
				for ( int i = 0 ; i < orderCount;i++ ){
					dconn.saveMessage(true, orders[i], (short) 1);
				}
				// Orders reach the binder only after all of them are saved.
				MessageBinder.getInstance().handleOrder(messageBean.getMessages(), clientid);
			} finally {
				//unlock
				lockManager.unlock(client, orders[0].TicketID, LockManager.LockType.MESSAGE) ;
			}
		}
	}
	
	
	private void sendInboundOrderCancel(Map clientid, MessageBean messageBean) throws Exception {
		int messageCount = messageBean.getMessages().size();
		if(messageCount > 0) {
			Inbox inbox = Inbox.getInstance();
			OrderCancel[] oc = (OrderCancel[]) messageBean.getMessages().toArray(new OrderCancel[messageCount]);
			String client = (String) clientid.get("subid");
			if ( !lockManager.lock(client, oc[0].TicketID, LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE) ) {
				throw new Exception("Another user is working on collections");
			}
			String utcTime = Dates.getFixUtcTimestamp();
			try {
				// Every cancel must name a ticket already in the inbox, or the batch fails before
				// anything is saved. Saving finishes for all cancels before any is handed to the
				// binder.
				for(int i=0; i<messageCount; i++) {
					Ticket t = inbox.getInboundTicket(oc[i].getTicketID());
					if(t == null) {
						throw new Exception("Ticket not found for OrderCancel with ClOrdID:" + oc[i].getClOrdID() + " and TicketID:" + oc[i].getTicketID());
					}
					oc[i].setSendingTime(utcTime);
				}
				for(int i=0; i<messageCount; i++) {
					dconn.saveMessage(true, oc[i], (short) 3);
				}
				for(int i=0; i<messageCount; i++) {
					MessageBinder.getInstance().handleOrderCancelRequest(oc[i], clientid);
				}
			} finally {
				//unlock
				lockManager.unlock(client, oc[0].TicketID, LockManager.LockType.MESSAGE) ;
			}
		}
	}
}
