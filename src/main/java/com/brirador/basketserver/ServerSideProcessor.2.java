package com.brirador.basketserver;

import com.brirador.base.Allocation;
import com.brirador.base.Basket;
import com.brirador.base.MessageBean;
import com.brirador.base.Ticket;
import com.brirador.base.Wave;
import com.brirador.base.WaveSymbolStatus;
import com.brirador.config.validators.ValidatorResult;
import com.brirador.message.AllocationAck;
import com.brirador.message.BidRequest;
import com.brirador.message.BidResponse;
import com.brirador.message.CustomMessage;
import com.brirador.message.IOI;
import com.brirador.message.ListCancelRequest;
import com.brirador.message.ListExecute;
import com.brirador.message.ListStatus;
import com.brirador.message.ListStatusRequest;
import com.brirador.message.ListStrikePrice;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderList;
import com.brirador.message.SettlementInstructions;
import com.brirador.message.SymbolMessage;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.IDBServerAdapter;
import com.brirador.utils.Log;
import com.brirador.utils.TicketCollection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@SuppressWarnings("unchecked")
public final class ServerSideProcessor {

	private IServerSideProtocolDriver serverDriver;
	private LockManager lockManager;
	/**
	 * Timeout passed to every lock call in this class.
	 */
	private long LOCK_TIME_OUT_SINGLE;
	/**
	 * Shared monitor for the cancel checks; it holds no data.
	 */
	private String cancelReplaceLock = "cancelReplaceLock";

	private String className = "ServerSideProcessor";

	// DB Connection
	static IDBServerAdapter dconn =  null;
	
	/**
	 * Output of one validation pass: ticketList is filled for waves and messageList for order and
	 * cancel lists. The invalid map of vr is keyed by the original message.
	 */
	private class ValidatorResultMessageContainer
	{
		private List<Ticket> ticketList = new ArrayList<Ticket>();
		private List<SymbolMessage> messageList = new ArrayList<SymbolMessage>();
		private ValidatorResult vr;
		private short msgType;
		
		ValidatorResultMessageContainer(ValidatorResult vr, short msgType)
		{
			this.vr = vr;
			this.msgType = msgType;
		}
		
		short getMessageType() 
		{
			return msgType;
		}
		
		ValidatorResult getValidatorResult()
		{
			return vr;
		}
		
		List<Ticket> getTicketList()
		{
			return ticketList;
		}
		void setTicketList(List<Ticket> ticketList)
		{
			this.ticketList = ticketList;
		}
		List<SymbolMessage> getMessageList()
		{
			return messageList;
		}
		void setMessageList(List<SymbolMessage> messageList)
		{
			this.messageList = messageList;
		}
	}
	
