package com.brirador.basketserver;
import com.brirador.base.MessageBean;
import com.brirador.base.MessageBinder;
import com.brirador.base.Quant;
import com.brirador.base.Ticket;
import com.brirador.base.Wave;
import com.brirador.base.WaveSymbolStatus;
import com.brirador.config.validators.ValidatorResult;
import com.brirador.config.validators.ValidatorResult.Reason;
import com.brirador.message.CancelReject;
import com.brirador.message.DKTrade;
import com.brirador.message.Execution;
import com.brirador.message.Message;
import com.brirador.message.OrderReplace;
import com.brirador.message.OrderStatus;
import com.brirador.message.SymbolMessage;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.IDBServerAdapter;
import com.brirador.utils.Inbox;
import com.brirador.utils.Log;
import com.brirador.utils.format.Dates;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/*
* This is the processor for all incoming/outgoing messages or
* Objects from/to clients.
*/
public final class ServerSideProcessor {

	private IServerSideProtocolDriver serverDriver;
    
	static IDBServerAdapter dconn=null;
	
    /*
     * Holds a ValidatorResult together with the tickets or messages built from it
     */
       private class ValidatorResultMessageContainer {
    	/**
    	 * Wave validation fills ticketList and order validation fills messageList; the other list
    	 * stays empty.
    	 */
    	private List<Ticket> ticketList = new ArrayList<Ticket>();
        private List<SymbolMessage> messageList = new ArrayList<SymbolMessage>();
    	
        private ValidatorResult vr;
        private short msgType;
        
        ValidatorResultMessageContainer(ValidatorResult vr, short msgType)
        {
        	this.vr=vr;
        	this.msgType=msgType;
        }
        short getMessageType()
        {
        	return msgType;
        }
        
