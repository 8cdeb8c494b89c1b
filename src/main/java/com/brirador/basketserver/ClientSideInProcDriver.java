/*
 * Client-side protocol driver that runs the server inside the same process. Each client call is
 * forwarded straight to the ServerSideProcessor singleton, usually together with the clientid map
 * that identifies the caller. Call init first to store that map and add the local IP addresses to
 * it. Call connect next, because connect is what sets serverSideProcessor. The full server startup
 * runs only on the first successful connect in the process, tracked by a static flag. Outgoing
 * waves and message beans are stamped with their initiator before they are passed on.
 */
package com.brirador.basketserver;

import com.brirador.base.AllocationAccount;
import com.brirador.base.Basket;
import com.brirador.base.BasketData;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.EditBasket;
import com.brirador.base.EditMessage;
import com.brirador.base.EditPosition;
import com.brirador.base.EditWSS;
import com.brirador.base.EditWave;
import com.brirador.base.MessageBean;
import com.brirador.base.Position;
import com.brirador.base.PositionKey;
import com.brirador.base.Ticket;
import com.brirador.base.Wave;
import com.brirador.message.IOI;
import com.brirador.message.Message;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.TradeMonitorHeartbeatMonitor;
import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.zclasses.UniqueValueIterator;
import com.brirador.zclasses.UserProfile;
import com.aldavio.io.RemoteCall;
import com.aldavio.io.RemoteResult;
import com.aldavio.message.utils.MessageSourceUtility;
import com.aldavio.plugin.PluginReplyEvent;
import com.aldavio.security.LicenseUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ClientSideInProcDriver extends AbstractClientSideProtocolDriver {
	/**
	 * Stays null until connect runs. Every forwarding method uses it directly, so calling one
	 * before connect throws NullPointerException.
	 */
	private ServerSideProcessor serverSideProcessor=null;
	/**
	 * Caller identity passed with most forwarded calls. The driver keeps the exact map object
	 * given to init, and init writes a key into it.
	 */
	private Map<String, String[]> clientid;

	public ClientSideInProcDriver() throws Throwable
	{
	    super();  
	  
	}
	
	public void init(Map<String, String[]> clientid) {
		this.clientid = clientid;
		String[] ips = null;
		try {
			ips = LicenseUtil.getLocalIPs();
		}catch(Throwable t) {
			ips = new String[]{};
		} finally {
			// This put runs whether or not the lookup failed. If the lookup throws, the map gets
			// an empty array and init itself does not throw.
			clientid.put("CALLER_IP_ADDRESSES", ips);
		}
		
	}
	
	/**
	 * Static, so all driver instances share it. Once any instance has connected, later connect
	 * calls on any instance only fetch the processor.
	 */
	private static boolean invoked = false;
	
	public void connect() throws Throwable{
		if(invoked) { //only run once
			serverSideProcessor = ServerSideProcessor.getInstance();
			return;
		}
		
	    // In a process not configured as the server, connect also loads the FX quote manager, the
	    // trade monitor heartbeat listener and plugins, and starts the server driver. In server
	    // mode only ServerSideConnection.setup runs.
	    if (PropertyFile.getInstance().isServer() == false) {
		    ZConnection.getInstance().loadFXQuoteManager();
		    ServerStartupProcess.setupTradeMonitorHeartbeatListener();
			// Setup the ServerSideConnection
		    ServerSideConnection.setup();
	        Log.debug("ClientSideInProcDriver", "connect", "ServerSideDriver loaded.");

	     //init
		     ServerSideConnection.getProtocolDriver().startUp(); 
		     Log.debug("ClientSideInProcDriver", "connect", "ServerSideDriver started.");

		     TradeMonitorHeartbeatMonitor.getInstance().initTradeMonitorHeartbeat();
		     
		     ZConnection.getInstance().loadPlugins(); 
	    } else {
			ServerSideConnection.setup();
	    	Log.notice("ClientSideInProcDriver", "connect", "Server side setup() called");
	    }
	     // Until serverSideProcessor is set, every method below that uses it fails on
	     // null.
	     serverSideProcessor = ServerSideProcessor.getInstance();
			 
	     // Set only after every step has succeeded. If any step throws, the next connect repeats
	     // the whole startup sequence.
	     invoked=true;
	}
	
    /**
     * Does nothing and leaves the invoked flag set, so a later connect only fetches the processor
     * and does not restart the server.
     */
    public void disconnect() throws Throwable
    {
    }
    
    /**
     * Returns a new empty map on every call; no health data is gathered in this driver.
     */
    public Map getSystemHealthStatus() throws Exception {
		return new HashMap();
	}

    /**
     * Returns the same Basket object that was passed in, not anything the processor produces.
     */
    public Basket sendBasket(Basket b) throws Throwable
	{
		 serverSideProcessor.sendBasket(clientid, b);
		return b; 
	}
    
    
	public Basket createBasket(BasketData basketData) throws Throwable {
		return serverSideProcessor.createBasket(clientid, basketData);
			 
	}
	
    /**
     * Returns the account that was passed in, as sendBasket does.
     */
    public AllocationAccount basketAllocationAccountAdded(String basketID, AllocationAccount acct) throws Throwable
    {
		
		 serverSideProcessor.basketAllocationAccountAdded(clientid, basketID,acct); 
		return acct;
    }
    
    /**
     * Each ticket's order in the wave is stamped with its initiator before forwarding, and the
     * argument wave is returned.
     */
    public Wave sendWave(Wave w) throws Throwable
	{
    	setMessageInitiator(w);
			serverSideProcessor.sendWave(clientid, w);
	    return w;
	}
    
    
	public Wave[] sendWave(Wave[] waves) throws Throwable
	{
		setMessageInitiator(waves);
		serverSideProcessor.sendWave(clientid, waves);
		return waves;
	}
	
	public Basket[] getBaskets() throws Throwable
	{
		return serverSideProcessor.getBaskets(clientid);
	}

    /**
     * Runs on the calling thread. The stamping happens here and again inside sendWave.
     */
    public void asyncSendWave(Wave w) throws Throwable
    {
    	setMessageInitiator(w);
        	sendWave(w);
    }
    
    public void asyncSendWave(Wave[] waves) throws Throwable
    {
    	setMessageInitiator(waves);
    	sendWave(waves);
    }
    
    public void basketSymbolAdded(String basketName, BasketSymbolStatus symbolStatus) throws Throwable
    {

    	serverSideProcessor.basketSymbolAdded(clientid, basketName, symbolStatus);
    }
    
    public void basketSymbolAdded(String basketName, BasketSymbolStatus[] symbolStatuses) throws Throwable
    {

    	serverSideProcessor.basketSymbolAdded(clientid, basketName, symbolStatuses);
    }


	public void basketSymbolDeleted(String basketName, String symbol) throws Throwable
	{

		serverSideProcessor.basketSymbolDeleted(clientid, basketName, symbol);
		
	}

	public void basketSymbolDeleted(String basketName, String[] symbol) throws Throwable
	{

		serverSideProcessor.basketSymbolDeleted(clientid,basketName,symbol);
		
	}
	
	public void basketEdited(String basketName, EditBasket editBasket) throws Throwable
	{

		serverSideProcessor.basketEdited(clientid, basketName, editBasket);
		
	}
	
	
	public void basketSymbolEdited(String basketName, EditBSS editBSS) throws Throwable
	{
	
		serverSideProcessor.basketSymbolEdited(clientid, basketName, editBSS);
		
	}
	
	
	public void basketSymbolEdited(String basketName, EditBSS[] editBSS) throws Throwable
	{

		serverSideProcessor.basketSymbolEdited(clientid, basketName, editBSS);
		
	}
	
	
	public void waveSymbolEdited(final String basketId, final String waveId, final EditWSS[] editWssArray) throws Throwable {

		 serverSideProcessor.waveSymbolEdited(clientid, basketId, waveId, editWssArray);

	}
	
	public void waveEdited(String basketId, String waveId, EditWave editWave) throws Throwable {   
		
		
	   serverSideProcessor.waveEdited(clientid, basketId, waveId, editWave);
		
	}
	
	/**
	 * Returns at once; this driver has nothing to check.
	 */
	public void ping() throws Throwable
	{
		
	}
	
	public void sendOpeningPosition(Position[] position) throws Throwable
	{

		serverSideProcessor.sendOpeningPosition(clientid, position);   
		
	}
	
	public void openingPositionEdited(EditPosition[] position) throws Throwable
	{
	
		serverSideProcessor.openingPositionEdited(clientid, position);
		
	}
	
	public void openingPositionDeleted(PositionKey[] posKeys) throws Throwable
	{

		serverSideProcessor.openingPositionDeleted(clientid, posKeys);
		
	}
	
	public Position[] getOpeningPositions() throws Throwable   
	{

		return serverSideProcessor.getOpeningPositions(clientid);
		
	}
	
	public void sendObject(Object o) throws Throwable
	
	{
		
		serverSideProcessor.sendObject(clientid, o);  
		
	}
	
	/**
	 * Loads the collections from the database through BasketLoader into the shared ZConnection,
	 * then notifies the listener on the calling thread. A null listener is allowed. If loading
	 * throws, the listener is not called.
	 */
	public void getCollections(ICollectionsLoadListener collectionsLoadListener) throws Throwable
	{
	   Log.info("ClientSideInProcDriver", "getCollections", "ENTER");
		BasketLoader.loadCollections(ZConnection.getInstance());
		if(collectionsLoadListener!=null)
		{
			collectionsLoadListener.collectionsLoaded();
		}	
	   Log.info("ClientSideInProcDriver", "getCollections", "EXIT");
	}
	
 public void unArchiveBaskets(String targetClientSubId,    
						 String[] basketIDs, 
						 boolean preserveBasketNames,  
						 String optionalLogFileNameRoot)
												throws Throwable
 {
 	
	serverSideProcessor.unArchiveBaskets(clientid, targetClientSubId, basketIDs,   
								preserveBasketNames, optionalLogFileNameRoot);
	  
 	
 }
	
 public void importArchivedData(String archiveFileRoot) throws Throwable
 {
 	
	 serverSideProcessor.importArchivedData(clientid, archiveFileRoot);
	 
 	
 }
 
 public String[] getArchivedFiles() throws Throwable
 {
	 return serverSideProcessor.getArchivedFiles(clientid);
	  
 }
 
	
  
   public void basketAllocationAccountEdited(String basketid, AllocationAccount allocationAccount) throws Throwable {
	
		serverSideProcessor.basketAllocationAccountEdited(clientid, basketid, allocationAccount);
		
		
	} 
   
   
   public void basketAllocationAccountsDeleted(String basketID, List accounts) throws Throwable
   {
   	
	   serverSideProcessor.basketAllocationAccountsDeleted(clientid, basketID, accounts);  
	   
   	
   }
   

 public void connectTarget(String localCompID, String remoteComID) throws Throwable
 {
 	
	serverSideProcessor.connectTarget(clientid, localCompID, remoteComID);
	 
 	
 }
	
 public void endOfDay(String localCompID, String remoteComID) throws Throwable 
 {
 	
	 serverSideProcessor.endOfDay(clientid, localCompID, remoteComID);
 
 	
 }

 public void setInboundMessageSeqNo(String localCompID, String remoteComID, int seqNo) throws Throwable
 {
 	
	 serverSideProcessor.setInboundMessageSeqNo(clientid, localCompID, remoteComID, seqNo);
 }
 
 public void setOutboundMessageSeqNo(String localCompID, String remoteComID, int seqNo) throws Throwable
 {
 	
	 serverSideProcessor.setOutboundMessageSeqNo(clientid, localCompID, remoteComID, seqNo);
 }
 
 public int[] getMessageSeqNo(String localCompID, String remoteComID) throws Throwable
 {
 	
	return serverSideProcessor.getMessageSeqNo(clientid, localCompID, remoteComID);
	  
 }
 
 public void doArchiving()throws Throwable
 {
 	
	 serverSideProcessor.doArchiving(clientid);
 	
 }
 
 public void deleteInboundOrders(String[] ticketIDs) throws Throwable
 {
 	serverSideProcessor.deleteInboundOrders(clientid, ticketIDs);
 	
 }

 
 public String[] getServerStatus(String xsl)  throws Throwable
 {
     return serverSideProcessor.getServerStatus(clientid, xsl);	
 }

 
 public void doNetworkTest(int numMessages, int sizeInKBytes)  throws Throwable{
 	serverSideProcessor.testNetwork(clientid, numMessages, sizeInKBytes);
 }
 
 public String[][] getUnarchivedBaskets(boolean preserveBasketNames, String optionalLogFileNameRoot)  throws Throwable
 {
	 return serverSideProcessor.getUnarchivedBaskets(clientid, preserveBasketNames,optionalLogFileNameRoot);
 }
 
 public void unCommitWave(String basketID, String waveID) throws Throwable {
	 serverSideProcessor.unCommitWave(clientid, basketID, waveID);
 }
 
 /**
  * Reads the status from ServerStartupProcess rather than serverSideProcessor, so it does not
  * depend on connect having set that field.
  */
 public TradeMonitorStatusMessage getTradeMonitorStatus()  throws Exception {
	   return ServerStartupProcess.getTradeMonitorStatus();
 }

public void sendOutboundMessages(MessageBean messageBean) throws Throwable {
	setMessageInitiator(messageBean);
	serverSideProcessor.sendOutboundMessages(clientid, messageBean);
}
/**
 * Performs the same call as sendOutboundMessages, on the calling thread.
 */
public void asyncSendOutboundMessages(MessageBean messageBean) throws Throwable {
	setMessageInitiator(messageBean);
	serverSideProcessor.sendOutboundMessages(clientid, messageBean);
}
public void sendInboundMessages(MessageBean messageBean) throws Throwable {
	setMessageInitiator(messageBean);
	serverSideProcessor.sendInboundMessages(clientid, messageBean);
}
/**
 * Calls sendInboundMessages, which stamps the messages a second time before forwarding.
 */
public void asyncSendInboundMessages(MessageBean messageBean) throws Throwable {
	setMessageInitiator(messageBean);
	sendInboundMessages(messageBean);
}

/**
 * Validator parameters are passed without the caller's clientid.
 */
public void setValidatorParams(Map params) throws Throwable {
	serverSideProcessor.setValidatorParams(params);
}

@SuppressWarnings("rawtypes")
public Map getValidatorParams() throws Throwable {
	return serverSideProcessor.getValidatorParams();
}

public void basketDeleted(String basketName) throws Throwable
{

	serverSideProcessor.basketDeleted(clientid, basketName);
	
}

public void basketDeleted(String[] basketNames) throws Throwable
{

	serverSideProcessor.basketDeleted(clientid, basketNames);
	
}


public void deleteIOI(IOI[] iois, boolean inbound) throws Throwable {
	serverSideProcessor.deleteIOI(clientid, iois, inbound);

}//end deleteIOI()

	public void archive(String[] basketNames) throws Throwable {
	   serverSideProcessor.archive(clientid, basketNames);  	
	}

	/**
	 * Gets the locked objects from the server.
	 */

	public LockedObjects getLockedObjects() throws Exception {
		return serverSideProcessor.getLockedObjects();  
	}
	
    
	/**
	 * The caller is identified by the ZConnection user's sub-ID rather than by the clientid map.
	 */
	public LockedObjects forceUnlock(LockedObjects objectsToUnlock) throws Exception {
		return serverSideProcessor.forceUnlock(
				ZConnection.getInstance().getUserProfile().getSubId(), objectsToUnlock);
	
        
	}
	
    public void archiveInboundTickets(List tickets) throws Exception {
    	
    	serverSideProcessor.archiveInboundTickets(clientid, tickets);
    	
   }
    
    /**
     * Handled by static ServerSideUtil methods rather than the processor, as is
     * invokeServerSideProxy.
     */
    public Object ConfigUtil(Object o) throws Throwable 
	{
		return ServerSideUtil.ConfigUtil(o);

	}

    /**
     * This and the lookups that follow pass only their own arguments, with no clientid.
     */
    public Map getCustomerAccounts(String subid, String compid) throws Throwable
	{
		return serverSideProcessor.getCustomerAccounts(subid, compid);

	}
    
    public List getCustomColumns(String columnType, String matchKey) throws Throwable
	{
		return serverSideProcessor.getCustomColumns(columnType, matchKey);

	}
    
    public List getStagingMessages(String fileName) throws Throwable
	{
		return serverSideProcessor.getStagingMessages(fileName);

	}

	public long getLowerBoundUniqueId(int numberOfIds, short msgType) throws Throwable {
		return serverSideProcessor.getLowerBoundUniqueId(numberOfIds,msgType);
	}

	public List getDestinations(String sourceId) throws Throwable {
		return serverSideProcessor.getDestinations(sourceId);
	}

	public UserProfile getUserProfile(String username, String password) throws Throwable {
		
		return serverSideProcessor.getUserProfile(username,password);
	}

	/**
	 * Does nothing in this driver.
	 */
	public void publishInboundTickets() 	throws Throwable {
	}
	
	public void sendFile(String fileName, String fileContent, int type) throws Throwable{
		serverSideProcessor.processFile(fileName, fileContent, type);
	}

	public String[] getSharedUsers(String userId) throws Throwable {
		String[] users = serverSideProcessor.getSharedUsers(userId);
		return users;
	}

	public Object invokeSecurityMaster(Object smObject) throws Throwable
	{
		return serverSideProcessor.invokeSecurityMaster(smObject);
	}

	public Object invokeServerSideProxy(Object smObject)
			throws Throwable {
		return ServerSideUtil.invokeServerSideProxy(smObject);
	}

	/**
	 * The reply is discarded; the method body is empty.
	 */
	public void sendPluginEventReply(PluginReplyEvent pluginReplyEvent, String requestId)throws Throwable {
		
	}

	public void editMessages(EditMessage[] editMessageArray) throws Throwable {
		serverSideProcessor.editMessages(clientid, editMessageArray);	
	}

	public UniqueValueIterator allocateUniqueValues(short key) throws Exception {
		return serverSideProcessor.allocateUniqueValues(key);
	}

	public RemoteResult executeRemoteCall(RemoteCall remoteCall) throws Throwable {
		return serverSideProcessor.executeRemoteCall(remoteCall);
	}

	/**
	 * msgBean must not be null. A null message list is skipped, and otherwise every message is
	 * stamped.
	 */
	public void setMessageInitiator(MessageBean msgBean){
		List<Message> msgs = msgBean.getMessages();
		if(msgs != null){
			for(Message msg: msgs){
				MessageSourceUtility.setMessageInitiator(msg);
			}
		}
	}
	/**
	 * A null array is skipped. Null entries are passed to the single-wave overload, which ignores
	 * them.
	 */
	public void setMessageInitiator(Wave[] waves){
		if(waves != null){
			for(Wave wave: waves){
				setMessageInitiator(wave);
			}
		}
	}
	/**
	 * Only the order of each non-null ticket is stamped. A null wave or a null ticket list is
	 * skipped.
	 */
	public void setMessageInitiator(Wave wave){
		if (wave != null) {
			Vector<Ticket> tickets = wave.getTickets();
			if (tickets != null) {
				for (Ticket ticket : tickets) {
					if(ticket != null){
						ZOrder order = ticket.getOrder();
						MessageSourceUtility.setMessageInitiator(order);
					}	
				}
			}
		}
	}
	

}