	/**
	 * Call this method to send a wave.<P>
	 * After sending the wave all the valid tickets created from the waves are routed,
	 * either as one order list or as single tickets.<P>
	 * Server Side Validation: While sending wave each symbol is validated,<br>
	 * if <code>ValidatorResult</code> has anything then those fields are filled and notified.<br>
	 * Client can handle the invalid fields.
	 * @param clientid <code>SessionId, UserId</code> etc
	 * @param waves Wave
	 * @param isOrderList true if these waves create a order list.
	 * @throws Exception 
	 * @see com.brirador.base.Wave
	 * @see com.brirador.base.Ticket
	 * @see com.brirador.base.Basket
	 */
	public void sendWave(Map clientid, Wave[] waves, boolean isOrderList) throws Exception {
		
		String client = (String)clientid.get("subid");
		Log.notice(className, "sendWave(clientid,Wave[],isOrderList)", "CLIENTID : "+  client + " .Sending "+waves.length+" waves");
		
		boolean lockSuccess = false;
		
		ValidatorResultMessageContainer validatorResultMessageContainer = null;
		
		// All waves are assumed to share the first wave's basket, and the first wave's id becomes
		// the order list id.
		String basketID = waves[0].getBasketID();
		
		Basket b = ZConnection.getBasketStore().get(basketID);
		
		String listid= waves[0].getID();


		//Lock the basket to read the basket exclusively
		lockSuccess = lockManager.lock(client,basketID,LockManager.LockType.BASKET,LOCK_TIME_OUT_SINGLE) ;
		// The basket stays locked for validation, saving, driver processing and routing, and is
		// unlocked in finally even when validation throws.
		if(lockSuccess)
		{
			try 
			{

				Vector<Ticket> alltickets = new Vector<Ticket>(); //use tickets because of validatewave()
                                Vector<ZOrder> allorders = new Vector<ZOrder>();
				for(int i = 0 ; i < waves.length ; i++)
				{
					initializeWave(waves[i]);
					
					Vector<Ticket> waveTickets = waves[i].getTickets();
					
					int ticketsSize = waveTickets.size();
					
					// Synchronizes on the basket's id object, so it only excludes threads that
					// hold the same String instance.
					synchronized(b.getID())
					{
						if(ticketsSize>0)
						{
							/***************************//**
							 * VALIDATION block for Wave:START
							 *******************************/
							validatorResultMessageContainer = validateWave(clientid, waves[i]);
							
							// An empty ticket list means every order in this wave failed
							// validation. Waves earlier in the array have already been added to
							// the basket, and the basket lock is still released in finally.
							if(validatorResultMessageContainer.getTicketList().size()==0)
							{
								//All the orders has validation error 
								notifyValidatorResult(validatorResultMessageContainer, clientid);
								String errorMessage = "All orders in Wave failed validation test.";

								// With one order the generic text is replaced by that order's own
								// reason, found under the order in the invalid map at index 1 of
								// the Object[] value.
								if(ticketsSize==1)
								{
									ValidatorResult vr = validatorResultMessageContainer.getValidatorResult();
									Map invalids = vr.getInvalid();
									ZOrder message = waveTickets.get(0).getOrder();
									Object[] o = (Object[])invalids.get(message);
									errorMessage = (String)o[1];
								}
								
								throw new Exception(errorMessage);
							}	
							
							/***************************//**
							 * VALIDATION block for Wave:END
							 *******************************/
						}
						validate(b,waves[i]);

						b.addWave(waves[i]);
					} //end of synchronized block


					// The ticket list is read again after validation and addWave, so tickets are
					// collected from the list the wave holds now.
					waveTickets = waves[i].getTickets();
					
					for (Ticket t :waveTickets) 
					{
						alltickets.add(t);
                                                allorders.add(t.getOrder());
					}
				}

				OrderList ol = null;
				if((alltickets.size()>0) && isOrderList)
				{
				   	// Assumption that group of orders are going to
				   	// go for one destination.
				   	Ticket ticket = (Ticket)alltickets.get(0);
				   	String destination = ticket.getOrder().getDestinationName();
						   	
					ol=OrderList.createOrderList(allorders,destination,listid);
					ZConnection.getOutboundOrderListCollection().add(alltickets);
				}
				// Tickets are stored and waves saved and fired before the driver call, and routing
				// runs last, so a routing failure leaves them stored and saved.
				ZConnection.getTicketStore().add(alltickets);

				for(int i = 0 ; i < waves.length ; i++){
					dconn.saveWave(waves[i],true);
					b.fireExecuted(waves[i]);
				}
				
				serverDriver.processWave(clientid, waves);

				// Holds only the result of the last wave that had tickets; it is still null here
				// if no wave had any.
				notifyValidatorResult(validatorResultMessageContainer, clientid);
		
				// Do router stuff
				if(alltickets.size()>0){
					if(isOrderList){
						route(ol);
					}
					else{
						// Without an order list each ticket is routed on its own.
						route((Ticket[])alltickets.toArray(new Ticket[alltickets.size()]));
					}
				}
				
			} finally  {
				lockManager.unlock(client,basketID,LockManager.LockType.BASKET);
			}
		}
		else
			throw new Exception("Another user is working on basket: "+basketID);
	}
	/**
	 * Adds validated orders to an existing wave as new tickets, saves them and routes them. Throws
	 * when no order is valid or the basket lock cannot be taken.
	 */
	private void addToWaveAndSend(Map clientid, MessageBean messageBean) throws Exception
	{
		String client = (String)clientid.get("subid");
		String basketid = messageBean.getBasketId();
		String waveid = messageBean.getWaveId();
		boolean lockSuccess = false;
		
		ValidatorResultMessageContainer validatorResultMessageContainer = null;
		//Lock the basket to read the basket exclusively
		lockSuccess = lockManager.lock(client,basketid,LockManager.LockType.BASKET,LOCK_TIME_OUT_SINGLE) ;
		if(lockSuccess){
			try 
			{
				List totalOrders = messageBean.getMessages();
				
				//it will contain all the order those are valid
				/*****************************************/
				/* VALIDATE THE ORDER(s)	START		 */
				/****************************************/
				
				validatorResultMessageContainer = validateOrders(clientid, totalOrders);
				
				// Only orders that passed validation remain in the bean, so the driver and the
				// tickets below never see invalid ones.
				List validOrders = validatorResultMessageContainer.getMessageList();
				messageBean.setMessages(validOrders);
			
				if(validOrders.size()==0)
				{
					//All the orders has validation error 
					notifyValidatorResult(validatorResultMessageContainer, clientid);
					String errorMessage = "No valid orders in outbound tickets.";

					// With a single order its own reason from the invalid map replaces the generic
					// text.
					if(totalOrders.size()==1)
					{
						ValidatorResult vr = validatorResultMessageContainer.getValidatorResult();
						Map invalids = vr.getInvalid();
						Object message = totalOrders.get(0);
						Object[] o = (Object[])invalids.get(message);
						errorMessage = (String)o[1];
					}
					
					throw new Exception(errorMessage);
				}
				/*****************************************/
				/* VALIDATE THE ORDER(s)	END		 */
				/*****************************************/
				
				Basket b = ZConnection.getBasketStore().get(basketid);
				Wave w = b.getWave(waveid);
				// Only valid orders are checked against the wave, and this runs after validation,
				// so an empty list has already thrown.
				w.validateOrdersToExecute((ZOrder[])validOrders.toArray(new ZOrder[0]));
				
				Ticket[] t=new Ticket[validOrders.size()];
				int length=t.length;
				for(int i=0;i<length;i++){
					t[i]=new Ticket((ZOrder)validOrders.get(i),w);
				}
				TicketCollection tc=ZConnection.getTicketStore();
				for(int i=0;i<t.length;i++){
					w.addTicket(t[i]);
					//-------------------
					// Record what was sent for this symbol on the wave
					WaveSymbolStatus wss = w.getSymbol(t[i].getSymbol());
					wss.setCommitedShares(t[i].getOrderQuantity());
					wss.setOrderType(t[i].getOrdType());
					wss.setLimitPrice(t[i].getOrderPrice());
					wss.setSentAsk(t[i].getOrder().AskPx);
					wss.setSentBid(t[i].getOrder().BidPx);
					wss.setSentAskSize(t[i].getOrder().AskSize);
					wss.setSentBidSize(t[i].getOrder().BidSize);
					//--------------------
					tc.add(t[i]);
				}
				// Tickets are saved before the driver call and before routing.
				dconn.saveTickets(t,true,false);
				serverDriver.processOutboundMessages(clientid, messageBean);
				notifyValidatorResult(validatorResultMessageContainer, clientid);
				route(t);
			} finally  {
				lockManager.unlock(client,basketid,LockManager.LockType.BASKET);
			}
		}
		else
			throw new Exception("Another user is working on basket: "+basketid);
	}
	
