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
import com.brirador.message.IOI;
import com.brirador.zclasses.UniqueValueIterator;
import com.brirador.zclasses.UserProfile;
import com.aldavio.io.RemoteCall;
import com.aldavio.io.RemoteResult;
import com.aldavio.plugin.PluginReplyEvent;

import java.util.List;
import java.util.Map;

/**
 * A client's side of a protocol between a client and the basket server: what a client asks of
 * the server. init gives the client's identity ("subid", "compid"); connect comes before any
 * other request.
 */
public interface IClientSideProtocolDriver {

	void init(Map<String, String[]> clientid);

	Object ConfigUtil(Object o) throws Throwable;

	UniqueValueIterator allocateUniqueValues(short key) throws Exception;

	void archive(String[] basketNames) throws Throwable;

	void archiveInboundTickets(List tickets) throws Exception;

	void asyncSendInboundMessages(MessageBean messageBean) throws Throwable;

	void asyncSendOutboundMessages(MessageBean messageBean) throws Throwable;

	void asyncSendWave(Wave w) throws Throwable;

	void asyncSendWave(Wave[] waves) throws Throwable;

	AllocationAccount basketAllocationAccountAdded(String basketID, AllocationAccount acct) throws Throwable;

	void basketAllocationAccountEdited(String basketid, AllocationAccount allocationAccount) throws Throwable;

	void basketAllocationAccountsDeleted(String basketID, List accounts) throws Throwable;

	void basketDeleted(String basketName) throws Throwable;

	void basketDeleted(String[] basketNames) throws Throwable;

	void basketEdited(String basketName, EditBasket editBasket) throws Throwable;

	void basketSymbolAdded(String basketName, BasketSymbolStatus symbolStatus) throws Throwable;

	void basketSymbolAdded(String basketName, BasketSymbolStatus[] symbolStatuses) throws Throwable;

	void basketSymbolDeleted(String basketName, String symbol) throws Throwable;

	void basketSymbolDeleted(String basketName, String[] symbol) throws Throwable;

	void basketSymbolEdited(String basketName, EditBSS editBSS) throws Throwable;

	void basketSymbolEdited(String basketName, EditBSS[] editBSS) throws Throwable;

	void connect() throws Throwable;

	void connectTarget(String localCompID, String remoteComID) throws Throwable;

	Basket createBasket(BasketData basketData) throws Throwable;

	void deleteIOI(IOI[] iois, boolean inbound) throws Throwable;

	void deleteInboundOrders(String[] ticketIDs) throws Throwable;

	void disconnect() throws Throwable;

	void doArchiving() throws Throwable;

	void doNetworkTest(int numMessages, int sizeInKBytes) throws Throwable;

	void editMessages(EditMessage[] editMessageArray) throws Throwable;

	void endOfDay(String localCompID, String remoteComID) throws Throwable;

	RemoteResult executeRemoteCall(RemoteCall remoteCall) throws Throwable;

	LockedObjects forceUnlock(LockedObjects objectsToUnlock) throws Exception;

	String[] getArchivedFiles() throws Throwable;

	Basket[] getBaskets() throws Throwable;

	void getCollections(ICollectionsLoadListener collectionsLoadListener) throws Throwable;

	List getCustomColumns(String columnType, String matchKey) throws Throwable;

	Map getCustomerAccounts(String subid, String compid) throws Throwable;

	List getDestinations(String sourceId) throws Throwable;

	LockedObjects getLockedObjects() throws Exception;

	long getLowerBoundUniqueId(int numberOfIds, short msgType) throws Throwable;

	int[] getMessageSeqNo(String localCompID, String remoteComID) throws Throwable;

	Position[] getOpeningPositions() throws Throwable;

	String[] getServerStatus(String xsl) throws Throwable;

	String[] getSharedUsers(String userId) throws Throwable;

	List getStagingMessages(String fileName) throws Throwable;

	Map getSystemHealthStatus() throws Exception;

	TradeMonitorStatusMessage getTradeMonitorStatus() throws Exception;

	String[][] getUnarchivedBaskets(boolean preserveBasketNames, String optionalLogFileNameRoot) throws Throwable;

	UserProfile getUserProfile(String username, String password) throws Throwable;

	Map getValidatorParams() throws Throwable;

	void importArchivedData(String archiveFileRoot) throws Throwable;

	Object invokeSecurityMaster(Object smObject) throws Throwable;

	Object invokeServerSideProxy(Object smObject) throws Throwable;

	void openingPositionDeleted(PositionKey[] posKeys) throws Throwable;

	void openingPositionEdited(EditPosition[] position) throws Throwable;

	void ping() throws Throwable;

	void publishInboundTickets() throws Throwable;

	Basket sendBasket(Basket b) throws Throwable;

	void sendFile(String fileName, String fileContent, int type) throws Throwable;

	void sendInboundMessages(MessageBean messageBean) throws Throwable;

	void sendObject(Object o) throws Throwable;

	void sendOpeningPosition(Position[] position) throws Throwable;

	void sendOutboundMessages(MessageBean messageBean) throws Throwable;

	void sendPluginEventReply(PluginReplyEvent pluginReplyEvent, String requestId) throws Throwable;

	Wave sendWave(Wave w) throws Throwable;

	Wave[] sendWave(Wave[] waves) throws Throwable;

	void setInboundMessageSeqNo(String localCompID, String remoteComID, int seqNo) throws Throwable;

	void setMessageInitiator(MessageBean msgBean);

	void setMessageInitiator(Wave wave);

	void setMessageInitiator(Wave[] waves);

	void setOutboundMessageSeqNo(String localCompID, String remoteComID, int seqNo) throws Throwable;

	void setValidatorParams(Map params) throws Throwable;

	void unArchiveBaskets(String targetClientSubId, String[] basketIDs, boolean preserveBasketNames, String optionalLogFileNameRoot) throws Throwable;

	void unCommitWave(String basketID, String waveID) throws Throwable;

	void waveEdited(String basketId, String waveId, EditWave editWave) throws Throwable;

	void waveSymbolEdited(String basketId, String waveId, EditWSS[] editWssArray) throws Throwable;
}
