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
import com.brirador.base.Wave;
import com.brirador.zclasses.UniqueValueIterator;
import com.brirador.zclasses.UserProfile;
import com.aldavio.io.RemoteCall;
import com.aldavio.io.RemoteResult;
import com.aldavio.plugin.PluginReplyEvent;

import java.rmi.Remote;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IRemoteServer extends Remote
{
   public ConnectResult connect(Map cargo) throws Exception;

   public void disconnect(Map cargo) throws Exception;

   public void getCollections(Map cargo) throws Exception;

   public TradeMonitorStatusMessage getTradeMonitorStatus() throws Exception;

   public Map getSystemHealthStatus() throws Exception;

   public Basket[] getBaskets(Map cargo) throws Exception;

   public void sendBasket(Map cargo, Basket basket) throws Exception;

   public void createBasket(Map cargo, BasketData newBasket) throws Exception;

   public void sendWave(Map cargo, Wave wave) throws Exception;

   public void sendWave(Map cargo, Wave[] wave) throws Exception;

   public void basketSymbolAdded(Map cargo, String basketName, BasketSymbolStatus bssAdd) throws Exception;

   public void basketSymbolAdded(Map cargo, String basketName, BasketSymbolStatus[] basketSecurities) throws Exception;

   public void basketSymbolDeleted(Map cargo, String basketName, String symbol) throws Exception;

   public void basketSymbolDeleted(Map cargo, String basketName, String[] symbol) throws Exception;

   public void basketDeleted(Map cargo, String basketName) throws Exception;

   public void basketDeleted(Map cargo, String[] basketNames) throws Exception;

   public void archive(Map cargo, String[] basketNames) throws Exception;

   public void basketEdited(Map cargo, String basketName, EditBasket editBasket) throws Exception;

   public void basketSymbolEdited(Map cargo, String basketName, EditBSS editedValues) throws Exception;

   public void basketSymbolEdited(Map cargo, String basketName, EditBSS[] editedValues) throws Exception;

   public void basketAllocationAccountAdded(Map cargo, String basketName, AllocationAccount newAccount) throws Exception;

   public void basketAllocationAccountEdited(Map cargo, String basketName, AllocationAccount editedAccount) throws Exception;

   public void basketAllocationAccountsDeleted(Map cargo, String basketName, List allocationAccounts) throws Exception;

   public Map getLockedBaskets() throws Exception;

   public void ping(Map cargo) throws Exception;

   public void sendOpeningPosition(Map cargo, Position[] positions) throws Exception;

   public void openingPositionEdited(Map cargo, EditPosition[] positions) throws Exception;

   public void openingPositionDeleted(Map cargo, PositionKey[] positionKeys) throws Exception;

   public Position[] getOpeningPositions(Map cargo) throws Exception;

   public void deleteIOI(Map cargo, String[] bookingId, boolean orderDelete) throws Exception;

   /**   Returns a Set of session ids which represent client applications that are connected to the Basket Server. */
   public Set<String> getConnectedUsers() throws Exception;

   /**
    * Sends an arbitrary object to the server.
    *
    * @param cargo
    * @param object
    * @throws Exception
    */
   public void sendObject(Map cargo, Object object) throws Exception;

   public void unArchiveBaskets(Map cargo, String symbol, String[] basketNames, boolean returningBaskets, String fileName) throws Exception;
   public void importArchivedData(Map cargo, String fileName) throws Exception;

   /**
    *
    * This method fetches the list of currently defined archive files.
    *
    * @param cargo
    * @return the list of archive files, sorted by name
    * @throws Exception
    */
   public String[] getArchivedFiles(Map cargo) throws Exception;

   public void connectTarget(Map cargo, String target, String username) throws Exception;

   /***
    *
    * This sends an endOfDay request to the server
    *
    * @param cargo
    * @param date
    * @throws Exception if there are any problems
    */
   public void endOfDay(Map cargo, String date, String username) throws Exception;

   /**
    * sets the InBound (FIX) SeqNo for given Session
    *
    * @param cargo
    * @param sessionName
    * @param seqNo
    * @throws Exception
    */
   public void setInboundMessageSeqNo(Map cargo, String sessionName, String seqType, int seqNo) throws Exception;

   /**
    * sets the OutBound (FIX) SeqNo for given Session
    *
    * @param cargo
    * @param sessionName
    * @param seqNo
    * @throws Exception
    */
   public void setOutboundMessageSeqNo(Map cargo, String sessionName, String seqType, int seqNo) throws Exception;

   /**
    * fetches the smallest Inbound & OutBound SeqNo higher than requested limit
    *
    * @param cargo
    * @param sessionName
    * @param seqLimit
    * @return
    * @throws Exception
    */
	public int[] getMessageSeqNo(Map cargo, String sessionName, String seqLimit) throws Exception;

	/**
	 * Initiates a server-side database archiving operation.
	 *
	 * @param map
	 * @throws Exception
	 */
	public void doArchiving(Map map) throws Exception;

	public void deleteInboundOrders(Map cargo, String[] bssIds) throws Exception;

	/**
	 * This method exposes the server's current status, that is, how it would appear
	 * to internal clients such as the Long-Running Wave Monitor or External Message Queue
	 * Monitor. The caller may request an individual component's status, or choose
	 * ALL, in which case all server status messages are returned.
	 *
	 * @param map
	 * @param component one of the QuerableComponent types, or USER_NAME_ALL
	 * @return array of status message strings
	 * @throws Exception
	 */
	public String[] getServerStatus(Map map, String component) throws Exception;

	public void testNetwork(Map map, int messageSize, int messageCount) throws Exception;

	/**
	 * returns array of all unarchived baskets - includes filtration
	 * @param map
	 * @param getSymbols
	 * @param filter
	 * @return
	 * @throws Exception
	 */
	public String[][] getUnarchivedBaskets(Map map, boolean getSymbols, String filter) throws Exception;

	/**
	 * Uncommit the specified wave by rolling the weights back to their previous values, and
	 * deleting the wave altogether. Does not attempt to modify any portfolio positions so long as
	 * the weights have not been restricted by portfolio capacity, which would not be the case for any
	 * wave that was a candidate for uncommitting, since by definition uncommitting would not occur
	 * if the wave had been executed.
	 *
	 * @param map
	 * @param basketName
	 * @param waveName
	 * @throws Exception
	 */
	public void unCommitWave(Map map, String basketName, String waveName) throws Exception;

	public void sendOutboundMessages(Map cargo, MessageBean bean) throws Exception;

	public void sendInboundMessages(Map cargo, MessageBean bean) throws Exception;

	public void setValidatorParams(Map map) throws Exception;

	public Map getValidatorParams() throws Exception;

	public void waveSymbolEdited(Map cargo, String basketName, String waveName, EditWSS[] editedValues) throws Exception;

   public LockedObjects getLockedObjects() throws Exception;

   public LockedObjects forceUnlock(String userId, LockedObjects lockedObjects) throws Exception;

   /**
    * Archives the provided set of inbound order tickets
    *
    * @param cargo
    * @param keyFields
    * @throws Exception
    */
   public void archiveInboundTickets(Map cargo, List keyFields) throws Exception;

   public void waveEdited(Map cargo, String basketName, String waveName, EditWave editedValues) throws Exception;

   /**
    * fetches a list of account names along with their description.
    * @param market
    * @param clientId
    * @return a Map of account -> resource key
    * @throws Exception
    */
   public Map getCustomerAccounts(String market, String clientId) throws Exception;

   /**
    * fetches the custome column settings from DB for given key
    * @param userId the key for column setting data
    * @param customColViewName the name of the view pertaining to the column setting.
    * @return list of heapItems
    * @throws Exception
    */
   public List getCustomColumns(String userId, String customColViewName) throws Exception;

   public List getStagingMessages(String accountName) throws Exception;

    public long getLowerBoundUniqueId(int uniqueValueType, short allocationSize) throws Exception;

    public List getDestinations(String user) throws Exception;

    public UserProfile getUserProfile(String clientId, String allocator) throws Exception;

   public void publishInboundTickets(Map cargo) throws Exception;

   public void processFile(String path, String fileName, int filter) throws Exception;

   public String[] getSharedUsers(String portfolioName) throws Exception;

   /**
    * custom call
    * @param request
    * @return
    * @throws Exception
    */
   public Object ConfigUtil(Object request) throws Exception;

   /**
    * custom call
    * @param request
    * @return
    * @throws Exception
    */
   public Object invokeSecurityMaster(Object request) throws Exception;

   /**
    * invokeServerSideProxy custom call
    * @param request
    * @return
    * @throws Exception
    */
   public Object invokeServerSideProxy(Object request) throws Exception;

   public void handlePluginEventReply(PluginReplyEvent msg, String session) throws Exception;

   public void editMessages(Map cargo, EditMessage[] editedValues) throws Exception;
   
   public UniqueValueIterator allocateUniqueValues(short count) throws Exception;
   
   public RemoteResult executeRemoteCall(RemoteCall rc) throws Exception;

   	public void executeOnServer(String code) throws Exception;
   	
}