	/**
	 * Validates cancels before locking, then drops those whose ticket has a pending Cancel/Replace
	 * or is not open. Throws when none remain at either stage.
	 */
	private void sendOutboundOrderCancel(Map clientid, MessageBean messageBean,boolean sendList) throws Exception
	{
			
		List totalOrdCanList = messageBean.getMessages();
		ValidatorResultMessageContainer validatorResultMessageContainer = null;
				
		validatorResultMessageContainer = validateOrderCancel(clientid, totalOrdCanList);
		List validOrdCanList = validatorResultMessageContainer.getMessageList();

		messageBean.setMessages(validOrdCanList);
		//If no message for sending. throw exception to client.
		if(validOrdCanList.size()==0)
		{
			//All the orders has validation error 
			notifyValidatorResult(validatorResultMessageContainer, clientid);
			String errorMessage = "All cancel orders are invalid.";
			// With a single cancel its own reason from the invalid map replaces the generic text.
			if(totalOrdCanList.size()==1)
			{
				ValidatorResult vr = validatorResultMessageContainer.getValidatorResult();
				Map invalids = vr.getInvalid();
				Object message = totalOrdCanList.get(0);
				Object[] o = (Object[])invalids.get(message);
				errorMessage = (String)o[1];
			}
			
			throw new Exception(errorMessage);
		}
		
		String client = (String)clientid.get("subid");
		// Only the first valid cancel's ClOrdID is locked, and validation above runs before any
		// lock is held.
		String clOrdID = ((OrderCancel) validOrdCanList.get(0)).getClOrdID(); //Lock on the first cancel's ClOrdID

		//Lock the message exclusively
		boolean lockSuccess  = lockManager.lock(client,clOrdID,LockManager.LockType.MESSAGE,LOCK_TIME_OUT_SINGLE) ;
		
		if(lockSuccess){
			try 
			{
				Ticket t1;
				TicketCollection tc1;
				OrderCancel[] orderCancel;
				String destination = null;
				
				String listID = null;
				// The pending Cancel/Replace and open-order checks and addOrderCancel run under
				// this one monitor, so two cancels on the same ticket cannot both pass the checks.
				synchronized(cancelReplaceLock){
					
					//Don't cancel if Cancel/Replace is pending 
					tc1= ZConnection.getTicketStore();
		        // Walks backwards so that remove(i) only shifts entries already visited; a forward
		        // loop would skip the cancel after each removed one.
		        for(int i=(validOrdCanList.size()-1);i>=0;i--){
		        	t1 = tc1.get(((OrderCancel) validOrdCanList.get(i)).TicketID);
		        	// Destination and list id come from the first cancel's ticket and are read
		        	// before the pending and open checks, so they are set even when that cancel is
		        	// later dropped from the list.
		        	if(i == 0)
		        	{
		        		destination = t1.getOrder().getDestinationName();
		        		listID = t1.getOrder().getUserDefinedField(66).trim();
		        	}
			            if(t1.isCancelRequested() || t1.isReplaceRequested()){
			            	Log.notice(className,"sendOutboundOrderCancel","Blocked order cancel on Ticket: "+t1.getID()+" due to Pending Cancel/Replace.");
			            	validOrdCanList.remove(i);
			            	continue;
			            }			            
			            if(!t1.isOpenOrder()){
			            	Log.notice(className,"sendOutboundOrderCancel","Blocked order cancel on Ticket: "+t1.getID()+" as it is not an open order.");
			            	validOrdCanList.remove(i);
			            	continue;
			            }
			             t1.addOrderCancel((OrderCancel) validOrdCanList.get(i));
			             tc1.fireMessageBound(t1,(OrderCancel) validOrdCanList.get(i));
			        }
				}
				// Every valid cancel was dropped by the pending or open checks, so nothing is
				// saved, passed to the driver or routed.
				if(validOrdCanList.size()==0)
				{
					String errorMessage = "cannot cancel order(s) as order(s) are not open orders or order(s) have Pending Cancel/Replace.";
					notifyValidatorResult(validatorResultMessageContainer, clientid);
					throw new Exception(errorMessage);
				}
	 
				orderCancel = (OrderCancel[])validOrdCanList.toArray(new OrderCancel[0]);
				// Saved before the driver call and routing, after the pending and open checks.
				dconn.saveMessages(orderCancel,(short)3,false);

				serverDriver.processOutboundMessages(clientid, messageBean);
				
				notifyValidatorResult(validatorResultMessageContainer, clientid);
				
				// With sendList and a non-empty list id, one ListCancelRequest for the whole list
				// is routed instead of the single cancels.
				if(sendList && !listID.equals(""))
				{
					ListCancelRequest lcr = ListCancelRequest.createListCancelRequest(listID, destination);
					route(lcr);
				}
				else
					route(orderCancel);
			
			} finally  {
				lockManager.unlock(client,clOrdID,LockManager.LockType.MESSAGE);
			}
		}
		else
			throw new Exception("Another user is working on basket(s)" );

	}

