package com.brirador.basketserver;
import com.brirador.base.Basket;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.EditBasket;
import com.brirador.base.EditMessage;
import com.brirador.base.MessageBean;
import com.brirador.base.MessageEditedEvent;
import com.brirador.base.Position;
import com.brirador.base.PositionEvent;
import com.brirador.base.PositionImpl;
import com.brirador.base.PositionImplFactory;
import com.brirador.base.PositionKey;
import com.brirador.base.Ticket;
import com.brirador.basketserver.filter.ClientFilterProvider;
import com.brirador.config.validators.ValidatorResult;
import com.brirador.events.SystemEventManager;
import com.brirador.message.IOI;
import com.brirador.message.Message;
import com.brirador.message.SymbolMessage;
import com.brirador.sahara.communicator.MessageNotifier;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.Destination;
import com.brirador.utils.ArchiveManager;
import com.brirador.utils.BasketCollection;
import com.brirador.utils.IDBServerAdapter;
import com.brirador.utils.Inbox;
import com.brirador.utils.Log;
import com.brirador.utils.PositionCollection;
import com.brirador.utils.SecurityMaster;
import com.brirador.utils.StringUtils;
import com.brirador.utils.TicketUtility;
import com.brirador.utils.WireMethod;
import com.brirador.utils.db.SessionFactory;
import com.brirador.utils.iois.IndicationCollection;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.zclasses.UniqueValueIterator;
import com.brirador.zclasses.UserProfile;
import com.aldavio.io.RegistrySource;
import com.aldavio.io.RemoteCall;
import com.aldavio.io.RemoteResult;
import com.aldavio.plugin.PluginEventService;
import com.aldavio.plugin.PluginManager;
import com.aldavio.plugin.PluginReplyEvent;
import com.aldavio.plugin.ServerSidePluginEventService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public final class ServerSideProcessor {

    public static final String EOL = System.getProperty("line.separator");
    
    private IServerSideProtocolDriver serverDriver;
    private LockManager lockManager;
    
    private long LOCK_TIME_OUT_SINGLE;

  private String className = "ServerSideProcessor";
  static IDBServerAdapter dconn = null;

  public void sendInboundMessages(Map clientid, MessageBean messageBean) throws Exception {
    Log.notice(className,"sendInboundMessages","Sending InboundMessages:"+messageBean.toString());
    switch (messageBean.getMessageType()) {
      case 1:  sendInboundOrder(clientid,messageBean);            break;
      case 2:  sendInboundExecution(clientid,messageBean);        break;
      case 3:  sendInboundOrderCancel(clientid,messageBean);      break;
      case 4:  sendInboundOrderStatus(clientid,messageBean);      break;
      case 6:  sendInboundCancelReject(clientid,messageBean);     break;
      case 7:  sendInboundOrderReplace(clientid,messageBean);     break;
      case 22: sendInboundDKTrade(clientid,messageBean);          break;
      default: break;
    }
  }

 
  public void setValidatorParams(Map paramsMap) throws Exception {
      try{ getValidator().setParams(paramsMap); }
      catch (Throwable t){ throw new Exception(t.getMessage(),t); }
  }

  
  public Map getValidatorParams() throws Exception {
      try{ return getValidator().getParams(); }
      catch (Throwable t){ throw new Exception(t.getMessage(),t); }
  }
 
   private void lockBaskets(Map clientID, String[] basketIDs, String errorMessage) {
       String client = (String) clientID.get("subid");
       for (int i = 0; i < basketIDs.length; i++) {
           boolean lockResult = false;
           try {
               lockResult =lockManager.lock(client,basketIDs[i],LockManager.LockType.BASKET,LOCK_TIME_OUT_SINGLE); 
           } catch (Throwable t) {
               unlockBaskets(client,basketIDs,i);
               throw (new RuntimeException(errorMessage));
           }
           if (!lockResult) {
               unlockBaskets(client,basketIDs,i);
               throw (new RuntimeException(errorMessage));
           }
       }       
   }

    private void lockBaskets(String client, String[] basketIDs, String errorMessage) {
        for (int i = 0; i < basketIDs.length; i++) {
            boolean lockResult = false;
            try {
                lockResult =
                    lockManager.lock(client, basketIDs[i], LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE);
            } catch (Throwable t) {
                unlockBaskets(client, basketIDs, i);
                throw (new RuntimeException(errorMessage));
            }
            if (!lockResult) {
                unlockBaskets(client, basketIDs, i);
                throw (new RuntimeException(errorMessage));
            }
        }
    }
 
   
   private void unlockBaskets(Map clientID, String[] basketIDs) {
	   String client = (String) clientID.get("subid");
       unlockBaskets(client,basketIDs,basketIDs.length);
   }
   
   private void unlockBaskets(String client, String[] basketIDs, int length) {
       for (int j = 0; j < length; j++) {
           try {
               lockManager.unlock(client,basketIDs[j]);
           } catch (Throwable e) {
               //do nothing, fall through
           }
       }       
   }

   private void lockIOIs(Map clientID, IOI[] iois, String errorMessage) {
        String client = (String) clientID.get("subid");
        for (int i = 0; i < iois.length; i++) {
            boolean lockResult = false;
            try {
                lockResult =
                    lockManager.lock(client, IndicationCollection.getKey(iois[i]), LockManager.LockType.MESSAGE,
                        LOCK_TIME_OUT_SINGLE);
            } catch (Throwable t) {
                unlockIOIs(client, iois, i);
                throw (new RuntimeException(errorMessage));
            }
            if (!lockResult) {
                unlockIOIs(client, iois, i);
                throw (new RuntimeException(errorMessage));
            }
        }
    }


    private void unlockIOIs(Map clientID, IOI[] iois) {
        String client = (String) clientID.get("subid");
        unlockIOIs(client, iois, iois.length);
    }


    private void unlockIOIs(String client, IOI[] iois, int length) {
        for (int j = 0; j < length; j++) {
            try {
                lockManager.unlock(client, IndicationCollection.getKey(iois[j]), LockManager.LockType.MESSAGE);
            } catch (Throwable e) {
                //do nothing, fall through
            }
        }
    }


    public LockedObjects forceUnlock(String clientID, LockedObjects objectsToUnlock) {
        logLockedObjects("Client " + clientID + " requests to release the locks on the following objects:",
            objectsToUnlock);
        lockManager.forceUnlock(objectsToUnlock);
        Log.notice("ServerSideProcessor", "forceUnlock", "Locks were released.");
        return getLockedObjects();
    }
    
    
    public LockedObjects getLockedObjects() {
        return lockManager.getLockedObjects();
    }
        
    
	public void  archiveInboundTickets(Map clientid,List ticketids) throws Exception{
    String client=(String)clientid.get("subid");
    Log.notice(className,"archiveInboundTickets","CLIENTID : "+client+" .Archiving tickets "+ticketids);
		if(lockManager.lock(client, (String)ticketids.get(0), LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE)){
        	try {
                 //First validate that the tickets may be archived
                 TicketUtility.validateInboundTicketToArchive(ticketids);
                 // Then remove the archived inbound tickets from memory
                 TicketUtility.removeArchivedInboundTickets(ticketids);
                 //Then update DB from memory.
                 dconn.archiveInboundTickets(ZConnection.getInstance().getUserProfile().getSubId(),ticketids);
                 
                 if (PropertyFile.getInstance().isFlatFileOn()) {
                    ArchiveManager.doArchiving(); //archive db to flatfiles too
                 }
                 //Finally notify the server driver
				 serverDriver.inboundOrdersArchived(clientid,ticketids);
        	} finally {
        	    lockManager.unlock(client, (String)ticketids.get(0), LockManager.LockType.TICKET);
        	}
      } else {
		    throw new Exception("Another user is working on ticket: " + (String)ticketids.get(0));
		  }
	}

   public Map getCustomerAccounts(String subid, String compid) throws Exception {
      return  SessionFactory.getUserSession().getCustomerAccounts(subid, compid);
   }

   public List getCustomColumns(String compid, String subid) throws Exception {
                return dconn.getCustomColumns(compid, subid);
   }
   
   public List getStagingMessages(String subid) throws Exception {
       return dconn.getStagingMessages(subid);
   }
   
    
   public long getLowerBoundUniqueId(int messages, short msgType) throws Exception {
   	    throw new Exception("getLowerBound.... unsupported");
   }

   public List getDestinations(String userid) throws Exception {
   		Destination[] dests = SessionFactory.getUserSession().getDestinations(userid);
   		List l= Arrays.asList(dests);
   		return l;
   }

   public UserProfile getUserProfile(String username, String password) throws Exception {
       return UserProfile.getUserProfile(username,password);
   }

   /**
    * Holds a validator result with its message type and the related tickets and messages.
    */
  private class ValidatorResultMessageContainer {
      private List<Ticket> ticketList = new ArrayList<Ticket>();
      private List<SymbolMessage> messageList = new ArrayList<SymbolMessage>();
      private ValidatorResult vr;
      private short msgType; 
      
      ValidatorResultMessageContainer(ValidatorResult vr,short msgType){
          this.vr=vr;
          this.msgType=msgType;
      }
      short getMessageType(){return msgType;}
      
      ValidatorResult getValidatorResult(){return vr;} 
      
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
  
  public void processFile(String fileName, String content, int type) throws Exception {
     if (1 == type) {
       ClientFilterProvider.loadFilter(fileName,content);
     }
  }
  
   public String[] getSharedUsers(String subId) throws Exception{
   		return SessionFactory.getUserSession().getSharedUsers(subId);
   }
   
	public Object invokeSecurityMaster(Object obj) throws Exception {
		if(obj instanceof WireMethod) {
			WireMethod wm = (WireMethod)obj;
			SecurityMaster s = SecurityMaster.getInstance();
			Method m =(s.getClass()).getMethod(wm.method,wm.parmType);
			return m.invoke(s,wm.args);
		}
		return null;
	}
 	
	private void setUserSubID(Map clientid, SymbolMessage message) {
	    String subid = (String) clientid.get("subid");
	    if (!StringUtils.isNullOrWhitespace(subid)) {
    	    message.setUserDefinedField(-970, subid);    
	    } else {
    	    Log.notice(className,"setUserSubID","No subid to stamp for message: "+message.toRawString());
	    }
	}
 	
   public void handlePluginEventReply(PluginReplyEvent replyEvent, String messageId) throws Exception {
       PluginEventService service = PluginManager.getInstance().getPluginService();
       if (service instanceof ServerSidePluginEventService) {
           ServerSidePluginEventService serverPluginEventService = (ServerSidePluginEventService) service;
           serverPluginEventService.pluginReplyEventReceived(replyEvent,messageId);
       }
   }
   
   public  void refresh() throws Exception {
       // Deletes all baskets and inbound orders on the clients' side
       BasketCollection c = ZConnection.getBasketStore();
       String[] basketIds = new String[c.size()];
       synchronized (c) {
           Iterator it = c.values().iterator();
           int i = 0;
           while (it.hasNext()) {
               Basket b = (Basket) it.next();
               basketIds[i++] = b.getID();
           }
       }
       try {
           lockBaskets("server", basketIds, "Another user is working the basket(s). Please try again.");
           serverDriver.basketDeleted(new HashMap(), basketIds, false,null);
       } finally {
           unlockBaskets("server",basketIds, basketIds.length);
       }
       Map clientID=new HashMap();
       clientID.put("subid", "server");
       MessageNotifier messageNotifier=ZConnection.getInstance().getNotifier();
       Ticket[] inboundTickets=null;
       try{
           while(!messageNotifier.blockInboxMessages())
               Thread.sleep(1000);
           inboundTickets=Inbox.getInstance().getTickets();   
       }finally{
           messageNotifier.unblockInboxMessages();
       }
       String[] inboundOrderIds=null;
       if (inboundTickets == null) {
           inboundOrderIds = new String[0];
       }
       else {
           inboundOrderIds = new String[inboundTickets.length];
           for (int i = 0; i < inboundOrderIds.length; i++) {
               inboundOrderIds[i] = inboundTickets[i].getID();
           }
       }
       if (inboundOrderIds.length > 0) {
           serverDriver.inboundOrdersDeleted(clientID, inboundOrderIds);
       }
   }
      
    private void updatePositions(BasketSymbolStatus[] bss) throws Exception{                       
        PositionCollection pc =  ZConnection.getPositionCollection();
        ArrayList positions=new ArrayList();
        synchronized(pc){
            int length = bss.length;
            PositionKey pkey;
            PositionImpl posImpl;
            for(int i=0; i<length; i++){
                pkey= new PositionKey(bss[i].getCustomer(),bss[i].getAccount(),bss[i].getStrategy(),bss[i].getSymbol());
                posImpl=(PositionImpl)pc.get(pkey);
                if(posImpl==null)
                    positions.add(PositionImplFactory.createPosition(bss[i].getCustomer(),bss[i].getAccount(),bss[i].getStrategy(),bss[i].getSymbol(),0.0,0.0));
            }
            if(positions.size()>0){
                Position[] pos=(Position[])positions.toArray((Position[])new com.brirador.base.Position[]{});
                pc.firePositionAdded(new PositionEvent(pos));
                dconn.savePosition(ZConnection.getInstance().getUserProfile().getSubId(),pos);
            }
        }
    }
    
    private void updatePositionsOnBasketEdit(Basket basket,EditBasket editBasket) throws Exception{ 
        String customer=(String)editBasket.get("a");
        String  account=(String)editBasket.get("b");
        String strategy=(String)editBasket.get("c");
        if ((customer != null) || (account != null) || (strategy != null)) {
            if (customer == null) {
                customer = basket.getCustomerName();
            }
            if (account == null) {
                account = basket.getAccountNO();
            }
            if (strategy == null) {
                strategy = basket.getStrategy();
            }
            
            PositionCollection pc =  ZConnection.getPositionCollection();
            ArrayList positions=new ArrayList();
            Vector symbols=basket.getStatusSymbols();
            synchronized(pc){
                int size = symbols.size();
                PositionKey pkey;
                PositionImpl posImpl;
                for(int i=0; i<size; i++){
                    BasketSymbolStatus bss=(BasketSymbolStatus)symbols.get(i);
                    pkey= new PositionKey(customer,account,strategy,bss.getSymbol());
                    posImpl=(PositionImpl)pc.get(pkey);
                    if(posImpl==null)
                        positions.add(PositionImplFactory.createPosition(customer,account,strategy,bss.getSymbol(),0.0,0.0));
                }
                if(positions.size()>0){
                    Position[] pos=(Position[])positions.toArray((Position[])new com.brirador.base.Position[]{});
                    pc.firePositionAdded(new PositionEvent(pos));
                    dconn.savePosition(ZConnection.getInstance().getUserProfile().getSubId(),pos);
                }
            }
        }
    }
    
    public void updatePositionsOnBSSEdit(Basket b,EditBSS[] editBSS) throws Exception {
        PositionCollection pc =  ZConnection.getPositionCollection();
        ArrayList positions=new ArrayList();
        synchronized(pc){
            int length=editBSS.length;
            PositionKey pkey;
            PositionImpl posImpl;
            for(int i=0;i<length;i++){
                if(editBSS[i].isSymbolEdited()){
                    pkey=new PositionKey(b.getCustomerName(),b.getAccountNO(),b.getStrategy(),editBSS[i].getNewSymbol());
                    posImpl=(PositionImpl)pc.get(pkey);
                    if(posImpl==null)
                            positions.add(PositionImplFactory.createPosition(b.getCustomerName(),b.getAccountNO(),b.getStrategy(),editBSS[i].getNewSymbol(),0.0,0.0));
                }
            }
            if(positions.size()>0){
                Position[] pos=(Position[])positions.toArray((Position[])new com.brirador.base.Position[]{});
                pc.firePositionAdded(new PositionEvent(pos));
                dconn.savePosition(ZConnection.getInstance().getUserProfile().getSubId(),pos);
            }
        }  
    }
    
    public void editMessages(Map clientID, EditMessage[] editMessageArray)throws Exception{
        String callerID=(String)clientID.get("CALLER_ID");
        Log.notice(className,"editMessages","callerid : "+callerID+" .Editing "+editMessageArray.length+" Messages");
    	MessageEditor editor=new MessageEditor(editMessageArray);
        Map<Message,Integer> msgDirMap=editor.edit();
        dconn.updateMessage(msgDirMap);
        serverDriver.editMessages(clientID,editMessageArray);
        for(EditMessage editMessage:editMessageArray){
            SystemEventManager.getInstance().onMessageEditedEvent(new MessageEditedEvent(editMessage));
        }
    }
    
    public UniqueValueIterator allocateUniqueValues(short messageType) throws Exception {
        Log.notice(className,"allocateUniqueValues","getting UniqueValueIterator for messageType "+messageType);
    	return UniqueValuesIteratorSource.getInstance().createUniqueValueIterator(dconn,messageType);
    }
    
    public RemoteResult executeRemoteCall(RemoteCall remoteCall) throws Exception {
        RemoteResult remoteResult = new RemoteResult();
        try {
            Object object = RegistrySource.getRegistry().get(remoteCall.getId());
            if (object == null) {
                remoteResult.setThrowable(new RuntimeException("No remote object registered with specified ID."));
            } else {
                Method method = object.getClass().getMethod(remoteCall.getMethodName(), remoteCall.getParameterTypes());
                Object returnValue = method.invoke(object, remoteCall.getArguments());
                remoteResult.setReturnValue(returnValue);
            }
        } catch (Throwable t) {
            remoteResult.setThrowable(t);
        }
        return remoteResult;
    }
    
    private void notifyValidatorResult(ValidatorResultMessageContainer validatorResultMessageContainer,Map clientid) throws Exception{
        if(validatorResultMessageContainer!=null){
            ValidatorResult clientVR = validatorResultMessageContainer.getValidatorResult();
            short msgType = validatorResultMessageContainer.getMessageType();
            switch(msgType){
                case 1:
                    if(clientVR.getInvalidSize()>0||clientVR.getNewSize()>0||clientVR.getModifiedSize()>0){
                    	 serverDriver.notifyValidatorResult(clientid, clientVR,msgType);
                    }
                    break;
                case 3:
                    if(clientVR.getInvalidSize()>0){
                    	 serverDriver.notifyValidatorResult(clientid, clientVR,msgType);
                    }
                    break;
               case 7:
                    if(clientVR.getInvalidSize()>0||clientVR.getModifiedSize()>0){
                   	 	serverDriver.notifyValidatorResult(clientid, clientVR,msgType);
                    }
                    break;
            }
        }
    }
    
    private void logLockedObjects(String message, LockedObjects lockedObjects) {
        StringBuffer sb = new StringBuffer();
        sb.append(message);
        sb.append(EOL);
        logList(sb, "Basket", lockedObjects.getLockedBasketIDList());
        logList(sb, "Ticket", lockedObjects.getLockedTicketIDList());
        logList(sb, "Message", lockedObjects.getLockedMessageIDList());
        Log.notice("UnlockObjectMediator", "logLockedObjects", sb.toString());
    }
    
    
    private void logList(StringBuffer sb, String type, List list) {
        for (int i = 0; i < list.size(); i++) {
            LockedObjects.LockedItem item = (LockedObjects.LockedItem) list.get(i);
            sb.append("  ");
            sb.append(type);
            sb.append(": ");
            sb.append(item.getId());
            sb.append(" (");
            sb.append(item.getOwner());
            sb.append(")");
            sb.append(EOL);
        }
    }
    
    private void populateBSS(Basket b,BasketSymbolStatus[] bsss) {
        if(b!=null && bsss!=null){
            String basketID=b.getID();
            for(BasketSymbolStatus bss:bsss){
                if(bss!=null){
                    bss.setBasketID(basketID);
                    bss.setBaskets(b);                
                }
            }
        }
    }
    
   
}