        ValidatorResult getValidatorResult()
        {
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
    private LockManager lockManager;
    private long LOCK_TIME_OUT_SINGLE;
    
    /*
     * Checks, saves and hands on inbound order replace requests
     */
    private void sendInboundOrderReplace(Map clientid, MessageBean messageBean) throws Exception
    {
        // An empty bean does nothing and takes no lock.
        int messageCount = messageBean.getMessages().size();
        if(messageCount > 0)
        {
            Inbox inbox = Inbox.getInstance();
            // The whole batch is guarded by the lock on the first message's TicketID only.
            OrderReplace [] or = (OrderReplace [])messageBean.getMessages().toArray(new OrderReplace[messageCount]);
            String client = (String)clientid.get("subid");
            //Lock the first ticketID
            if(!lockManager.lock(client, or[0].TicketID, LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE))
            {
                throw new Exception("Another user is working on collections");
            }
            // One timestamp is shared by the whole batch, so every replace carries the same
            // SendingTime.
            String utcTime = Dates.getFixUtcTimestamp();
            try
            {
                // Every ticket is checked before any message is saved, so one unknown TicketID
                // aborts the batch with nothing saved or handed on.
                for(int i=0;i<messageCount;i++)
                {
                    Ticket t = inbox.getInboundTicket(or[i].getTicketID());
                    if( t ==  null)
                    {
                        throw new Exception("Ticket not found for OrderReplace with ClOrdID:" + or[i].getClOrdID() +" and TicketID:" + or[i].getTicketID());
                    }
                    or[i].setSendingTime(utcTime);
                }
                for(int i=0;i<messageCount;i++)
                {

                    // All saves finish before any replace is passed to MessageBinder.
                    dconn.saveMessage(true, or[i], (short)7);
                }
                for(int i=0;i<messageCount;i++)
                {
                    MessageBinder.getInstance().handleOrderReplaceRequest(or[i], clientid);
                }
            }
            finally
            {
                // This is reached only after a successful lock, because the lock call sits outside
                // the try.
                lockManager.unlock(client, or[0].TicketID, LockManager.LockType.MESSAGE);
            }
        }
    }
    
    /**
     * Checks, saves and hands on DK trades in the same order as order replaces, but keeps the
     * SendingTime as received.
     */
    private void sendInboundDKTrade(Map clientid, MessageBean messageBean) throws Exception
    {
    	int messageCount = messageBean.getMessages().size();
    	if(messageCount > 0)
    	{
    		Inbox inbox = Inbox.getInstance();
    		DKTrade [] dk = (DKTrade [])messageBean.getMessages().toArray(new DKTrade[messageCount]);
			String client = (String)clientid.get("subid");
			//Lock the first ticketID
			if(!lockManager.lock(client, dk[0].TicketID, LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE))
			{
				throw new Exception("Another user is working on collections");
			}
    		try
    		{
    			for(int i=0;i<messageCount;i++)
    			{
    				Ticket t = inbox.getInboundTicket(dk[i].getTicketID()); 
    				if( t ==  null) 
    				{
    					throw new Exception("Ticket not found for DKTrade with OrderID:" + dk[i].getOrderID() +" and ExecID " + dk[i].getExecID() +
    							" and TicketID:" + dk[i].getTicketID());
    				}
    			}
    			for(int i=0;i<messageCount;i++)
    			{    				
    				// Saving happens only after every ticket was found.
    				dconn.saveMessage(true, dk[i], (short)22);
    			}
    			for(int i=0;i<messageCount;i++)
    			{
    				MessageBinder.getInstance().handleDKTrade(dk[i], clientid);
    			}
    		}
    		finally
    		{
    			lockManager.unlock(client, dk[0].TicketID, LockManager.LockType.MESSAGE);
    		}
    	}
    }

    /**
     * Checks, saves and hands on order status requests with one shared SendingTime, in the same
     * order as order replaces.
     */
    private void sendInboundOrderStatus(Map clientid, MessageBean messageBean) throws Exception
    {
        int messageCount = messageBean.getMessages().size();
        if(messageCount > 0)
        {
            Inbox inbox = Inbox.getInstance();
            OrderStatus [] os = (OrderStatus [])messageBean.getMessages().toArray(new OrderStatus[messageCount]);
            String client = (String)clientid.get("subid");
            //Lock the first ticketID
            if(!lockManager.lock(client, os[0].TicketID, LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE))
            {
                throw new Exception("Another user is working on collections");
            }
            String utcTime = Dates.getFixUtcTimestamp();
            try
            {
                for(int i=0;i<messageCount;i++)
                {
                    Ticket t = inbox.getInboundTicket(os[i].getTicketID());
                    if( t ==  null)
                    {
                        throw new Exception("Ticket not found for OrderStatus with ClOrdID:" + os[i].getClOrdID() +" and TicketID:" + os[i].getTicketID());
                    }
                    os[i].setSendingTime(utcTime);
                }
                for(int i=0;i<messageCount;i++)
                {
                    dconn.saveMessage(true, os[i], (short)4);
                }
                for(int i=0;i<messageCount;i++)
                {
                    MessageBinder.getInstance().handleOrderStatusRequest(os[i], clientid);
                }
            }
            finally
            {
                lockManager.unlock(client, os[0].TicketID, LockManager.LockType.MESSAGE);
            }
        }
    }
    /**
     * Processes inbound executions under a TICKET lock on the first TicketID, then forwards them
     * to the client.
     */
    private void sendInboundExecution(Map clientid, MessageBean messageBean) throws Exception
    {
        String client = (String)clientid.get("subid");
        int messageCount = messageBean.getMessages().size();
        if(messageCount > 0)
        {
            Execution [] execution = (Execution [])messageBean.getMessages().toArray(new Execution[messageCount]);
            if(!lockManager.lock(client, execution[0].TicketID, LockManager.LockType.TICKET, LOCK_TIME_OUT_SINGLE))
            {
                throw new Exception("Another user is working on ticket: " + execution[0].TicketID);
            }
            try
            {
                // The first message's PossDuplicate and PossResend flags decide for the whole
                // batch. Repeats skip validation, the Inbox and server processing, but they are
                // still routed to the client.
                if(! (execution[0].isPossDuplicate() || execution[0].isPossResend())) {
                    for(int i=0;i<messageCount;i++)
                    {
                        // All executions are validated before any of them reaches the Inbox.
                        validateAndCorrectInboundExecution(execution[i]);
                    }
    
                    for (int i = 0; i < messageCount; i++) {
                        Inbox.getInstance().handleExecution(execution[i]);
                    }
    
                    //Serverside specific processing
                    serverDriver.processInboundMessages(clientid, messageBean);
                }
                //Forward to client
                route(execution);
            }
            finally
            {
                lockManager.unlock(client, execution[0].TicketID, LockManager.LockType.TICKET);
            }
        }
    }

    /**
     * Processes cancel rejects the same way as executions, but without the validation step.
     */
    private void sendInboundCancelReject(Map clientid, MessageBean messageBean) throws Exception
    {
        String client = (String)clientid.get("subid");
        int messageCount = messageBean.getMessages().size();
        if(messageCount > 0)
        {
            CancelReject [] cr = (CancelReject [])messageBean.getMessages().toArray(new CancelReject[messageCount]);
            if(!lockManager.lock(client, cr[0].TicketID, LockManager.LockType.TICKET, LOCK_TIME_OUT_SINGLE))
            {
                throw new Exception("Another user is working on ticket: " + cr[0].TicketID);
            }
            try
            {
                if (!(cr[0].isPossDuplicate() || cr[0].isPossResend())) {
                    for(int i=0;i<messageCount;i++)
                    {
                        Inbox.getInstance().handleCancelReject(cr[i]);
                    }
                    //Serverside specific processing
                    serverDriver.processInboundMessages(clientid, messageBean);
                }
                //Forward to client
                route(cr);
            }
            finally
            {
                lockManager.unlock(client, cr[0].TicketID, LockManager.LockType.TICKET);
            }
        }
    }

    /**
     * Forwards each message through the shared ZConnection in array order.
     */
    private void route(CancelReject [] cancelReject) throws Exception
    {
        ZConnection zconn = ZConnection.getInstance();
        int length = cancelReject.length;
        for(int i=0;i<length;i++)
        {
            zconn.processOutgoingCancelReject(cancelReject[i]);
        }
    }
    private void route(Execution [] execution) throws Exception
    {
        ZConnection zconn = ZConnection.getInstance();
        int length = execution.length;
        for(int i=0;i<length;i++)
        {
            zconn.processOutgoingExecution(execution[i]);
        }
    }    
    /**
     * The server driver runs first, so if it throws, the client side never sees the object.
     * Anything the client side throws, Errors included, is wrapped in a checked Exception.
     */
    public void sendObject(Map clientid, Object object) throws Exception
    {
    	serverDriver.processObject(clientid, object);
        try
        {
            ClientSideProcessor.getInstance().processObject(object);
        }
        catch(Throwable t)
        {
            throw new Exception(t);
        }
    }

    /**
     * A wave with no tickets leaves the result null, and processZOrderValidation then returns an
     * empty container.
     */
    private ValidatorResultMessageContainer validateWave(Map clientid, Wave w) throws Exception
    {
        Collection orders = new ArrayList();
        Vector tkts = w.getTickets();
        for(int j=0;j<tkts.size();j++)
        {
        	Message m = ((Ticket)tkts.get(j)).getOrder();
        	orders.add(m);
        }
        ValidatorResult ordersResult = null;
        // More than one order goes through the batch validate call; a single order uses the
        // single-message form.
        if(orders.size() > 1)
        {
        	ordersResult = getValidator().validate(orders, (short)1);
        }
        else if(orders.size() == 1)
        {
            ordersResult = getValidator().validate((Message)orders.iterator().next());
        }
        return processZOrderValidation(clientid, ordersResult, w);
    }

    private ValidatorResultMessageContainer validateOrders(Map clientid, List orders) throws Exception
    {
        int size = orders.size();
        // This is built before validation so the modified branch can log old values against new
        // ones. A repeated TicketID keeps only the last order.
        Map idToZOrder = new HashMap(size);
        ValidatorResult ordersResult = null;
        for(int j=0;j<size;j++)
        {
        	ZOrder order = (ZOrder)orders.get(j);
        	idToZOrder.put(order.TicketID, order);
        }
        if(orders.size() > 1)
        {
            ordersResult = getValidator().validate(orders, (short)1);
        }
        else if(orders.size() == 1)
        {
            ordersResult = getValidator().validate((Message)orders.iterator().next());
        }
        return processZOrderValidation(clientid, ordersResult, idToZOrder);
    }


    /**
     * An empty list gives a null result, which processOrderCancel receives as is.
     */
    private ValidatorResultMessageContainer validateOrderCancel(Map clientid, List orderCancel)   throws Exception
    {
        ValidatorResult ordersResult = null;
        if(orderCancel.size() > 1)
        {
            ordersResult = getValidator().validate(orderCancel, (short)3);
        }
        else if(orderCancel.size() == 1)
        {
            ordersResult = getValidator().validate((Message)orderCancel.iterator().next());
        }
        return processOrderCancel(clientid, ordersResult);
    }

    private ValidatorResultMessageContainer validateOrderReplace(Map clientid, List orderReplace) throws Exception
    {
        int size = orderReplace.size();
        // This keys the original replaces by TicketID before the validator sees them.
        Map idToOrderReplace = new HashMap(size);
        for(int j=0;j<size;j++)
        {
        	OrderReplace or  = (OrderReplace)orderReplace.get(j);
        	idToOrderReplace.put(or.TicketID,or);
        }
        ValidatorResult ordersResult = null;
        if(orderReplace.size() > 1)
        {
            ordersResult = getValidator().validate(orderReplace, (short)7);
        }
        else if(orderReplace.size() == 1)
        {
            ordersResult = getValidator().validate((Message)orderReplace.iterator().next());
        }
        return processOrderReplace(clientid, ordersResult, idToOrderReplace);
    }

    private void setSendingTime(Message message)
    {
        message.SendingTime = Dates.getFixUtcTimestamp();
    }
    /**
     * Each message gets its own timestamp call, unlike the single shared stamp used elsewhere.
     */
    private void setSendingTime(Collection messages)
    {
        Iterator iter = messages.iterator();
        while(iter.hasNext())
        {
            Message msg = (Message)iter.next();
            msg.SendingTime = Dates.getFixUtcTimestamp();
        }
    }
    /**
     * Applies validator results to the wave: drops invalid tickets, replaces modified ones, adds
     * new ones and keeps committed quantities per symbol. It returns the tickets to send.
     */
    private ValidatorResultMessageContainer processZOrderValidation(Map clientid, ValidatorResult vr, Wave w) throws Exception
    {
        // One stamp is shared by every order and ticket in this result.
        String utcTime = Dates.getFixUtcTimestamp();
        List tList = null;
        if(vr != null)
        {
        	tList = new ArrayList();
            Collection valids = vr.getValid();
            Iterator validIter = valids.iterator();
            while(validIter.hasNext())
            {
                ZOrder order = (ZOrder)validIter.next();
                order.setSendingTime(utcTime);
                setUserSubID(clientid, order);
    			Ticket t = w.getTicket(order.TicketID); 	
    			// A valid order keeps its existing ticket, which only gets the new sending time.
    			t.setLastSendingTime(utcTime);
    			tList.add(t);
            }
            // Invalid tickets are handled before modified and new ones, so their quantity is
            // released before the total checks below run.
            Map invalids = vr.getInvalid();
            Iterator invalidIter = invalids.keySet().iterator();
            while(invalidIter.hasNext())
            {
                ZOrder order = (ZOrder)invalidIter.next();
                order.setSendingTime(utcTime);
                setUserSubID(clientid, order);
    			Ticket t = w.getTicket(order.TicketID); 
    			w.removeTicket(t);
                WaveSymbolStatus wss = w.getSymbol(t.getSymbol());
                // The argument is a change, not a new total, since the checks below add such
                // values to getCommitedQuantity. Removing a 100-share ticket passes -100.
                if(wss != null)
                	wss.setCommitedShares(-t.getOrderQuantity());
                Object [] details = (Object[])invalids.get(order);
                String loggedString = "Removed ticket " + order.TicketID + ": " + (((String)details[1]));
    			Log.warning("ServerSideProcessor", "processZOrderValidation", loggedString);

            }
            Map mods = vr.getModified();
            Iterator modIter = mods.keySet().iterator();
            // This holds the net quantity change per symbol. Old 100 to new 150 and old 200 to new
            // 180 on one symbol give +50 - 20 = +30, checked once against the total.
            Map<String,Double> quantityChangeMap = new HashMap<String,Double>();
            while(modIter.hasNext())
            {
                ZOrder order = (ZOrder)modIter.next();
                order.setSendingTime(utcTime);
                setUserSubID(clientid, order);
                Ticket oldTkt = w.getTicket(order.TicketID); 
                w.removeTicket(oldTkt);
    			// A modified order replaces the old ticket with a fresh one bound to this wave.
    			Ticket t = new Ticket(order, w);
    			t.setWaveID(w.getID());
    			w.addTicket(t);
    			tList.add(t);
                //NO need to update totals here 
                WaveSymbolStatus wss = w.getSymbol(t.getSymbol());
                wss.setLimitPrice(t.getOrderPrice());
                wss.setOrderType(t.getOrdType());
                if(quantityChangeMap.containsKey(t.getSymbol()))
                {
                	Double value = quantityChangeMap.get(t.getSymbol());
                	quantityChangeMap.put(t.getSymbol(), value + t.getOrderQuantity() - oldTkt.getOrderQuantity());
                }
                else
                	quantityChangeMap.put(t.getSymbol(),t.getOrderQuantity() - oldTkt.getOrderQuantity());
                Object [] details = (Object[])mods.get(order);
                // details[0] holds reasons and details[1] holds descriptions, as parallel arrays
                // of the same length.
                Reason [] reasons = (Reason[])details[0];
                String [] descs = (String [])details[1];
                for(int j=0;j<reasons.length;j++)
                {
                    String formattedDesc = descs[j];
                    // Price and quantity changes get a description rebuilt from the old ticket and
                    // the new one. Other reasons keep the validator's text.
                    if(reasons[j] ==  Reason.PRICE_CHANGE)
                    {
                        formattedDesc = Reason.PRICE_CHANGE.getFormattedDesc(new Object[]{new Double(oldTkt.getOrderPrice()), new Double(t.getOrderPrice())});
                    }
                    else if(reasons[j] == Reason.QUANTITY_CHANGE)
                    {
                        formattedDesc = Reason.QUANTITY_CHANGE.getFormattedDesc(new Object[]{Quant.getDisplayQuantity(oldTkt.getOrderQuantity()), Quant.getDisplayQuantity(t.getOrderQuantity())});
                    }
                    formattedDesc = "Modified ticket " + order.TicketID + ": " + formattedDesc;
        			Log.warning("ServerSideProcessor", "processZOrderValidation", formattedDesc);
                }
            }
            //Change the committed quantity on the wave symbol
            Iterator<String> itr = quantityChangeMap.keySet().iterator();
            while(itr.hasNext())
            {
            	String symbol = itr.next();
            	Double changeQty = quantityChangeMap.get(symbol);
            	WaveSymbolStatus wss = w.getSymbol(symbol);
            	// This fails when committed 900 plus a change of +30 goes past a total of 920.
            	if(Quant.greater(changeQty + wss.getCommitedQuantity() ,wss.getTotalQuantity()))
    			{
    				throw new Exception("Validator cannot increase order Qty beyond the total quantity of the wave " + w.getID() +".Symbol " + symbol);
    			}
            	wss.setCommitedShares(changeQty);
            }
            //Add a check if the orderQty exceeds TotalQty
            Map news = vr.getNew();
            Iterator newIter = news.keySet().iterator();
            while(newIter.hasNext())
            {
                ZOrder order = (ZOrder)newIter.next();
                order.setSendingTime(utcTime);
                setUserSubID(clientid, order);
    			Ticket t = new Ticket(order, w);
    			WaveSymbolStatus wss = w.getSymbol(t.getSymbol());
    			// New orders may only use symbols the wave already holds.
    			if(wss == null)
    			{
    				throw new Exception("Validator cannot add a new symbol(" + t.getSymbol() +")");
    			}
    			w.addTicket(t);
    			tList.add(t);
    			wss.setLimitPrice(t.getOrderPrice());
    			wss.setOrderType(t.getOrdType());
    			// The new quantity is checked against the total before it is committed.
    			if( Quant.greater(t.getOrderQuantity() + wss.getCommitedQuantity(), wss.getTotalQuantity()))
    			{
    				throw new Exception("Validator cannot add new order for Symbol " + t.getSymbol() +". OrderQty makes CommittedQuantity to exceed TotalQuantity of the wave " + w.getID());
    			}
    			wss.setCommitedShares(t.getOrderQuantity());    			
                Object [] details = (Object[])news.get(order);
                String loggedString = "Added ticket " + order.TicketID + ": " + (((String)details[1]));
    			Log.warning("ServerSideProcessor", "processZOrderValidation", loggedString);
            }
            
            // The client copy carries the invalid, new and modified entries, but not the valid
            // list.
            ValidatorResult clientVR = new ValidatorResult();
            clientVR.getInvalid().putAll(vr.getInvalid());
            clientVR.getNew().putAll(vr.getNew());
            clientVR.getModified().putAll(vr.getModified());
        	ValidatorResultMessageContainer validatorResultMessageContainer = new ValidatorResultMessageContainer(clientVR, (short)1);
        	validatorResultMessageContainer.setTicketList(tList);
            return validatorResultMessageContainer;
        }
        // A null result, as with no orders, gives an empty result and no tickets.
        return new ValidatorResultMessageContainer(new ValidatorResult(),(short)1);
    }    
    
    /**
     * Does the same as the wave version but changes no wave state. It only stamps, logs and
     * collects the messages to send.
     */
    private ValidatorResultMessageContainer processZOrderValidation(Map clientid, ValidatorResult vr, Map ticketIDToZOrder) throws Exception
    {
        String utcTime = Dates.getFixUtcTimestamp();
        List orderList = null;
        if(vr != null)
        {
        	orderList = new ArrayList();
            Collection valids = vr.getValid();
            Iterator validIter = valids.iterator();
            while(validIter.hasNext())
            {
                ZOrder order = (ZOrder)validIter.next();
                order.setSendingTime(utcTime);
                setUserSubID(clientid, order);
                orderList.add(order);
            	
            }
            Map mods = vr.getModified();
            Iterator modIter = mods.keySet().iterator();
            while(modIter.hasNext())
            {
                ZOrder order = (ZOrder)modIter.next();
                order.setSendingTime(utcTime);
                setUserSubID(clientid, order);
                // The old order comes from the map built before validation, which supplies the old
                // price and quantity for the log.
                ZOrder oldOrder = (ZOrder)ticketIDToZOrder.get(order.TicketID);
                orderList.add(order);
                Object [] details = (Object[])mods.get(order);
                Reason [] reasons = (Reason[])details[0];
                String [] descs = (String [])details[1];
                for(int j=0;j<reasons.length;j++)
                {
                    String formattedDesc = descs[j];
                    if(reasons[j] ==  Reason.PRICE_CHANGE)
                    {
                        formattedDesc = Reason.PRICE_CHANGE.getFormattedDesc(new Object[]{new Double(oldOrder.Price), new Double(order.Price)});
                    }
                    else if(reasons[j] == Reason.QUANTITY_CHANGE)
                    {
                        // Quantities are logged raw here, while the wave version formats them with
                        // Quant.getDisplayQuantity.
                        formattedDesc = Reason.QUANTITY_CHANGE.getFormattedDesc(new Object[]{new Double(oldOrder.getOrderQuantity()), new Double(order.getOrderQuantity())});
                    }
                    formattedDesc = "Modified Order " + order.TicketID + ": " + formattedDesc;
        			Log.warning("ServerSideProcessor", "processZOrderValidation", formattedDesc);
                }
            }
            Map news = vr.getNew();
            Iterator newIter = news.keySet().iterator();
            while(newIter.hasNext())
            {
                ZOrder order = (ZOrder)newIter.next();
                order.setSendingTime(utcTime);
                setUserSubID(clientid, order);
                // New orders go out after valid and modified ones; invalid orders are logged but
                // never added to the list.
                orderList.add(order);
                Object [] details = (Object[])news.get(order);
                String loggedString = "Added order " + order.TicketID + ": " + (((String)details[1]));
    			Log.warning("ServerSideProcessor", "processZOrderValidation", loggedString);
            }
            Map invalids = vr.getInvalid();
            Iterator invalidIter = invalids.keySet().iterator();
            while(invalidIter.hasNext())
            {
                ZOrder order = (ZOrder)invalidIter.next();
                order.setSendingTime(utcTime);
                setUserSubID(clientid, order);
                Object [] details = (Object[])invalids.get(order);
                String loggedString = "Removed Order " + order.TicketID + ": " + (((String)details[1]));
    			Log.warning("ServerSideProcessor", "processZOrderValidation", loggedString);
            	
            }
            ValidatorResult clientVR = new ValidatorResult();
            clientVR.getInvalid().putAll(vr.getInvalid());
            clientVR.getNew().putAll(vr.getNew());
            clientVR.getModified().putAll(vr.getModified());
        	ValidatorResultMessageContainer validatorResultMessageContainer = new ValidatorResultMessageContainer(clientVR, (short)1);
        	validatorResultMessageContainer.setMessageList(orderList);
            return validatorResultMessageContainer;
        }
    	return new ValidatorResultMessageContainer(new ValidatorResult(),(short)1);
    }
}