	/**
	 * An empty message list does nothing and throws nothing. Only the first message's IOIID is
	 * locked, for the whole batch.
	 */
	private void sendOutboundIndication(Map clientid, MessageBean messageBean) throws Exception
	{
		String client = (String)clientid.get("subid");

		List messages = messageBean.getMessages();
		if(messages.size()>0){
			IOI ioi = (IOI)messageBean.getMessages().get(0);
			//Lock the message exclusively
			boolean lockSuccess = lockManager.lock(client, ioi.IOIID, LockManager.LockType.MESSAGE,LOCK_TIME_OUT_SINGLE) ;
			if(lockSuccess){
				try{
					int size = messages.size();
					// Sending time is set on every message before the driver sees it.
					for(int i=0;i<size;i++)
						setSendingTime((IOI)messages.get(i));
					
					serverDriver.processOutboundMessages(clientid, messageBean);
					
					// Server side
					int size1 = messages.size();
					// The size is read again after the driver call, so server-side processing
					// covers whatever the list holds at that point.
					for(int i=0;i<size1;i++)
						ZConnection.getInstance().processOutgoingIOI((IOI)messages.get(i));
				}
				finally{
					lockManager.unlock(client, ioi.IOIID, LockManager.LockType.MESSAGE);
				}
			}
			else
				throw new Exception("Another user is working on collections. Try again");
		}
	}
	
	
	/**
	 * Same flow as sendOutboundIndication, locked on the first message's list id.
	 */
	private void sendOutboundListStrikePrice(Map clientid, MessageBean messageBean) throws Exception
	{
		String client = (String)clientid.get("subid");

		List messages = messageBean.getMessages();
		if(messages.size()>0){
			ListStrikePrice lsp = (ListStrikePrice)messageBean.getMessages().get(0);
			//Lock the message exclusively
			boolean lockSuccess = lockManager.lock(client, lsp.getListID(), LockManager.LockType.MESSAGE,LOCK_TIME_OUT_SINGLE) ;
			if(lockSuccess){
				try{
					int size = messages.size();
					for(int i=0;i<size;i++)
						setSendingTime((ListStrikePrice)messages.get(i));
					
					serverDriver.processOutboundMessages(clientid, messageBean);
					
					// Server side
					int size1 = messages.size();
					for(int i=0;i<size1;i++)
						ZConnection.getInstance().processOutgoingListStrikePrice((ListStrikePrice)messages.get(i));
				}
				finally{
					lockManager.unlock(client, lsp.getListID(), LockManager.LockType.MESSAGE);
				}
			}
			else
				throw new Exception("Another user is working on collections. Try again");
		}
	}
	
	/**
	 * Same flow as sendOutboundIndication, locked on the first message's list id.
	 */
	private void sendOutboundListStatus(Map clientid, MessageBean messageBean) throws Exception
	{
		String client = (String)clientid.get("subid");

		List messages = messageBean.getMessages();
		if(messages.size()>0){
			ListStatus ls = (ListStatus)messageBean.getMessages().get(0);
			//Lock the message exclusively
			boolean lockSuccess = lockManager.lock(client, ls.getListID(), LockManager.LockType.MESSAGE,LOCK_TIME_OUT_SINGLE) ;
			if(lockSuccess){
				try{
					int size = messages.size();
					for(int i=0;i<size;i++)
						setSendingTime((ListStatus)messages.get(i));
					
					serverDriver.processOutboundMessages(clientid, messageBean);
					
					// Server side
					int size1 = messages.size();
					for(int i=0;i<size1;i++)
						ZConnection.getInstance().processOutgoingListStatus((ListStatus)messages.get(i));
				}
				finally{
					lockManager.unlock(client, ls.getListID(), LockManager.LockType.MESSAGE);
				}
			}
			else
				throw new Exception("Another user is working on collections. Try again");
		}
	}
	
	
	/**
	 * Same flow as sendOutboundIndication, locked on the first message's list id.
	 */
	private void sendOutboundListExecute(Map clientid, MessageBean messageBean) throws Exception
	{
		String client = (String)clientid.get("subid");

		List messages = messageBean.getMessages();
		if(messages.size()>0){
			ListExecute le = (ListExecute)messageBean.getMessages().get(0);
			//Lock the message exclusively
			boolean lockSuccess = lockManager.lock(client, le.getListID(), LockManager.LockType.MESSAGE,LOCK_TIME_OUT_SINGLE) ;
			if(lockSuccess){
				try{
					int size = messages.size();
					for(int i=0;i<size;i++)
						setSendingTime((ListExecute)messages.get(i));
					
					serverDriver.processOutboundMessages(clientid, messageBean);
					
					// Server side
					int size1 = messages.size();
					for(int i=0;i<size1;i++)
						ZConnection.getInstance().processOutgoingListExecute((ListExecute)messages.get(i));
				}
				finally{
					lockManager.unlock(client, le.getListID(), LockManager.LockType.MESSAGE);
				}
			}
			else
				throw new Exception("Another user is working on collections. Try again");
		}
	}
	
	/**
	 * Same flow as sendOutboundIndication, locked on the first message's list id.
	 */
	private void sendOutboundListStatusRequest(Map clientid, MessageBean messageBean) throws Exception
	{
		String client = (String)clientid.get("subid");

		List messages = messageBean.getMessages();
		if(messages.size()>0){
			ListStatusRequest lsr = (ListStatusRequest)messageBean.getMessages().get(0);
			//Lock the message exclusively
			boolean lockSuccess = lockManager.lock(client, lsr.getListID(), LockManager.LockType.MESSAGE,LOCK_TIME_OUT_SINGLE) ;
			if(lockSuccess){
				try{
					int size = messages.size();
					for(int i=0;i<size;i++)
						setSendingTime((ListStatusRequest)messages.get(i));
					
					serverDriver.processOutboundMessages(clientid, messageBean);
					
					// Server side
					int size1 = messages.size();
					for(int i=0;i<size1;i++)
						ZConnection.getInstance().processOutgoingListStatusRequest((ListStatusRequest)messages.get(i));
				}
				finally{
					lockManager.unlock(client, lsr.getListID(), LockManager.LockType.MESSAGE);
				}
			}
			else
				throw new Exception("Another user is working on collections. Try again");
		}
	}
	
	
	/**
	 * Same flow as sendOutboundIndication, locked on the first message's client bid id.
	 */
	private void sendOutboundBidRequest(Map clientid, MessageBean messageBean) throws Exception
	{
		String client = (String)clientid.get("subid");

		List messages = messageBean.getMessages();
		if(messages.size()>0){
			BidRequest br = (BidRequest)messageBean.getMessages().get(0);
			//Lock the message exclusively
			boolean lockSuccess = lockManager.lock(client, br.getClientBidID(), LockManager.LockType.MESSAGE,LOCK_TIME_OUT_SINGLE) ;
			if(lockSuccess){
				try{
					int size = messages.size();
					for(int i=0;i<size;i++)
						setSendingTime((BidRequest)messages.get(i));
					
					serverDriver.processOutboundMessages(clientid, messageBean);
					
					// Server side
					int size1 = messages.size();
					for(int i=0;i<size1;i++)
						ZConnection.getInstance().processOutgoingBidRequest((BidRequest)messages.get(i));
				}
				finally{
					lockManager.unlock(client, br.getClientBidID(), LockManager.LockType.MESSAGE);
				}
			}
			else
				throw new Exception("Another user is working on collections. Try again");
		}
	}
	
	
	/**
	 * Same flow as sendOutboundIndication, locked on the first message's client bid id.
	 */
	private void sendOutboundBidResponse(Map clientid, MessageBean messageBean) throws Exception
	{
		String client = (String)clientid.get("subid");

		List messages = messageBean.getMessages();
		if(messages.size()>0){
			BidResponse br = (BidResponse)messageBean.getMessages().get(0);
			//Lock the message exclusively
			boolean lockSuccess = lockManager.lock(client, br.getClientBidID(), LockManager.LockType.MESSAGE,LOCK_TIME_OUT_SINGLE) ;
			if(lockSuccess){
				try{
					int size = messages.size();
					for(int i=0;i<size;i++)
						setSendingTime((BidResponse)messages.get(i));
					
					serverDriver.processOutboundMessages(clientid, messageBean);
					
					// Server side
					int size1 = messages.size();
					for(int i=0;i<size1;i++)
						ZConnection.getInstance().processOutgoingBidResponse((BidResponse)messages.get(i));
				}
				finally{
					lockManager.unlock(client, br.getClientBidID(), LockManager.LockType.MESSAGE);
				}
			}
			else
				throw new Exception("Another user is working on collections. Try again");
		}
	}
	
	/**
	 * Same flow as sendOutboundIndication, locked on the first allocation's AllocID.
	 */
	private void sendOutboundAllocation(Map clientid, MessageBean messageBean) throws Exception
	{
		String client = (String)clientid.get("subid");

		List messages = messageBean.getMessages();
		if(messages.size()>0){
			Allocation al = (Allocation)messageBean.getMessages().get(0);
			//Lock the message exclusively
			boolean lockSuccess = lockManager.lock(client, al.getAllocID(), LockManager.LockType.MESSAGE,LOCK_TIME_OUT_SINGLE) ;
			if(lockSuccess){
				try{
					int size = messages.size();
					for(int i=0;i<size;i++)
					{
						Allocation allocation = (Allocation)messages.get(i);
						setSendingTime(allocation);
						
						// Sell-side allocations go to the inbound collection and the rest to the
						// outbound one, before the driver call.
						if(allocation.isSellSide()){
							ZConnection.getInboundAllocationCollection().add(allocation);
						}else{
							ZConnection.getOutboundAllocationCollection().add(allocation);
						}
					}
					
					serverDriver.processOutboundMessages(clientid, messageBean);
					
					// Server side
					int size1 = messages.size();
					for(int i=0;i<size1;i++)
						ZConnection.getInstance().processOutgoingAllocation((Allocation)messages.get(i));
				}
				finally{
					lockManager.unlock(client, al.getAllocID(), LockManager.LockType.MESSAGE);
				}
			}
			else
				throw new Exception("Another user is working on collections. Try again");
		}
	}
	
	
	/**
	 * Same flow as sendOutboundIndication, locked on the first ack's AllocID.
	 */
	private void sendOutboundAllocationAck(Map clientid, MessageBean messageBean) throws Exception
	{
		String client = (String)clientid.get("subid");

		List messages = messageBean.getMessages();
		if(messages.size()>0){
			AllocationAck ack = (AllocationAck)messageBean.getMessages().get(0);
			//Lock the message exclusively
			boolean lockSuccess = lockManager.lock(client, ack.getAllocID(), LockManager.LockType.MESSAGE,LOCK_TIME_OUT_SINGLE) ;
			if(lockSuccess){
				try{
					int size = messages.size();
					for(int i=0;i<size;i++)
						setSendingTime((AllocationAck)messages.get(i));
					
					serverDriver.processOutboundMessages(clientid, messageBean);
					
					// Server side
					int size1 = messages.size();
					for(int i=0;i<size1;i++)
						ZConnection.getInstance().processOutgoingAllocationAck((AllocationAck)messages.get(i));
				}
				finally{
					lockManager.unlock(client, ack.getAllocID(), LockManager.LockType.MESSAGE);
				}
			}
			else
				throw new Exception("Another user is working on collections. Try again");
		}
	}
	
	/**
	 * Same flow as sendOutboundIndication, locked on the first message's SettlInstID.
	 */
	private void sendOutboundSettlementInstructions(Map clientid, MessageBean messageBean) throws Exception
	{
		String client = (String)clientid.get("subid");

		List messages = messageBean.getMessages();
		if(messages.size()>0){
			SettlementInstructions instructions = (SettlementInstructions)messageBean.getMessages().get(0);
			//Lock the message exclusively
			boolean lockSuccess = lockManager.lock(client, instructions.getSettlInstID(), LockManager.LockType.MESSAGE,LOCK_TIME_OUT_SINGLE) ;
			if(lockSuccess){
				try{
					int size = messages.size();
					for(int i=0;i<size;i++)
						setSendingTime((SettlementInstructions)messages.get(i));
					
					serverDriver.processOutboundMessages(clientid, messageBean);
					
					// Server side
					int size1 = messages.size();
					for(int i=0;i<size1;i++)
						ZConnection.getInstance().processOutgoingSettlementInstructions((SettlementInstructions)messages.get(i));
				}
				finally{
					lockManager.unlock(client, instructions.getSettlInstID(), LockManager.LockType.MESSAGE);
				}
			}
			else
				throw new Exception("Another user is working on collections. Try again");
		}
	}
	
	/**
	 * Same flow as sendOutboundIndication, locked on the first message's ClOrdID.
	 */
	private void sendOutboundCustomMessage(Map clientid, MessageBean messageBean) throws Exception
	{
		String client = (String)clientid.get("subid");

		List messages = messageBean.getMessages();
		if(messages.size()>0){
			CustomMessage cm = (CustomMessage)messageBean.getMessages().get(0);
			//Lock the message exclusively
			boolean lockSuccess = lockManager.lock(client, cm.getClOrdID(), LockManager.LockType.MESSAGE,LOCK_TIME_OUT_SINGLE) ;
			if(lockSuccess){
				try{
					int size = messages.size();
					for(int i=0;i<size;i++)
						setSendingTime((CustomMessage)messages.get(i));
					
					serverDriver.processOutboundMessages(clientid, messageBean);
					
					// Server side
					int size1 = messages.size();
					for(int i=0;i<size1;i++)
						ZConnection.getInstance().processOutgoingCustomMessage((CustomMessage)messages.get(i));
				}
				finally{
					lockManager.unlock(client, cm.getClOrdID(), LockManager.LockType.MESSAGE);
				}
			}
			else
				throw new Exception("Another user is working on collections. Try again");
		}
	}
}
