/*
 * Handles client and FIX-side requests against the server's shared stores of baskets, waves,
 * tickets, positions, IOIs and allocations, all reached through ZConnection, with one lazily built
 * instance handed out by getInstance. sendOutboundMessages and sendInboundMessages switch on the
 * bean's message type to reach the private handlers. Order, cancel and replace lists pass through
 * the pluggable Validator, and a ValidatorResultMessageContainer carries the surviving tickets or
 * messages plus a copy of the verdict, which both filters what is stored and decides what
 * notifyValidatorResult reports. Besides LockManager, two monitors are shared across handlers:
 * basketLoadLocker for symbol creation and cancelReplaceLock for pending cancel/replace checks.
 * The getCollections methods replay state between an opening and a closing LoadMessage, holding
 * the matching notifier stream while each collection is copied.
 */
package com.brirador.basketserver;
import com.brirador.base.Basket;
import com.brirador.base.BasketData;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.MessageBean;
import com.brirador.base.Ticket;
import com.brirador.base.TicketComparator;
import com.brirador.base.Wave;
import com.brirador.basketserver.filter.ClientFilterProcessor;
import com.brirador.basketserver.filter.ClientFilterProvider;
import com.brirador.basketserver.filter.IClientFilter;
import com.brirador.config.validators.Validator;
import com.brirador.config.validators.ValidatorResult;
import com.brirador.message.OrderList;
import com.brirador.message.SymbolMessage;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.FixConnectionStatus;
import com.brirador.server.IFixConnectionStatus;
import com.brirador.server.IFixConnectionStatusListener;
import com.brirador.utils.BasketCollection;
import com.brirador.utils.FixEngineStateInfo;
import com.brirador.utils.IDBServerAdapter;
import com.brirador.utils.Inbox;
import com.brirador.utils.Log;
import com.brirador.utils.SecurityMaster;
import com.brirador.utils.TicketUtility;
import com.brirador.utils.db.SessionFactory;
import com.brirador.utils.gui.ResourceBundleAccess;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.utils.properties.configuration.ServerPropertyConfigurations;
import com.aldavio.user.metrics.UserMetrics;
import com.aldavio.user.metrics.UserMetricsSource;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import com.aldavio.base.BasketProcessUtilities;
import com.aldavio.destination.DestinationCriticalAlertUtility;
import com.aldavio.exception.AllocationError;
import com.aldavio.exception.BasketError;
import com.aldavio.io.RegistrySource;
import com.aldavio.io.RemoteCall;
import com.aldavio.io.RemoteResult;
import com.aldavio.plugin.PluginEventService;
import com.aldavio.plugin.PluginManager;
import com.aldavio.plugin.PluginReplyEvent;
import com.aldavio.plugin.ServerSidePluginEventService;
import com.brirador.base.Allocation;
import com.brirador.base.AllocationAccount;
import com.brirador.base.AllocationException;
import com.brirador.base.BasketEvent;
import com.brirador.base.BasketException;
import com.brirador.base.EditBSS;
import com.brirador.base.EditBasket;
import com.brirador.base.EditMessage;
import com.brirador.base.EditPosition;
import com.brirador.base.EditWSS;
import com.brirador.base.EditWave;
import com.brirador.base.FillInfo;
import com.brirador.base.MessageBinder;
import com.brirador.base.MessageEditedEvent;
import com.brirador.base.Position;
import com.brirador.base.PositionEvent;
import com.brirador.base.PositionImpl;
import com.brirador.base.PositionImplFactory;
import com.brirador.base.PositionKey;
import com.brirador.base.Quant;
import com.brirador.base.WaveSymbolStatus;
import com.brirador.config.validators.ValidatorResult.Reason;
import com.brirador.events.SystemEventManager;
import com.brirador.main.ResourceValidator;
import com.brirador.message.AllocationAck;
import com.brirador.message.BidRequest;
import com.brirador.message.BidResponse;
import com.brirador.message.CancelReject;
import com.brirador.message.CustomMessage;
import com.brirador.message.DKTrade;
import com.brirador.message.Execution;
import com.brirador.message.IOI;
import com.brirador.message.ListCancelRequest;
import com.brirador.message.ListExecute;
import com.brirador.message.ListStatus;
import com.brirador.message.ListStatusRequest;
import com.brirador.message.ListStrikePrice;
import com.brirador.message.Message;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderReplace;
import com.brirador.message.OrderStatus;
import com.brirador.message.SettlementInstructions;
import com.brirador.neuron.client.AllocationController;
import com.brirador.sahara.communicator.MessageNotifier;
import com.brirador.server.Destination;
import com.brirador.server.MessageSequenceNumberTable;
import com.brirador.utils.AllocationCollection;
import com.brirador.utils.ArchiveManager;
import com.brirador.utils.PositionCollection;
import com.brirador.utils.StringUtils;
import com.brirador.utils.TicketCollection;
import com.brirador.utils.WireMethod;
import com.brirador.utils.format.Dates;
import com.brirador.utils.iois.IndicationCollection;
import com.brirador.utils.iois.IndicationCounter;
import com.brirador.utils.server.AssignAcquireHandlerFactory;
import com.brirador.utils.server.IAssignAcquireHandler;
import com.brirador.utils.unsolicitedfills.IUnsolicitedMessageCollection;
import com.brirador.zclasses.GroupManager;
import com.brirador.zclasses.UniqueValueIterator;
import com.brirador.zclasses.UserProfile;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This is the server side class that return all processed information to the
 * client.
 * This is the processor for all incoming/outgoing messages or
 * Objects from/to clients.
 *
 * Each edit handler follows the same pattern: take a LockManager lock, apply the change to the
 * in-memory store, persist it through dconn, then forward it through serverDriver. A lock that is
 * not granted raises an exception, and no change is made.
 *
 * Pushes the server's current state to clients as a bracketed run of load messages, and routes
 * outgoing order messages through the ZConnection singleton.
 */
@SuppressWarnings("unchecked")
public final class ServerSideProcessor {

	/**
	 * Platform line separator, used to join lines in the resource-conflict report built by
	 * getServerStatus and in the locked-object log built by logLockedObjects and logList.
	 */
	public static final String EOL = System.getProperty("line.separator");

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * processor to threads that read the field without entering the synchronized block.
	 */
	private static volatile ServerSideProcessor singleton;

	/**
	 * Protocol driver taken once in the constructor. Every change clients must see is forwarded
	 * through it; the FIX status listener tests it for null before each use.
	 */
	private IServerSideProtocolDriver serverDriver;

	// Prevent multiple access to the same resource
	private LockManager lockManager;

	/**
	 * Cached provider; getValidator asks it for a validator on every call instead of keeping the
	 * validator itself, so each validation uses whatever the provider returns at that moment.
	 */
	private ValidatorProvider validatorProvider;

	// Time in ms to wait for a lock
	/**
	 * Timeout passed to every lock call in this class.
	 * Timeout passed to every single-basket lock request in this class.
	 */
	private long LOCK_TIME_OUT_SINGLE;

	// Time in ms to wait for a lock
	private static final long LOCK_TIME_OUT_BASKET = 100;

	private static final long REPEAT_BASKET_SEND_DELAY = 1000;

	/**
	 * Used purely as a monitor by sendOutboundOrderCancel and sendOutboundOrderReplace. Each
	 * handler tests a ticket for a pending cancel or replace and binds its own message inside this
	 * block, so the test and the bind of one handler do not interleave with those of the other.
	 */
	private String cancelReplaceLock = "cancelReplaceLock";

	/**
	 * Source name passed to most Log calls in this class.
	 */
	private String className = "ServerSideProcessor";

	/**
	 * Ordering used by route(Ticket[]) to sort tickets before sending. The constructor sets it
	 * from ComparatorProvider and substitutes a TicketComparator when none is configured.
	 */
	private Comparator comparator;

	/**
	 * User whose shared users are read into clientIdSet by the constructor.
	 */
	private final String SERVER = "server";

	/**
	 * Filled once in the constructor from the user session's shared users of SERVER; it stays
	 * empty when that lookup throws, since the failure is only logged.
	 */
	private Set clientIdSet = new HashSet();

	// DB Connection
	static IDBServerAdapter dconn = null;

	/**
	 * Last FIX connection status seen by the listener registered in the constructor.
	 * getCollections replays it to each loading client. Both the listener and getCollections
	 * synchronize on this object, so an update and a replay never overlap.
	 */
	private FixConnectionStatus cachedFixConnectionStatus = new FixConnectionStatus();
	/**
	 * SimpleDateFormat keeps internal state between calls; its only use is inside userConnected,
	 * within the block synchronized on the user metrics object.
	 */
	private SimpleDateFormat loginTimeFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * This is read once when the instance is built. Changing the property afterwards has no
	 * effect.
	 * Read once when the processor is built, so a property change takes effect only for a new
	 * instance. It caps how many items go into one load message.
	 * Read once when the object is built. The property default applies when the key is absent.
	 */
	private final int loadMessageBatchSize = PropertyFile.getInstance()
			.getInteger(ServerPropertyConfigurations.SERVER_PROPERTY.LOAD_MESSAGE_BATCH_SIZE.getKey(), 
					(Integer) ServerPropertyConfigurations.SERVER_PROPERTY.LOAD_MESSAGE_BATCH_SIZE.getDefaultValue());

	private static final String EXTERNAL = "External";
	private static final String STRIKE_SOURCE = "STRIKE_SOURCE";

	// Constructor
	private ServerSideProcessor() {

		// Obtained before the listener below is registered, because that listener forwards every
		// status change to this driver.
		serverDriver = ServerSideConnection.getProtocolDriver();
		lockManager = new LockManager();
		// Registers lockManager as a listener on the basket store, so the same manager that every
		// handler locks through also receives the store's events.
		ZConnection.getBasketStore().addListener(lockManager);
		try {

			// The trade database adapter class is named in the property file and built
			// reflectively through its no-argument constructor. Any failure is logged and rethrown
			// unchecked, so the construction in getInstance fails, singleton stays null and a
			// later getInstance call tries again.
			dconn = (IDBServerAdapter) Class.forName(PropertyFile.getInstance().getTradeDatabaseClassName()).newInstance();

		} catch (Exception ex) {

			Log.alert("ServerSideProcessor()", "()", ex);
			throw new RuntimeException(ex);
		}

		// Reads the single-object lock timeout from the property file, with 10000 as the default
		// argument; most handler lock calls in this class pass this value.
		LOCK_TIME_OUT_SINGLE = PropertyFile.getInstance().getBasketServerLockTimeOutSingle(10000);
		validatorProvider = ValidatorProvider.getInstance();

		try {	
			// A user session that is missing or not ready is not fatal: the exception is logged as
			// a warning and clientIdSet simply stays empty.
			String[] users = SessionFactory.getUserSession().getSharedUsers(SERVER);
			for (int i = 0; i < users.length; i++) {
				clientIdSet.add(users[i]);
			}
		} catch (Exception e) {
			Log.warning(className, "<init>", "UserSession not initialized", e);
		}

		// A null from ComparatorProvider falls back to TicketComparator, so comparator is non-null
		// once the constructor finishes.
		comparator = ComparatorProvider.getComparator();
		if(comparator==null){
			comparator = new TicketComparator();	
			Log.warning(className, "<init>", "Problem in loading custom comparator, defaulting to TicketComparator");
		}

		// Each status change is copied into cachedFixConnectionStatus and forwarded to the driver
		// while holding that object's monitor. A Throwable from the driver is logged and
		// swallowed, so it does not propagate back into FixEngineStateInfo's notification.
		FixEngineStateInfo.getInstance().addFixConnectionStatusListener(new IFixConnectionStatusListener() {

			public void statusChanged(IFixConnectionStatus fixConnectionStatus) {
				synchronized(cachedFixConnectionStatus) {
					cachedFixConnectionStatus.update(fixConnectionStatus);
					try {
						if (serverDriver != null) {
							serverDriver.statusChanged(fixConnectionStatus);
						}
					}catch (Throwable t) {
						Log.error("ServerSideProcessor.FixConnectionStatusListener", "statusChanged", t);
					}
				}
			}
		});

	}

	// Single instance
	public static ServerSideProcessor getInstance() {

		// First check skips the class lock entirely once the processor exists; most calls take
		// only this path.
		if (singleton == null) {

			// Double checked locking
			synchronized (ServerSideProcessor.class) {

				// Second check inside the lock stops two threads that both saw null from each
				// building a processor.
				if (singleton == null) {

					singleton = new ServerSideProcessor();
				}
			}
		}

		return singleton;
	}

	/**
	 * Fetches the validator afresh on each call rather than caching it in a field.
	 */
	private Validator getValidator() {
		return validatorProvider.getValidator();
	}

	public void lockAll() {

		lockManager.lockAll();
	}

	/**
	 * Builds one notice line for a connect or reconnect. Example: subid "u1", type "connected" and
	 * ips {"a","b"} give Client 'u1' connected from { a, b }. One address gives "from a." and none
	 * gives "from an unknown IP address."
	 */
	private void logConnectString(String subid, String type, String[] ips) {

		if (ips == null) {

			// A null array is treated as empty so it reaches the unknown-address branch instead of
			// failing on length.
			ips = new String[0];
		}

		StringBuffer sb = new StringBuffer("Client '");
		sb.append(subid);
		sb.append("' ");
		sb.append(type);
		sb.append(" from ");

		if (ips.length == 0) {

			sb.append("an unknown IP address.");

		} else if (ips.length == 1) {

			sb.append(ips[0]);
			sb.append(".");

		} else {

			sb.append("{ ");
			sb.append(ips[0]);

			for (int i = 1; i < ips.length; i++) {
				sb.append(", ");
				sb.append(ips[i]);
			}

			sb.append(" }.");
		}

		Log.notice("ServerSideProcessor", "connected", sb.toString());
	}

	/**
	 * Records the user name, a comma-separated IP list and the connect time in user metrics under
	 * the subid. The three writes run inside the metrics object's monitor, so they do not
	 * interleave with other code that synchronizes on it.
	 */
	private void userConnected(String subid, String[] ips){
		UserMetrics userMetrics = UserMetricsSource.getUserMetricsSource().getUserMetrics();
		synchronized (userMetrics){ 
			userMetrics.setValue(subid, "User", subid);
			StringBuilder sb = new StringBuilder();
			// A null ips array leaves the IPs value as an empty string rather than throwing.
			for (int i=0; ips != null && i<ips.length; i++){
				if (i>0){
					sb.append(", ");
				}
				sb.append(ips[i]);
			}
			userMetrics.setValue(subid, "IPs", sb.toString());
			userMetrics.setValue(subid, "Connected", loginTimeFormatter.format(new Date()));
		}	
	}

	/**
	 * Logs the connection and reposts the cached server status. A secondary server then gets
	 * status 2 published to clients; any other client is recorded in user metrics, so secondary
	 * servers are not added there.
	 */
	public void connected(String compid, String subid, String[] ips, boolean secondaryServer) {

		logConnectString(subid, "connected", ips);
		ServerStartupProcess.getInstance().postCachedServerStatus();
		if (secondaryServer) {
			publishSecondaryServerStatus(2, "Secondary Basket Server connected.");
		} else {
			userConnected(subid, ips);
		}
	}

	/**
	 * Same flow as connected; only the log verb and the published status text differ.
	 */
	public void reconnect(String compid, String subid, String[] ips, boolean secondaryServer) {

		logConnectString(subid, "reconnected", ips);
		ServerStartupProcess.getInstance().postCachedServerStatus();
		if (secondaryServer) {
			publishSecondaryServerStatus(2, "Secondary Basket Server reconnected.");
		}else {
			userConnected(subid, ips);
		}
	}

	/**
	 * For a secondary server status 1 is published whether the disconnect was graceful or not;
	 * only the message text differs between the two branches.
	 */
	public void disconnected(String subid, boolean gracefulDisconnect, boolean secondaryServer) {

		if (gracefulDisconnect) {

			Log.notice("ServerSideProcessor", "disconnected", "Client '" + subid + "' disconnected.");
			if (secondaryServer) {
				publishSecondaryServerStatus(1, "Secondary Basket Server is shut down.");
			}

		} else {

			Log.notice("ServerSideProcessor", "disconnected", "Lost connection to client '" + subid + "'.");
			if (secondaryServer) {
				publishSecondaryServerStatus(1, "Primary basket server lost connection to secondary.");
			}

		}

		// Runs for every disconnect, graceful or not and secondary or not: lockManager is told the
		// client left and the client's metrics entry is removed.
		lockManager.clientDisconnected(subid);
		UserMetricsSource.getUserMetricsSource().getUserMetrics().removeUser(subid);
	}

	/**
	 * A failure to publish is logged at notice level and swallowed, so connect and disconnect
	 * callbacks complete even when the status cannot be sent.
	 */
	private void publishSecondaryServerStatus(int statusInfo, String message) {
		try {
			serverDriver.secondaryServerStatusChanged(statusInfo, message);
		} catch (Exception e) {
			Log.notice(className, "publishSecondaryServerStatus", "Error in publishing secondary server status", e);
		}
	}
	public void clientTimedOut(String subid) {

		serverDriver.clientTimedOut(subid);
	}

	public Basket[] getBaskets(Map clientid) throws Exception {

		return null;
	}

	// Serializes loading of baskets
	private Object basketLoadLocker = new Object();

	/**
	 * Loads a complete new basket while holding basketLoadLocker: securities are requested for all
	 * symbols, the basket and the validator check it, a duplicate ID or a global filter refusal
	 * throws, then symbols and tickets are linked, positions created, the basket saved, stored,
	 * its tickets taken out of the Inbox and clients told. The duplicate check and the put both
	 * run inside the lock, so two sendBasket calls for one ID cannot both pass the check.
	 */
	public void sendBasket(Map clientid, Basket b) throws Exception {

		String callerID = (String) clientid.get("CALLER_ID");
		Log.notice(className, "sendBasket", "callerid : " + callerID + " .sending basket " + b.getID());

		synchronized (basketLoadLocker) {

			BasketCollection bCollection = ZConnection.getBasketStore();

			BasketSymbolStatus[] bss = (BasketSymbolStatus[]) b.getStatusSymbols().toArray(new BasketSymbolStatus[0]);

			// Requests the securities for every symbol before any validation step; the return
			// value is not kept.
			SecurityMaster.getInstance().getSecurity(b.getAllSymbolNames());

			// Check the incoming basket / symbols
			b.validateBSS(bss, false);
			// The basket's own symbol check runs before the pluggable validator; a throw from
			// either aborts the load before anything is stored or saved.
			getValidator().validate(b);

			// A second basket with the same ID is refused, and the message names the subid that
			// owns the basket already loaded.
			if (bCollection.containsKey(b.getID())) {
				Basket priorBasket = (Basket) bCollection.get(b.getID());
				throw new Exception("Basket with same ID is loaded by " + priorBasket.getSubID());
			}

			IClientFilter clientFilter =ClientFilterProvider.getClientFilter();

			// With a global filter set, the basket is offered to it alone and must come back
			// assigned to its own subid; otherwise a localized message with the basket ID and
			// account as parameters, falling back to English text, is thrown. No filter means no
			// check.
			if(clientFilter != null){
				Set basketSet = new HashSet();
				basketSet.add(b);
				Map userMap =clientFilter.acceptBasket(basketSet);
				if(!ClientFilterProcessor.isUserBasket(userMap, b.getSubID(), b.getID())){
					String[] params = new String[]{b.getID(),b.getAccountNO()};
					String msg = ResourceBundleAccess.getInstance().getMessage("server_side_processor.basket_permission_error.message",params, "The basket could not be created due to a conflict with the Global Filters.");
					throw new Exception(msg);	
				}		
			} 

			// populateBSS stamps basket ID, customer, account and strategy onto each symbol first,
			// because updatePositions builds its position keys from those fields and
			// processInboundTickets then reparents each symbol's tickets to this basket.
			populateBSS(b, bss);

			updatePositions(bss);

			processInboundTickets(b, bss);

			// Saved before the in-memory put and the client notification, so a database failure
			// leaves the basket out of the store and unseen by clients.
			dconn.saveBasket(b);

			bCollection.put(b.getID(), b);

			// Inbound tickets now owned by the basket are taken out of the Inbox;
			// deleteTicketFromInbox passes on only IDs the Inbox still holds.
			deleteTicketFromInbox(b.getInboundTickets());

			serverDriver.processBasket(clientid, b);

			// Store listeners hear of the new basket only after the driver has processed it.
			bCollection.fireBasketAdded(b, 2);
		}
	}
	/**
	 * Builds a local basket from the data, sets user and sub ID to the client's subid and comp ID
	 * to its compid, then loads it through sendBasket. Java monitors are reentrant, so the nested
	 * synchronized on basketLoadLocker inside sendBasket does not block this thread.
	 */
	public Basket createBasket(Map clientid, BasketData bData) throws Exception {
		Basket basket;
		synchronized (basketLoadLocker) {
			basket = com.brirador.utils.BasketLoader.createLocalBasket(bData);
			basket.setUserID((String) clientid.get("subid"));
			basket.setCompID((String) clientid.get("compid"));
			basket.setSubID((String) clientid.get("subid"));
			sendBasket(clientid, basket);
		}
		return basket;
	}

	/**
	 * Uses the wave's own order-list flag to choose between one order list and single tickets.
	 */
	public void sendWave(Map clientid, Wave w) throws Exception {

		sendWave(clientid, w, w.isSendAsOrderList());
	}

	// Allow the caller to overide the order list status
	public void sendWave(Map clientid, Wave w, boolean isOrderList) throws Exception {

		// Locks the parent basket, validates the wave's orders, checks open quantity, attaches the
		// wave, stores and saves its tickets, then notifies clients and routes. Only tickets that
		// survive validation remain on the wave and are sent.
		String client = (String) clientid.get("subid");
		Log.notice(className, "sendWave(clientid,Wave,isOrderList)", "CLIENTID : " + client + " .Sending Wave " + w.getID());
		ValidatorResultMessageContainer validatorResultMessageContainer = null;
		// A lock not granted within LOCK_TIME_OUT_SINGLE skips the whole body and ends in the
		// exception at the bottom of the method.
		if (lockManager.lock(client, w.getBasketID(), LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)) {

			try {

				Basket b = (Basket) ZConnection.getBasketStore().get(w.getBasketID());
				// Sets each child ticket's parent to the wave before validation looks tickets up
				// through the wave.
				initializeWave(w);
				Vector<Ticket> tickets = w.getTickets();
				// The monitor is the basket's ID string, the same object the other wave senders
				// synchronize on through b.getID(), so validation and addWave for one basket do
				// not interleave among them.
				synchronized (b.getID()) {
					int ticketSize = tickets.size();
					if (ticketSize > 0) {
						// validateWave removes invalid tickets from the wave, swaps modified ones
						// and adds new ones, returning the survivors in the ticket list; an empty
						// list means nothing can be sent.
						validatorResultMessageContainer = validateWave(clientid, w);
						// No valid orders, Stop processing
						if (validatorResultMessageContainer.getTicketList().size() == 0) {
							notifyValidatorResult(validatorResultMessageContainer, clientid);
							String errorMessage = "All orders in Wave failed validation test.";
							// With exactly one ticket, the generic text is replaced by the
							// validator's own reason, element 1 of the invalid entry keyed by that
							// ticket's order.
							if (ticketSize == 1) {
								ValidatorResult vr = validatorResultMessageContainer.getValidatorResult();
								Map invalids = vr.getInvalid();
								Object o = tickets.get(0);
								ZOrder order = ((Ticket) o).getOrder();
								o = (Object[]) invalids.get(order);
								errorMessage = (String) ((Object[]) o)[1];
							}
							throw new Exception(errorMessage);
						}
					}

					// For a type "1" basket, a wave symbol whose total exceeds the basket symbol's
					// open quantity throws here, before the wave is added.
					validate(b, w);

					// Update the basket
					b.addWave(w);
				}
				// Read again because validation may have removed, replaced or added tickets on the
				// wave.
				tickets = w.getTickets();
				
				Vector<ZOrder> orders = new Vector<ZOrder>(tickets.size());
				for (Ticket t : tickets) {
					orders.add(t.getOrder());
				}
				
				OrderList ol = null;
				// The order list takes its destination from the first ticket, so every order in
				// the list goes to that one destination.
				if (tickets.size() > 0 && isOrderList) {
					Ticket ticket = (Ticket) tickets.get(0);
					String destination = ticket.getOrder().getDestinationName();

					ol = OrderList.createOrderList(orders, destination, w.getID());
					ZConnection.getOutboundOrderListCollection().add(tickets);
				}
				// Tickets enter the ticket store and the wave is saved before the driver and
				// clients hear of it.
				ZConnection.getTicketStore().add(tickets);
				dconn.saveWave(w, true);

				// Notify the driver. (e.g. Wave may need to be available to
				// Users other than the one who sent it)
				serverDriver.processWave(clientid, w);

				// Partial validation results reach the client only after the wave is in place;
				// notifyValidatorResult sends nothing when there is nothing to report.
				notifyValidatorResult(validatorResultMessageContainer, clientid);

				// Only after everything has succeeded do we signal execution
				b.fireExecuted(w);

				// Routing is the last step inside the try; an exception from routing still
				// propagates to the caller, and the finally releases the basket lock either way.
				if (tickets.size() > 0) {
					if (isOrderList)
						route(ol);
					else {
						route(tickets.toArray(new Ticket[tickets.size()]));
					}
				}
			} finally {
				lockManager.unlock(client, w.getBasketID(), LockManager.LockType.BASKET);
			}

			return;
		}

		throw new Exception("Another user is working on basket: " + w.getBasketID());
	}

	/**
	 * Handles action 1 of message type 1. The bean's raw orders are validated first, a new wave is
	 * built from the survivors with basket.createWave, and then the same check, add, store, save,
	 * notify, fire and route sequence as sendWave follows. Here the driver receives the message
	 * bean rather than the wave.
	 */
	private void createAndSendWave(Map clientid, MessageBean messageBean, boolean isOrderList) throws Exception {

		String client = (String) clientid.get("subid");
		String basketid = messageBean.getBasketId();
		String waveid = messageBean.getWaveId();
		Wave wave;
		List totalOrders = messageBean.getMessages();
		ValidatorResultMessageContainer validatorResultMessageContainer = null;
		if (lockManager.lock(client, basketid, LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)) {
			try {
				Basket basket = (Basket) ZConnection.getBasketStore().get(basketid);
				synchronized (basket.getID()) {

					// Validation works on the ZOrders themselves because no wave or tickets exist
					// yet; the message list returned holds the valid, modified and new orders.
					validatorResultMessageContainer = validateOrders(clientid, totalOrders);
					List validOrders = validatorResultMessageContainer.getMessageList();
					// No valid orders, Stop processing
					if (validOrders.size() == 0) {
						notifyValidatorResult(validatorResultMessageContainer, clientid);
						String errorMessage = "All orders in Wave failed validation test.";
						// With exactly one submitted order, the validator's reason for it, element
						// 1 of its invalid entry, replaces the generic text.
						if (totalOrders.size() == 1) {
							ValidatorResult vr = validatorResultMessageContainer.getValidatorResult();
							Map invalids = vr.getInvalid();
							Object message = totalOrders.get(0);
							Object o = ((Object[]) invalids.get(message));
							errorMessage = (String) ((Object[]) o)[1];
						}
						throw new Exception(errorMessage);
					}

					// The bean keeps only the valid orders, so the wave built next and the driver
					// forwarding the bean both see exactly those orders.
					messageBean.setMessages(validOrders);
					wave = basket.createWave(waveid, messageBean);
					if (isOrderList)
						wave.setSendAsOrderList(true);

					validate(basket, wave);

					// Update the basket
					basket.addWave(wave);
				}
				Vector tickets = wave.getTickets();
				int orderCount = tickets.size();
				Ticket[] t = (Ticket[]) tickets.toArray(new Ticket[orderCount]);
				Vector<ZOrder> orders = new Vector<ZOrder>(orderCount);
				for (int i = 0; i < orderCount; i++) {
					orders.add(t[i].getOrder());
					// Each ticket's order quantity is passed to its wave symbol's
					// setCommitedShares in turn, one call per ticket.
					wave.getSymbol(((Ticket) t[i]).getSymbol()).setCommitedShares(t[i].getOrderQuantity());
				}
				
				OrderList ol = null;
				if (tickets.size() > 0 && isOrderList) {
					Ticket ticket = (Ticket) tickets.get(0);
					String destination = ticket.getOrder().getDestinationName();

					ol = OrderList.createOrderList(orders, destination, wave.getID());
					ZConnection.getOutboundOrderListCollection().add(tickets);
				}
				
				ZConnection.getTicketStore().add(tickets);
				dconn.saveWave(wave, true);

				// Notify the driver. (e.g. Wave may need to be available to
				// Users other than the one who sent it)
				serverDriver.processOutboundMessages(clientid, messageBean);
				notifyValidatorResult(validatorResultMessageContainer, clientid);

				// Only after everything has succeeded do we signal execution
				basket.fireExecuted(wave);

				if (tickets.size() > 0) {
					if (isOrderList) {
						route(ol);
					} else {
						route(t);
					}
				}
			} finally {
				lockManager.unlock(client, basketid, LockManager.LockType.BASKET);
			}
			return;
		}
		throw new Exception("Another user is working on basket: " + basketid);
	}

	/**
	 * Validates the given orders, creates outbound tickets for the valid ones,
	 * links them with the inbound ticket and routes them.
	 * Throws an exception if all orders fail validation.
	 */
	public void sendOutboundOrderOnInboundOrder(Map clientid, MessageBean messageBean) throws Exception {

		// The lock key is the inbound ticket ID with LockType TICKET, so two clients cannot work
		// the same inbound order at once; no basket is locked.
		String client = (String) clientid.get("subid");
		Ticket inboundTicket = Inbox.getInstance().getInboundTicket(messageBean.getInbounTicketId());
		List totalOrders = messageBean.getMessages();
		ValidatorResultMessageContainer validatorResultMessageContainer = null;
		if (lockManager.lock(client, inboundTicket.getID(), LockManager.LockType.TICKET, LOCK_TIME_OUT_SINGLE)) {
			try {
				validatorResultMessageContainer = validateOrders(clientid, totalOrders);
				List validOrders = validatorResultMessageContainer.getMessageList();
				if (validOrders.size() == 0) {
					notifyValidatorResult(validatorResultMessageContainer, clientid);
					String errorMessage = "All orders failed validation test.";
					if (totalOrders.size() == 1) {
						ValidatorResult vr = validatorResultMessageContainer.getValidatorResult();
						Map invalids = vr.getInvalid();
						Object message = totalOrders.get(0);
						Object o = ((Object[]) invalids.get(message));
						errorMessage = (String) ((Object[]) o)[1];
					}
					throw new Exception(errorMessage);
				}
				messageBean.setMessages(validOrders);
				// Checks the surviving orders against the inbound ticket before any outbound
				// ticket is created, so a throw here leaves nothing stored.
				TicketUtility.validateInboundTicketToExecute(inboundTicket, validOrders);

				Ticket[] outboundTickets = new Ticket[validOrders.size()];
				int size = validOrders.size();
				for (int i = 0; i < size; i++) {
					// Each outbound ticket and the inbound ticket record each other's IDs;
					// getCounterpartyTickets later walks these IDs to group tickets when loading
					// clients.
					outboundTickets[i] = new Ticket((ZOrder) validOrders.get(i), true);
					// Adding inboundTicketId in outboundTicket.
					outboundTickets[i].addCounterpartyTicketID(inboundTicket.getID());
					// Adding outboundTicketId in inboundTicket.
					inboundTicket.addCounterpartyTicketID(outboundTickets[i].getID());
					ZConnection.getTicketStore().add(outboundTickets[i]);
				}
				// The inbound ticket is added to the inbound ticket store only when absent there,
				// so it is still found after it leaves the Inbox just below.
				if (!ZConnection.getInboundTicketStore().containsKey(inboundTicket.getID())) {
					ZConnection.getInboundTicketStore().add(inboundTicket);
				}

				// removing inboundticket from inbox
				deleteTicketFromInbox(new Ticket[] { inboundTicket });
				dconn.saveTickets(outboundTickets, true, false);
				serverDriver.processOutboundMessages(clientid, messageBean);
				notifyValidatorResult(validatorResultMessageContainer, clientid);
				route(outboundTickets);
			} finally {
				lockManager.unlock(client, inboundTicket.getID(), LockManager.LockType.TICKET);
			}
			return;
		}
		throw new Exception("Another user is working on inboundTicket: " + inboundTicket.getID());
	}

	// Convenience method for Arrays of Wave
	public void sendWave(final Map clientid, final Wave[] waves) throws Exception {

		// The batch goes as one order list only when every wave asks for it; a single wave without
		// the flag sends every ticket singly. An empty array leaves the flag true.
		boolean isOrderList = true;

		for (int i = 0; i < waves.length; i++) {

			if (!waves[i].isSendAsOrderList())
				isOrderList = false;
		}

		sendWave(clientid, waves, isOrderList);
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
		
		// The basket and the order-list ID are both taken from the first wave, and only that
		// basket is locked; an empty array fails here with an index error before any lock.
		String basketID = waves[0].getBasketID();
		
		Basket b = ZConnection.getBasketStore().get(basketID);
		
		String listid= waves[0].getID();


		//Lock the basket to read the basket exclusively
		lockSuccess = lockManager.lock(client,basketID,LockManager.LockType.BASKET,LOCK_TIME_OUT_SINGLE) ;
		if(lockSuccess)
		{
			try 
			{

				// Tickets and orders of all waves are collected so they can be stored, listed and
				// routed together after every wave has been validated and added.
				Vector<Ticket> alltickets = new Vector<Ticket>(); //use tickets because of validatewave()
                                Vector<ZOrder> allorders = new Vector<ZOrder>();
				for(int i = 0 ; i < waves.length ; i++)
				{
					initializeWave(waves[i]);
					
					Vector<Ticket> waveTickets = waves[i].getTickets();
					
					int ticketsSize = waveTickets.size();
					
					synchronized(b.getID())
					{
						if(ticketsSize>0)
						{
							/***************************//**
							 * VALIDATION block for Wave:START
							 *******************************/
							validatorResultMessageContainer = validateWave(clientid, waves[i]);
							
							if(validatorResultMessageContainer.getTicketList().size()==0)
							{
								//All the orders has validation error 
								notifyValidatorResult(validatorResultMessageContainer, clientid);
								String errorMessage = "All orders in Wave failed validation test.";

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
						   	
					// The first wave's ID names the order list and the first ticket's destination
					// is used for all orders in it.
					ol=OrderList.createOrderList(allorders,destination,listid);
					ZConnection.getOutboundOrderListCollection().add(alltickets);
				}
				ZConnection.getTicketStore().add(alltickets);

				// Each wave is saved and fired in turn; the driver is told of the whole batch
				// afterwards in one call.
				for(int i = 0 ; i < waves.length ; i++){
					dconn.saveWave(waves[i],true);
					b.fireExecuted(waves[i]);
				}
				
				serverDriver.processWave(clientid, waves);

				notifyValidatorResult(validatorResultMessageContainer, clientid);
		
				// Do router stuff
				if(alltickets.size()>0){
					if(isOrderList){
						route(ol);
					}
					else{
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
	 * Handles action 2 of message type 1: adds new orders to an existing wave. Orders are
	 * validated, the wave checks it can execute them, and each resulting ticket is attached to the
	 * wave, recorded on its wave symbol, stored, saved and finally routed singly.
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
				
				List validOrders = validatorResultMessageContainer.getMessageList();
				messageBean.setMessages(validOrders);
			
				// The bean was trimmed to the valid orders just above, so even on this error path
				// it holds only valid orders.
				if(validOrders.size()==0)
				{
					//All the orders has validation error 
					notifyValidatorResult(validatorResultMessageContainer, clientid);
					String errorMessage = "No valid orders in outbound tickets.";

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
				// The wave checks the orders against what it can still execute; a throw leaves no
				// ticket created or stored.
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
					// The wave symbol records what was last sent for it: committed quantity, order
					// type, limit price, and the ask and bid prices and sizes carried on the
					// order.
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
	 * Validation runs before any lock; the lock is then taken on the first valid cancel's ClOrdID.
	 * Inside cancelReplaceLock each cancel is checked against its ticket: tickets with a pending
	 * cancel or replace, or no longer open, lose their cancel; the rest get it bound. With
	 * sendList and a list ID, one list cancel request is routed instead of the individual cancels.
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
				synchronized(cancelReplaceLock){
					
					//Don't cancel if Cancel/Replace is pending 
					tc1= ZConnection.getTicketStore();
		        // Walking from the end lets remove(i) drop the current element without shifting
		        // the ones still to visit.
		        for(int i=(validOrdCanList.size()-1);i>=0;i--){
		        	t1 = tc1.get(((OrderCancel) validOrdCanList.get(i)).TicketID);
		        	// Destination and list ID come from the ticket of the first cancel, which the
		        	// backward loop reaches last; they are read before that cancel may be dropped.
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
			             // The cancel is bound to its ticket and the store fires the bound event
			             // while still inside cancelReplaceLock, right after the pending checks
			             // passed.
			             t1.addOrderCancel((OrderCancel) validOrdCanList.get(i));
			             tc1.fireMessageBound(t1,(OrderCancel) validOrdCanList.get(i));
			        }
				}
				// Every cancel was dropped by the ticket checks: the client still receives the
				// validator result, then the error is thrown.
				if(validOrdCanList.size()==0)
				{
					String errorMessage = "cannot cancel order(s) as order(s) are not open orders or order(s) have Pending Cancel/Replace.";
					notifyValidatorResult(validatorResultMessageContainer, clientid);
					throw new Exception(errorMessage);
				}
	 
				orderCancel = (OrderCancel[])validOrdCanList.toArray(new OrderCancel[0]);
				dconn.saveMessages(orderCancel,(short)3,false);

				serverDriver.processOutboundMessages(clientid, messageBean);
				
				notifyValidatorResult(validatorResultMessageContainer, clientid);
				
				// sendList is the isOrderList argument passed down from sendOutboundMessages.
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
	 * Only the first IOI's ID is locked, covering the whole batch. An empty message list takes no
	 * lock and sends nothing.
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
					for(int i=0;i<size;i++)
						setSendingTime((IOI)messages.get(i));
					
					// Clients are told through the driver before each IOI goes out through
					// ZConnection.
					serverDriver.processOutboundMessages(clientid, messageBean);
					
					// Server side
					int size1 = messages.size();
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
	 * Same shape as the IOI sender: the lock key is the first message's list ID, each message is
	 * stamped with a sending time, the driver is told, and then each strike price goes out through
	 * ZConnection.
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
	 * Locked on the first list status's list ID; stamping all messages precedes the driver call so
	 * clients see the same sending times that ZConnection sends.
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
	 * Locked on the first message's list ID; a lock refusal throws before any message is stamped
	 * or sent.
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
	 * Locked on the first status request's list ID; the whole batch is stamped, reported to
	 * clients and then sent one by one.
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
	 * The lock key is the first bid request's client bid ID; every message in the batch shares
	 * that one lock.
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
	 * The lock key is the first bid response's client bid ID; the finally releases it even when
	 * sending fails part way.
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
	 * Unlike the other pass-through senders, each allocation is also stored before the driver
	 * call: sell-side ones in the inbound allocation collection, the rest in the outbound one.
	 * getAllocationCollection later loads both collections for clients.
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
	 * Locked on the first acknowledgement's allocation ID; acknowledgements are stamped, reported
	 * and sent but not stored.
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
	 * Locked on the first message's settlement instruction ID; the rest of the batch rides on that
	 * lock.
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
	 * Locked on the first custom message's ClOrdID; messages are stamped, reported to clients,
	 * then sent.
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

	/**
	 * Sends outbound orderreplaces.
	 * 
	 * @param clientid
	 *          the client id map
	 * @param messageBean
	 *          the bean holding the order replaces
	 */
	private void sendOutboundOrderReplace(Map clientid, MessageBean messageBean) throws Exception {
		// Validation runs before any lock; the lock key is later taken from the first valid
		// replace's ClOrdID.
		List totalOrdRepList = messageBean.getMessages();
		ValidatorResultMessageContainer validatorResultMessageContainer = validateOrderReplace(clientid, totalOrdRepList);
		
		// This is the container's own result object, so the removals and additions made below
		// change what notifyValidatorResult later reports.
		ValidatorResult clientVR = validatorResultMessageContainer.getValidatorResult();
		List validOrdRepList = validatorResultMessageContainer.getMessageList();
		// The bean and the container share validOrdRepList, so replaces removed in the loop below
		// also vanish from what the driver forwards.
		messageBean.setMessages(validOrdRepList);

		// checking here if none of the ordrep are valid 
		if(validOrdRepList.size()==0){
			notifyValidatorResult(validatorResultMessageContainer, clientid);
			String errorMessage = "All replace orders are invalid.";
			if(totalOrdRepList.size()==1){
				ValidatorResult vr = validatorResultMessageContainer.getValidatorResult();
				Map invalids = vr.getInvalid();				
				Object message = totalOrdRepList.get(0);
				Object[] o = (Object[])invalids.get(message);				
				errorMessage = (String) o[1];
			}
			throw new Exception(errorMessage);
		}
		
		// The lock is on the first valid replace's ClOrdID, with LockType MESSAGE.
		String client = (String) clientid.get("subid");
		String replaceID = ((OrderReplace)validOrdRepList.get(0)).getClOrdID();
		
		
		if(lockManager.lock(client, replaceID, LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE)){
			try{
				boolean isPendingAckCancelReplaceCheckFailed = false;
				boolean isEditBssValidatorCheckFailed = false;
				synchronized (cancelReplaceLock) {
					TicketCollection tc = ZConnection.getTicketStore();
					int size = validOrdRepList.size();
					// Walking from the end lets remove(i) drop the current replace without
					// shifting those still to visit.
					for (int i = size - 1; i >= 0; i--) {
						OrderReplace or = (OrderReplace) validOrdRepList.get(i);
						Ticket t = tc.get(or.TicketID);
						// A replace proceeds only when its ticket has no pending ack, cancel or
						// replace; otherwise it is dropped and removed from the modified map so
						// the client is not told it was modified.
						if((!t.isPendingAck() && !t.isCancelRequested() && !t.isReplaceRequested())){
							EditBSS editBSSArray[] = null;
							Basket basket = t.getBasket();
							BasketSymbolStatus bss = basket != null ? basket.getSymbol(t.getSymbol()) : null;
							// When the symbol allows auto increase and the raise exceeds what the
							// wave symbol and, in a type "1" basket, the basket symbol still have
							// open, the basket symbol's total grows just enough. Example: total
							// 1000, basket open 20, ticket 100 replaced by 150 with wave open
							// under 50; the difference is 50, so the new total is 1000 + 50 - 20 =
							// 1030.
							if(bss != null && bss.isAutoIncreaseShares()) {
								double replaceDiff = or.getOrderQuantity() - t.getOrderQuantity();
								if(replaceDiff > 0) {
									Wave wave = t.getWave();
									WaveSymbolStatus wss = wave.getSymbol(t.getSymbol());
									double openWss = wss.getOpenQuantity();
									if(openWss < replaceDiff) {
										double openBss = bss.getOpenQuantity();
										if(openBss < replaceDiff && wave.getBasketType().equals(Integer.toString(1))) {
											EditBSS editBss = new EditBSS(bss.getSymbol());
											editBss.setQuantity((bss.getTotalQuantity() + replaceDiff - openBss)); //replaceDiff will be greater than the openBss in this case
											editBSSArray = new EditBSS[] { editBss };
											// A validator rejection of the raised total drops only
											// this replace: it leaves the modified map, is
											// recorded as invalid with code -10002 and the ticket
											// ID, is logged, and the loop moves on.
											try{
												getValidator().validate(basket, editBSSArray);
											} catch (Throwable ex) {
												isEditBssValidatorCheckFailed = true;
												clientVR.getModified().remove(or);
												validOrdRepList.remove(i);
												clientVR.addInvalid(or, -10002, new Object[] { t.getID() });
												Log.error(className, "sendOutboundOrderReplace", ex.getMessage());
												Object[] o2 = (Object[]) clientVR.getInvalid().get(or);
												String loggedString = "Removed ORDERREPLACE from ticket "+or.TicketID+ ": " + (String) o2[1];
												Log.warning(className, "sendOutboundOrderReplace", loggedString);
												continue;
											}
										}
									}
								}
							} 
							// The binder applies the replace to the ticket along with any basket
							// edit; a non-null wave symbol it returns is saved.
							WaveSymbolStatus raised = MessageBinder.getInstance().bindOutboundOrderReplace(t, or, editBSSArray);
							if(raised != null)
								dconn.updateWaveSymbolStatus(new WaveSymbolStatus[] { raised });
							// The basket symbol update is saved and sent to clients only when a
							// raise was computed above.
							if(editBSSArray != null) {
								dconn.updateBasketSymbolStatus(new BasketSymbolStatus[] { bss }, editBSSArray);
								serverDriver.basketSymbolEdited(clientid, basket.getID(), editBSSArray, basket.getBasketType());
							}
							tc.fireMessageBound(t, or);
						} else{
							validOrdRepList.remove(i);
							Log.notice(className, "sendOutboundOrderReplace", "Blocked order replace on  Ticket:" + t.getID() + " due to Pending Cancel/Replace");
							clientVR.getModified().remove(or);
							isPendingAckCancelReplaceCheckFailed= true;
						}
					}
				}	

				// checking here if none of the ordrep are valid after the Pending Ack CancelReplace check
				if(validOrdRepList.size()==0){
					notifyValidatorResult(validatorResultMessageContainer, clientid);
					// The list can only be empty here because the loop dropped replaces; when both
					// kinds of drop happened, the pending cancel/replace text is used.
					String message  = "";
					if(isPendingAckCancelReplaceCheckFailed)
						message = "You can not replace order(s) with Pending Cancel/Replace.";
					else if(isEditBssValidatorCheckFailed)
						message = "You can not replace order(s) as validator rejected increase in quantity on the parent order.";
					throw new Exception(message);
				}
				OrderReplace[] orderReplace = (OrderReplace [])validOrdRepList.toArray(new OrderReplace[validOrdRepList.size()]);
				dconn.saveMessages(orderReplace, (short) 7, false);
				serverDriver.processOutboundMessages(clientid, messageBean);
				notifyValidatorResult(validatorResultMessageContainer, clientid);
				route(orderReplace);
			}
			finally{
				lockManager.unlock(client,replaceID, LockManager.LockType.MESSAGE);
			}	
		}else {
			throw new Exception("Another user is working on basket(s)");
		}
	}

	/**
	 * Adds a single BasketSymbolStatus to the basket.
	 * 
	 * @param clientid
	 *          the client id map
	 * @param basketid
	 *          the basketID
	 * @param bss
	 *          the symbol to add
	 */
	public void basketSymbolAdded(Map clientid, String basketid, BasketSymbolStatus bss) throws Exception {
		// Wraps the symbol in a one-element array for the batch version.
		basketSymbolAdded(clientid, basketid, new BasketSymbolStatus[]{bss});

	}

	/**
	 * This method supports multiple add of BasketSymbolStatus,updates
	 * appropriate tickets and sends basketadded to client after processing.
	 * 
	 * @param clientid
	 *          the client id map
	 * @param basketid
	 *          the basketID
	 * @param bss
	 *          the symbols to add
	 */
	public void basketSymbolAdded(Map clientid, String basketid, BasketSymbolStatus[] bss) throws Exception {

		// Under the basket lock and basketLoadLocker, new symbols are checked by the basket and
		// the validator, their securities requested, linked to the basket, given positions where
		// missing and their inbound tickets reparented, then saved and added.
		String client = (String) clientid.get("subid");

		Log.notice(className, "basketSymbolAdded", "CLIENTID : " + client + " .Adding "+ bss.length + " symbols to basket " +  basketid);

		if(lockManager.lock(client, basketid, LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)){
			try{
				Basket b = ZConnection.getBasketStore().get(basketid);
				synchronized (basketLoadLocker) {
					b.validateBSS(bss, true);

					getValidator().validate(b, bss);		
					String symbols[] = new String[bss.length];
					int length = bss.length;
					for(int i = 0 ; i < length;i++ ){
						symbols[i] = bss[i].getSymbol();
					}
					SecurityMaster.getInstance().getSecurity(symbols);
					populateBSS(b, bss);
					updatePositions(bss);

					processInboundTickets(b, bss);
					// Type "2" baskets, treated here as index baskets, keep symbols in the index
					// table; every other type uses the normal symbol table.
					boolean isIndexBasket = b.getBasketType().equals("2");
					if(isIndexBasket){
						dconn.saveIndexBSS(bss);
					}else{
						dconn.saveBasketSymbolStatus(bss);
					}
					// Symbols join the basket only after the save, so a database failure leaves
					// the basket's symbol list unchanged.
					b.addSymbols(bss, true);
					serverDriver.basketSymbolAdded(clientid, basketid, bss, b.getBasketType() );
				}
			}
			finally{
				lockManager.unlock(client, basketid, LockManager.LockType.BASKET);
			}
		} else {
			throw new Exception("Another user is working on basket: " + basketid);
		}
	}

	/**
	 * Deletes a single BasketSymbolStatus from the basket.
	 * 
	 * @param clientid
	 *          the client id map
	 * @param basketid
	 *          the basketID
	 * @param symbol
	 *          the symbol
	 */

	public void basketSymbolDeleted(Map clientid, String basketid, String symbol) throws Exception {
		basketSymbolDeleted(clientid, basketid, new String[]{symbol});
	}
	/**
	 * This method deletes multiple BasketSymbolStatus .Validates and sends
	 * basketSymbolDeleted to client.
	 * 
	 * @param clientid
	 *          the client id map
	 * @param basketid
	 *          the basketID
	 * @param symbol
	 *          the symbols
	 */

	public void basketSymbolDeleted(Map clientid, String basketid, String[] symbol) throws Exception {

		// The current symbol objects are fetched before removal so the deletion check and the
		// database delete can use them. A throw from validateBSSDeletion removes nothing.
		String client = (String) clientid.get("subid");

		Log.notice(className, "basketSymbolDeleted", "CLIENTID : " + client + " .Deleting symbols "+ Arrays.toString(symbol) + " from basket " + basketid);

		if(lockManager.lock(client, basketid, LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)){
			try{
				Basket b = ZConnection.getBasketStore().get(basketid);
				BasketSymbolStatus[] bss = (BasketSymbolStatus[]) b.getSymbols(symbol).toArray(new BasketSymbolStatus[0]);
				getValidator().validateBSSDeletion(b, bss);
				b.removeSymbols(symbol, true);
				boolean isIndexBasket = b.getBasketType().equals("2");
				if(isIndexBasket){
					dconn.deleteIndexBSS(bss);
				}else{
					dconn.deleteBasketSymbolStatus(bss);
				}
				serverDriver.basketSymbolDeleted(clientid, basketid, symbol, b.getBasketType());
			}
			finally{
				lockManager.unlock(client, basketid, LockManager.LockType.BASKET);
			}
		} else{
			throw new Exception("Another user is working on basket: " + basketid);
		}
	}

	/**
	 * Deletes a single basket.
	 * 
	 * @param clientid
	 *          the client id map
	 * @param basketid
	 *          the basketID
	 */
	public void basketDeleted(Map clientid, String basketid) throws Exception {
		// Wraps the ID in a one-element array for the batch version.
		basketDeleted(clientid, new String[]{basketid});		
	}

	/**
	 * This method deletes multiple baskets and sends basketDeleted to the
	 * clients.
	 * 
	 * @param clientid
	 *          the client id map
	 * @param basketid
	 *          the basketIDs
	 */
	public void basketDeleted(Map clientid, String[] basketid) throws Exception {
		// All baskets are locked first through lockBaskets, which releases the ones already taken
		// if any lock fails. Every basket is validated before any is removed, so one refusal
		// deletes none.
		Log.notice(className, "basketDeleted", "Deleting baskets " + Arrays.toString(basketid));
		lockBaskets(clientid, basketid,  "Another user is working the basket(s). Please try again.");

		try{
			Basket[] baskets = new Basket[basketid.length];
			for(int i =0; i<basketid.length;i++ ){
				baskets[i] = ZConnection.getBasketStore().get(basketid[i]);
				getValidator().validateBasketDeletion(baskets[i]);			
			}			
			// The filter result is computed while the baskets are still in the store, because
			// applyBasketFilter skips IDs the store no longer holds.
			Map basketUser = applyBasketFilter(basketid);
			for(int i =0; i<baskets.length;i++ ){
				Basket b = baskets[i];
				ZConnection.getBasketStore().remove(b, 2);
				dconn.deleteBasket(b.getID());
			}
			serverDriver.basketDeleted(clientid, basketid, false, basketUser);
		}
		finally{
			unlockBaskets(clientid, basketid);
		}
	}

	/**
	 * Delete ioi.
	 * 
	 * @param clientid
	 *          the client id map
	 * @param iois
	 *          the iois
	 * @param inbound
	 *          whether the iois are inbound
	 */
	public void deleteIOI(Map clientid, IOI[] iois, boolean inbound) throws Exception {

		// Each IOI is locked under its IndicationCollection key; the database delete is passed the
		// opposite of inbound as its first argument.
		lockIOIs(clientid, iois, "Another user is working the iois(s). Please try again.");
		try{
			ZConnection.getIndicationStore().removeIndication(iois);
			dconn.deleteMessage(inbound ? false : true,iois, (short) 5);
			serverDriver.ioiDeleted(clientid, iois);
		}finally{
			unlockIOIs(clientid, iois);
		}
	}

	/**
	 * Delete unsolicited execution.
	 * 
	 * @param clientid
	 *          the client id map
	 * @param executions
	 *          the executions
	 */
	public void deleteUnsolicitedExecution(Map clientid, Execution[] executions) throws Exception {
		// No lock is taken; the unsolicited store, the database and the clients are updated in
		// that order.
		ZConnection.getUnsolicitedMessageStore().removeExecution(Arrays.asList(executions));
		dconn.deleteUnsolicitedExecutions(clientid, executions);
		serverDriver.unsolicitedMessageDeleted(clientid, executions);
	}

	/**
	 * This method deletes all the inbound or outbound IOIs and
	 * sends ioiDeleted to client
	 * 
	 * @param clientid
	 *          the client id map
	 * @param inbound
	 *          whether to delete inbound or outbound IOIs
	 */

	public void deleteAllIOI(Map clientid, boolean inbound) throws Exception {
		try {
			String callerID =  (String) clientid.get("CALLER_ID");
			String direction = inbound ? "inbound" : "outbound";

			Log.notice(className, "deleteAllIOI", "callerid : " + callerID + " .Deleting All " + direction + " IOIs ");

			// With the IOI cache off, inbound IOIs are deleted straight from the database and the
			// global IOI summary is cleared. Otherwise the IOIs of the requested direction are
			// taken from the in-memory store and removed through deleteIOI with its per-IOI locks.
			if (!PropertyFile.getInstance().cacheIOIEnabled() && inbound) {
				dconn.deleteAllIOI(clientid, inbound);
				IndicationCounter.getGlobalCount().cleanIOISummary();
				serverDriver.ioiDeleted(clientid);
			}
			else{
				IOI[] iois = (IOI[]) ZConnection.getIndicationStore().values().toArray(new IOI[0]);
				List<IOI> ioisToProcess = new ArrayList<>();
				for(IOI ioi : iois){
					if(ioi.isInbound() == inbound) ioisToProcess.add(ioi);
				}
				// When no IOI matches the direction nothing is locked, deleted or sent.
				if(ioisToProcess.size()>0) deleteIOI(clientid, ioisToProcess.toArray(new IOI[0]), inbound);
			}
		} catch (Exception ex) {
			// Failures are logged and rethrown, so the caller sees the error.
			Log.logException(5, ex);
			throw ex;
		}
	}

	/**
	 * Returns the global filter's user mapping for the baskets still in the store, or null when no
	 * filter is set. IDs with no stored basket are skipped.
	 */
	private Map applyBasketFilter(String[] basketId){
		IClientFilter filter = ClientFilterProvider.getClientFilter();
		if(filter==null) return null;
		Set s = new HashSet();
		for(int i=0;i<basketId.length;i++){
			Basket basket = ZConnection.getBasketStore().get(basketId[i]);
			if(basket != null){
				s.add(basket);
			}
		}
		return filter.acceptBasket(s);
	}

	/**
	 * Locks like basketDeleted but does no validation. With flat files on, archiving to files runs
	 * straight after the database step, and the driver is told with the archive flag set to true.
	 */
	public void archive(Map clientid, String[] basketid) throws Exception {
		Log.notice(className, "archive", "Archiving baskets " + Arrays.toString(basketid));
		lockBaskets(clientid, basketid,  "Another user is working the basket(s). Please try again.");
		try{
			Map basketUser = applyBasketFilter(basketid);			
			ZConnection.getBasketStore().archiveBaskets(basketid);
			dconn.archiveBaskets(basketid);
			if(PropertyFile.getInstance().isFlatFileOn()){
				dconn.doArchiving();
			}
			serverDriver.basketDeleted(clientid, basketid, true, basketUser);
		}finally{
			unlockBaskets(clientid, basketid);
		}
	}


	/**
	 * This method edits the basket inbound from the client and sends
	 * basketEdited to client
	 * 
	 * @param clientid
	 *          the client id map
	 * @param basketid
	 *          the basketID
	 * @param editBasket
	 *          the editBasket
	 */
	public void basketEdited(Map clientid, String basketid, EditBasket editBasket) throws Exception {

		// The validator sees the edit first. Positions for a changed customer, account or strategy
		// are created before the edit is applied, and the event's constraint is set to 2 before
		// b.edit.
		String client = (String) clientid.get("subid");

		Log.notice(className, "basketEdited", "CLIENTID : " + client + " .Editing basket " +  basketid);
		if(lockManager.lock(client, basketid, LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)){
			try {
				Basket b = ZConnection.getBasketStore().get(basketid);	

				getValidator().validate(b, editBasket);

				BasketEvent basketEvent = new BasketEvent(b, editBasket);
				basketEvent.setConstraint(2);
				updatePositionsOnBasketEdit(b, editBasket);
				b.edit(editBasket, basketEvent);
				dconn.updateBasket(b);
				serverDriver.basketEdited(clientid, basketid, editBasket, b.getBasketType());
			}finally{
				lockManager.unlock(client, basketid, LockManager.LockType.BASKET);
			}
		}else{
			throw new Exception("Another user is working on basket(s)");
		}

	}

	/**
	 * This method edits the basketSymbol inbound from the client and sends
	 * basketSymbolEdited to client
	 * 
	 * @param clientid
	 *          the client id map
	 * @param basketid
	 *          the basketID
	 * @param editBSS
	 *          the editBSS
	 */
	public void basketSymbolEdited(Map clientid, String basketid, EditBSS editBSS) throws Exception {
		basketSymbolEdited(clientid, basketid, new EditBSS[] {editBSS});
	}

	/**
	 * Creates basket symbols for edits naming symbols the basket lacks. Each edit must carry key
	 * "k" or a BasketException is thrown before anything is built. The new symbols take the
	 * basket's customer, account, strategy and ID, then pass the same checks, position creation,
	 * ticket linking, save and add as basketSymbolAdded.
	 */
	private void addSymbol(Basket b, EditBSS[] editBSSArray) throws Exception{
		synchronized (basketLoadLocker) {
			List bssList = new ArrayList();
			for (int i = 0; i < editBSSArray.length; i++) {
				EditBSS editBSS = editBSSArray[i]; 
				if (editBSS.get("k") == null)
					throw new BasketException(BasketError.usergroup_needs_to_be_set_in_editbss_if_add_new_symbol, new Object[0]);
				BasketSymbolStatus bss;
				String basketType = b.getBasketType();
				// A type "1" basket builds its symbols with argument 1; every other type uses 2.
				if(basketType.equals(Integer.toString(1)))
					bss = BasketProcessUtilities.createBasketSymbolStatus(editBSS, 1);
				else
					bss = BasketProcessUtilities.createBasketSymbolStatus(editBSS, 2);
				bss.setCustomer(b.getCustomerName());
				bss.setAccount(b.getAccountNO());
				bss.setStrategy(b.getStrategy());
				bss.setBasketID(b.getID());
				bss.setBaskets(b);
				bssList.add(bss);
			}

			BasketSymbolStatus bssArray[] = (BasketSymbolStatus[]) bssList.toArray(new BasketSymbolStatus[0]);
			com.brirador.utils.BasketLoader.validateSymbols(bssArray);

			b.validateBSS(bssArray, true);	
			getValidator().validate(b, bssArray);

			String symbols[] = new String[bssArray.length];
			int length = bssArray.length;
			for(int i = 0 ; i < length;i++ )	
				symbols[i] = bssArray[i].getSymbol();

			SecurityMaster.getInstance().getSecurity(symbols);
			updatePositions(bssArray);
			processInboundTickets(b, bssArray);
			boolean isIndexBasket = b.getBasketType().equals("2");
			if(isIndexBasket) {
				dconn.saveIndexBSS(bssArray);
			}else{
				dconn.saveBasketSymbolStatus(bssArray);
			}
			b.addSymbols(bssArray,true);
		}
	}

	/**
	 * Any edit carrying key "e" is given the STRIKE_SOURCE UDF with the value External, unless its
	 * UDFs already name a source. Edits without key "e" are left as they are.
	 */
	private void updateStrikeSource(EditBSS editBSS[]) {
		int length = editBSS.length;
		for(int i = 0 ;i < length ; i++)	{
			if (editBSS[i].containsKey("e")) {
				Map udfMap = editBSS[i].getUDF();
				if (udfMap == null || !udfMap.containsKey("STRIKE_SOURCE"))
					editBSS[i].setUDF("STRIKE_SOURCE", "External");
			}
		}
	}

	/**
	 * Turns ticket IDs under key "t" into a symbol, quantity and strike price for each edit. The
	 * first edit's action decides for the whole array whether tickets are removed, looked up in
	 * the inbound ticket store, or added, looked up in the Inbox. Each ticket must exist, be open
	 * with no cumulative quantity, appear once and match the edit's symbol.
	 */
	private void preprocessEditBSS(EditBSS editBSS[], Basket basket) throws Exception {
		updateStrikeSource(editBSS);
		boolean isRemoveAction = editBSS[0].getEditAction() == EditBSS.Action.REMOVE_ORDER;
		List<String> ticketIDList = new ArrayList();
		int length = editBSS.length;
		for (int i = 0; i < length; i++) {

			double shares = 0;
			if (editBSS[i].containsKey("t")) {
				String symbol = (String) editBSS[i].get("a");
				String[] ticketIDs = (String[]) editBSS[i].get("t");
				List<Ticket> editBSSTickets = new ArrayList();
				for (int j = 0; j < ticketIDs.length; j++) {

					Ticket ticket = null;
					if (isRemoveAction) {
						ticket = ZConnection.getInboundTicketStore().get(ticketIDs[j]);
						if (ticket == null)
							throw new BasketException(BasketError.ticket_with_id_doesnt_exist_error, new Object[]{ticketIDs[j]});
						if (!ticket.isOpenOrder() || !Quant.equals(ticket.getCumQuantity(), 0.0))
							throw new BasketException(BasketError.inbound_ticket_id_has_already_been_worked_on_cannot_remove_ticket_from_bss, new Object[]{ticket.getID()});
						// ticketIDList spans all edits in the array, so a ticket named in two
						// different edits is refused, not only a repeat inside one edit.
						if (ticketIDList.contains(ticketIDs[j]))
							throw new BasketException(BasketError.same_ticket_cannot_be_removed_more_than_once, new Object[]{ticketIDs[j]});
					} else {
						ticket = Inbox.getInstance().get(ticketIDs[j]);
						if (ticket == null)
							throw new BasketException(BasketError.inbound_ticket_id_is_not_a_valid_staged_order, new Object[]{ticketIDs[j]});
						if (!ticket.isOpenOrder() || !Quant.equals(ticket.getCumQuantity(), 0.0))
							throw new BasketException(BasketError.inbound_ticket_id_has_been_worked_on_cannot_create_bss_with_it, new Object[]{ticket.getID()});
						// Same cross-edit duplicate rule applies when adding tickets from the
						// Inbox.
						if (ticketIDList.contains(ticketIDs[j]))
							throw new BasketException(BasketError.same_ticket_cannot_be_added_more_than_once, new Object[]{ticketIDs[j]});

					}
					if ((symbol != null) && !symbol.equals(ticket.getSymbol())) {
						throw new BasketException(BasketError.symbols_need_to_be_the_same_for_all_inbound_tickets_and_need_to_match_the_symbol_field_in_editbss_object_if_provided, new Object[0]);
					}

					// index baskets take the smallest ticket quantity, others the sum
					if (!basket.isIndex()) {
						// Example: tickets of 300 and 200 give 500 for a normal basket, and 200
						// for an index basket.
						shares += ticket.getOrderQuantity();
					} else if (Quant.equals(shares, 0.0) || Quant.less(ticket.getOrderQuantity(), shares)) {
						shares = ticket.getOrderQuantity();
					}
					// Keeps the last ticket's symbol, which the check above forces to equal the
					// symbol of every earlier ticket and of the edit.
					symbol = ticket.getSymbol();
					editBSSTickets.add(ticket);
					ticketIDList.add(ticketIDs[j]);
				}
				editBSS[i].setSymbol(symbol);

				boolean isBuySide = basket.isBuySide();
				BasketSymbolStatus bss = basket.getSymbol(symbol);

				// For an existing symbol in a normal basket the quantity becomes the current total
				// plus or minus the tickets' shares; for example a total of 1000 with 500 removed
				// gives 500.
				if (bss != null) {
					if (isRemoveAction) {
						List<Ticket> bssTickets = bss.getInboundTickets();
						synchronized (bssTickets) {
							for (Ticket t : editBSSTickets) {
								// Tickets to remove must already belong to this basket symbol; the
								// check runs under the ticket list's monitor.
								if (!bssTickets.contains(t)) throw new BasketException(BasketError.inbound_ticket_not_assosiated_with_basket_error, new Object[]{t.getID(), bss.getBasketID()});
							}
						}
					}

					// Index baskets leave quantity and strike of an existing symbol untouched.
					if (!basket.isIndex()) {
						editBSS[i].setQuantity(isRemoveAction ? (bss.getTotalQuantity() - shares) : (bss.getTotalQuantity() + shares));
						if (editBSS[i].get("e") == null) {
							// The strike is recomputed from the symbol's full ticket set after the
							// change, unless the edit supplies one or the stored symbol's strike
							// source is External.
							if(!isExternalStrikeSource(bss)){
								List<Ticket> allTickets = new ArrayList<Ticket>(bss.getInboundTickets());
								boolean b = isRemoveAction ? allTickets.removeAll(editBSSTickets) : allTickets.addAll(editBSSTickets);
								editBSS[i].setStrikePrice(getStrikePx(isBuySide, allTickets));
							}
						}
					}
				} else {
					// A symbol not yet in the basket takes exactly the tickets' shares and, unless
					// supplied, a strike from those tickets alone.
					editBSS[i].setQuantity(shares);
					if (editBSS[i].get("e") == null)
						editBSS[i].setStrikePrice(getStrikePx(isBuySide, editBSSTickets));
				}

				editBSSTickets.clear();
			} 
		}

	}
	
	
  
	
	
	/**
	 * Only the exact text External counts; a missing UDF compares false.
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
	 * Chooses the lowest positive price for a buy-side basket and the highest for a sell-side one,
	 * ignoring tickets whose order type carries no price. Example: buy side with 10.5, 10.2 and an
	 * unpriced order gives 10.2; no priced ticket at all gives 0.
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
		
		if (lockManager.lock(client, basketid, LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)) {
			try {
				// preprocessEditBSS runs before the split because it may set each edit's symbol
				// from its tickets, which the split then looks up.
				Basket b = (Basket)ZConnection.getBasketStore().get(basketid);
				preprocessEditBSS(editBSS, b);
				List newEditBSS = new ArrayList() ;
				List existEditBSS = new ArrayList();
				// Edits naming a symbol the basket already has become updates; the rest go to
				// addSymbol as new symbols.
				for (int i = 0 ; i < editBSS.length ; i++ ){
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
					// Updates pass the validator and then the basket's own check before positions
					// are created for renamed symbols and the edit is applied.
					getValidator().validate(b, oldEditBSSArray);
					b.validate(oldEditBSSArray);
					updatePositionsOnBSSEdit(b, oldEditBSSArray);				
					// Each update is paired with its current symbol object so the event and the
					// database update can match them index by index.
					BasketSymbolStatus bssArray[] = new BasketSymbolStatus[oldEditBSSArray.length] ;
					for (int i = 0 ; i < oldEditBSSArray.length ; i++ ){
						bssArray[i] = b.getSymbol((String) oldEditBSSArray[i].get("a"));
					}
					BasketEvent basketEvent = new BasketEvent(b, bssArray, oldEditBSSArray );
					basketEvent.setConstraint(2);
					b.edit(oldEditBSSArray, basketEvent);
					if (b.getBasketType().equals("2") ){
						dconn.updateIndexBSS(bssArray, oldEditBSSArray);
					} else {
						dconn.updateBasketSymbolStatus(bssArray , oldEditBSSArray);
					}
				}
				// The driver receives the full array, new and existing symbols alike.
				serverDriver.basketSymbolEdited(clientid, basketid, editBSS, b.getBasketType());
				// Only the first update is tested for key "k"; when present, the assign/acquire
				// handler learns which symbols this client acquired. A missing handler is logged,
				// not thrown.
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
				// Symbols the wave lacks before editedWSS are noted first, because afterwards they
				// exist and could not be told apart; they are inserted in the database while the
				// rest are updated in one call.
				HashSet newSymbols = new HashSet();
				for (int i =0 ; i < editWSS.length; i++){
					if(! w.containsSymbol(editWSS[i].getSymbol()))  {
						newSymbols.add(editWSS[i].getSymbol());
					}
				}
				
				w.editedWSS( new BasketEvent(b,w, editWSS ) );
				
				//Process WSS
				List editWSSList = new ArrayList(); 
				for (int i = 0 ; i < editWSS.length ; i++ ){
					WaveSymbolStatus wss = w.getSymbol(editWSS[i].getSymbol());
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


	

	/**
	 * Applies the edit to the wave, saves it and forwards it, all under the basket lock.
	 */
	public void waveEdited(Map clientid, String basketid, String waveid, EditWave editWave) throws Exception{
		String client = (String)clientid.get("subid");
		Log.notice(className, "waveEdited" , "CLIENTID : "+client+" .Editing Wave : "+waveid+" basketId: "+basketid);
		if (lockManager.lock(client, basketid, LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)) {
			try {
				Basket b = (Basket)ZConnection.getBasketStore().get(basketid);
				Wave w = b.getWave(waveid);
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
		// A global filter that returns a mapping must give every submitted position to this
		// client; no entry, or a set smaller than the array (say 4 of 5), throws before any lock.
		// A null mapping or no filter lets all positions through.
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
		// The lock key is the current time in milliseconds as text, a fresh key per request rather
		// than a shared object.
		String lockID = System.currentTimeMillis()+"";	
		if(lockManager.lock(client, lockID, LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE)){
			try {
				PositionCollection pc = ZConnection.getPositionCollection();

				Position[] newPosArray = null;
				Position[] editPosArray = null;

				EditPosition[] editPosition = null;
				// Sorting into new and existing positions and firing the events happen inside the
				// collection's monitor; saving and notifying follow outside it.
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
																
						editPosition = new EditPosition[editPositions.size()];
						
						for (int i = 0; i < editPosArray.length; i++) {
							editPosition[i] = new EditPosition (editPosArray[i].getCustomer(), 
									editPosArray[i].getAccount(), editPosArray[i].getStrategy(), 
									editPosArray[i].getSymbol());
							
							// Only opening quantity, opening price and any UDFs are carried into
							// the edit for a position that already exists.
							editPosition[i].setOpeningPos(editPosArray[i].getOpeningPos());
							editPosition[i].setOpeningPosPrx(editPosArray[i].getOpeningPosPrx());
							
							if (editPosArray[i].getAllUDFs() != null) {
								editPosition[i].setUDF(editPosArray[i].getAllUDFs());
							}
						}
																
						pc.firePositionEdited(new PositionEvent(editPosArray, editPosition));						
					}					
					}
				
				// Both updates and inserts are saved under the server profile's subid; edited
				// positions are saved and sent before new ones.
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

	
	/**
	 * Every key must already exist; the first missing one throws before any event fires, so either
	 * all edits apply or none.
	 */
	public void openingPositionEdited(Map clientid, EditPosition editPosition[]) throws Exception {
		String client = (String) clientid.get("subid");
		Log.notice(className, "openingPositionEdited", "CLIENTID : "+client+" .Editing "+editPosition.length+" positions");		
		String lockID = System.currentTimeMillis()+"";		
		if(lockManager.lock(client, lockID, LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE)){
			try {
				PositionCollection posConnection = ZConnection.getPositionCollection();
				PositionImpl[] positions = new PositionImpl[editPosition.length]; 
				
				synchronized (posConnection) {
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
	

	/**
	 * Sends nothing when the Inbox holds no tickets.
	 */
	public void publishInboundTickets(Map clientid) throws Exception {
		Ticket[]tickets = Inbox.getInstance().getTickets() ; 
		if ( tickets.length > 0 ) {
			serverDriver.processInboundTickets(clientid, tickets);
		}
	}
		
	
	
	
	
	//MessageHandlers for Post Processing - sendOutBound Execution, OrderStatus etc. 
	private void sendOutboundExecution(Map clientid, MessageBean messageBean) throws Exception  {
		
		// Each execution is stamped, handed to MessageBinder and saved in turn under a lock on the
		// first ExecID; this handler makes no serverDriver or route call of its own.
		Execution execution[] = (Execution[]) messageBean.getMessages().toArray(new Execution[0]);
		String client = (String) clientid.get("subid");
		if ( lockManager.lock(client, execution[0].ExecID, LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE) ) {
			try {
				for ( int i = 0 ; i < execution.length; i++ ) {
					setSendingTime(execution[i]) ;
					MessageBinder.getInstance().handleExecution(execution[i], clientid);			
					dconn.saveMessage(false, execution[i], (short) 2);
				}
					
				
			} finally {
				lockManager.unlock(client, execution[0].ExecID, LockManager.LockType.MESSAGE) ;
				
			}
		} else {
			throw new Exception("Another user is working on collections");
		}
	}
	
	/**
	 * Locked on the first reject's TicketID; each reject is stamped, handled by MessageBinder and
	 * saved in order.
	 */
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
	
	
	/**
	 * Each status is bound to its stored ticket and a bound event fired before the driver call;
	 * routing then sends each status through its own send call.
	 */
	private void sendOutboundOrderStatus(Map clientid, MessageBean messageBean) throws Exception  {
		List messages = messageBean.getMessages();
		if ( messages.size() > 0 ) {
			OrderStatus orderStatus = (OrderStatus) messages.get(0);
			String client = (String) clientid.get("subid");
			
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
				
				serverDriver.processOutboundMessages(clientid, messageBean);
				routeOrderStatus(messages);
				
			} finally {
				lockManager.unlock(client, orderStatus.TicketID, LockManager.LockType.MESSAGE) ;
			}
			
		}
	}
	

	/**
	 * A DK trade whose ticket is missing from the store is not bound but is still forwarded to the
	 * driver and routed.
	 */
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
	
	

	
	/**
	 * All orders are checked for an existing Inbox ticket and stamped with one shared timestamp
	 * before any is saved, so one duplicate TicketID rejects the whole batch with nothing saved.
	 * All saves finish before MessageBinder handles the batch.
	 */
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
				MessageBinder.getInstance().handleOrder(messageBean.getMessages(), clientid);
			} finally {
				//unlock
				lockManager.unlock(client, orders[0].TicketID, LockManager.LockType.MESSAGE) ;
			}
		}
	}
	
	
	/**
	 * Every cancel must refer to an Inbox ticket; the checks and stamping finish for all before
	 * the first save, and all saves before the first hand-off to MessageBinder.
	 */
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
    
    /*
     * Checks, saves and hands on inbound order replace requests
     */
    private void sendInboundOrderReplace(Map clientid, MessageBean messageBean) throws Exception
    {
        // Same check, save, hand-off sequence as the inbound cancel, with one timestamp shared by
        // the whole batch and the lock on the first TicketID.
        int messageCount = messageBean.getMessages().size();
        if(messageCount > 0)
        {
            Inbox inbox = Inbox.getInstance();
            OrderReplace [] or = (OrderReplace [])messageBean.getMessages().toArray(new OrderReplace[messageCount]);
            String client = (String)clientid.get("subid");
            //Lock the first ticketID
            if(!lockManager.lock(client, or[0].TicketID, LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE))
            {
                throw new Exception("Another user is working on collections");
            }
            String utcTime = Dates.getFixUtcTimestamp();
            try
            {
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

                    dconn.saveMessage(true, or[i], (short)7);
                }
                for(int i=0;i<messageCount;i++)
                {
                    MessageBinder.getInstance().handleOrderReplaceRequest(or[i], clientid);
                }
            }
            finally
            {
                lockManager.unlock(client, or[0].TicketID, LockManager.LockType.MESSAGE);
            }
        }
    }
    
    /**
     * Checks that every DK trade's ticket is in the Inbox before saving any; unlike the other
     * inbound handlers, no sending time is set.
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
     * Each status request must match an Inbox ticket; all are stamped, then saved, then handed to
     * MessageBinder.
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
     * The lock key is the first execution's TicketID with LockType TICKET. When the first
     * execution is flagged as a possible duplicate or resend, correction, Inbox handling and the
     * driver call are skipped for the whole batch, but the executions are still routed.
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
                if(! (execution[0].isPossDuplicate() || execution[0].isPossResend())) {
                    for(int i=0;i<messageCount;i++)
                    {
                        // Every execution is corrected before any reaches the Inbox, so a rejected
                        // one stops the batch before the Inbox changes.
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
     * As with executions, a possible duplicate or resend flag on the first reject skips Inbox
     * handling and the driver, yet the rejects are still routed.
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
     * Sends each reject through ZConnection in array order; the first failure stops the rest.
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
    /**
     * Sends each execution through ZConnection in array order; the first failure stops the rest.
     */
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
     * Forwards the object to the driver, then to the client-side processor in this JVM; any
     * Throwable from the latter, errors included, is wrapped in a checked Exception.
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
     * Gathers each ticket's order. More than one order uses the batch validate with type 1,
     * exactly one uses the single-message validate, and none leaves the result null, which
     * processZOrderValidation answers with an empty container.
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

    /**
     * The TicketID map lets the modified branch of processZOrderValidation find each order's
     * original for its log text; if two orders share a TicketID, the later one wins.
     */
    private ValidatorResultMessageContainer validateOrders(Map clientid, List orders) throws Exception
    {
        int size = orders.size();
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
     * Same size-based choice of batch or single validation as validateWave, using type 3 for the
     * batch; no ID map is built.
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

    /**
     * Builds a TicketID-to-replace map so processOrderReplace can log old against new price and
     * quantity; the batch call uses type 7.
     */
    private ValidatorResultMessageContainer validateOrderReplace(Map clientid, List orderReplace) throws Exception
    {
        int size = orderReplace.size();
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
     * Each message gets its own timestamp call, so the messages of one batch may carry different
     * times.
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
     * Applies the validator's verdict to the wave itself under one shared sending time: valid
     * tickets stay, invalid ones are removed and their quantity taken off committed shares,
     * modified orders get fresh tickets, and new orders become new tickets. Every order is stamped
     * with the client subid. The container returned holds the surviving tickets and copies of the
     * invalid, new and modified maps.
     */
    private ValidatorResultMessageContainer processZOrderValidation(Map clientid, ValidatorResult vr, Wave w) throws Exception
    {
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
    			t.setLastSendingTime(utcTime);
    			tList.add(t);
            }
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
                if(wss != null)
                	wss.setCommitedShares(-t.getOrderQuantity());
                Object [] details = (Object[])invalids.get(order);
                String loggedString = "Removed ticket " + order.TicketID + ": " + (((String)details[1]));
    			Log.warning("ServerSideProcessor", "processZOrderValidation", loggedString);

            }
            Map mods = vr.getModified();
            Iterator modIter = mods.keySet().iterator();
            // Sums, per symbol, how far the modified orders moved quantity. Example: two tickets
            // on one symbol, 100 to 80 and 50 to 70, net to 0.
            Map<String,Double> quantityChangeMap = new HashMap<String,Double>();
            while(modIter.hasNext())
            {
                ZOrder order = (ZOrder)modIter.next();
                order.setSendingTime(utcTime);
                setUserSubID(clientid, order);
                Ticket oldTkt = w.getTicket(order.TicketID); 
                w.removeTicket(oldTkt);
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
                Reason [] reasons = (Reason[])details[0];
                String [] descs = (String [])details[1];
                for(int j=0;j<reasons.length;j++)
                {
                    String formattedDesc = descs[j];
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
            	// A net change that would lift committed quantity above the wave symbol's total
            	// fails the whole validation. Example: total 1000, committed 950, change +60 gives
            	// 1010 and throws.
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
    			// The validator may add orders only for symbols the wave already holds.
    			if(wss == null)
    			{
    				throw new Exception("Validator cannot add a new symbol(" + t.getSymbol() +")");
    			}
    			w.addTicket(t);
    			tList.add(t);
    			wss.setLimitPrice(t.getOrderPrice());
    			wss.setOrderType(t.getOrdType());
    			if( Quant.greater(t.getOrderQuantity() + wss.getCommitedQuantity(), wss.getTotalQuantity()))
    			{
    				throw new Exception("Validator cannot add new order for Symbol " + t.getSymbol() +". OrderQty makes CommittedQuantity to exceed TotalQuantity of the wave " + w.getID());
    			}
    			wss.setCommitedShares(t.getOrderQuantity());    			
                Object [] details = (Object[])news.get(order);
                String loggedString = "Added ticket " + order.TicketID + ": " + (((String)details[1]));
    			Log.warning("ServerSideProcessor", "processZOrderValidation", loggedString);
            }
            
            // A new result object is built with copies of the invalid, new and modified maps;
            // valid orders are not carried over.
            ValidatorResult clientVR = new ValidatorResult();
            clientVR.getInvalid().putAll(vr.getInvalid());
            clientVR.getNew().putAll(vr.getNew());
            clientVR.getModified().putAll(vr.getModified());
        	ValidatorResultMessageContainer validatorResultMessageContainer = new ValidatorResultMessageContainer(clientVR, (short)1);
        	validatorResultMessageContainer.setTicketList(tList);
            return validatorResultMessageContainer;
        }
        // A null result, which validateWave gives for a wave with no tickets, yields an empty
        // container whose ticket list is the default empty list.
        return new ValidatorResultMessageContainer(new ValidatorResult(),(short)1);
    }    
    
    /**
     * Same stamping and logging for loose ZOrders under one shared sending time: valid, modified
     * and new orders go into the message list, invalid ones are only logged. Nothing is attached
     * to a wave here; callers build tickets from the list.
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
				Object[] o = (Object[])invalids.get(order);
				StringBuilder b = new StringBuilder();
				String loggedString = b.append("Removed ORDERCANCEL from ticket ").append(order.TicketID).append(": ").append((String)o[1]).toString();
				Log.warning("ServerSideProcessor", "processOrderCancel", loggedString);
				clientNotificationStrings.add(loggedString);
			}
			
			//Send the invalid list, not the modified list.
			ValidatorResult clientVR = new ValidatorResult();
			clientVR.getInvalid().putAll(vr.getInvalid());
			// Type 3 makes notifyValidatorResult report this container only when it has invalid
			// entries.
			ValidatorResultMessageContainer validatorResultMessageContainer = new ValidatorResultMessageContainer(clientVR, (short) 3);
			validatorResultMessageContainer.setMessageList(tList);
			return validatorResultMessageContainer;
		} else {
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
				OrderReplace oldOrder = (OrderReplace)idToOrderReplace.get(order.TicketID);
				tList.add(order);
				Object[]o = (Object[])mods.get(order);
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
			ValidatorResult clientVR = new ValidatorResult();
			clientVR.getInvalid().putAll(vr.getInvalid());
			clientVR.getModified().putAll(vr.getModified());
			// Type 7 makes notifyValidatorResult report when there are invalid or modified
			// entries.
			ValidatorResultMessageContainer validatorResultMessageContainer = new ValidatorResultMessageContainer(clientVR, (short) 7);
			validatorResultMessageContainer.setMessageList(tList);
			return validatorResultMessageContainer;
		} else {
			return new ValidatorResultMessageContainer(new ValidatorResult(), (short) 7);
		}
	}	
	
	/**
	 * Only type "1" baskets are checked: each wave symbol's total must not exceed its basket
	 * symbol's open quantity. Example: open 400 against a wave total of 500 throws with both
	 * figures, the symbol and the basket ID.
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
	 * Sorts the caller's array in place with the configured comparator, then attempts every send
	 * even after failures; the first exception is rethrown once all were tried and any later ones
	 * are dropped.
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
	 * Attempts every cancel even after a failure and rethrows only the first exception; unlike
	 * tickets, cancels are not sorted.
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
	 * Broadcast variant run as the "server" user: an opening load message to all clients, then the
	 * Inbox tickets in one message, then every stored basket, then the closing message.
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
			// Polls once a second until the notifier agrees to hold Inbox messages; the finally
			// releases the hold even when sending fails.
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
			// The key set is copied under the store's monitor, so baskets added or removed later
			// do not change the loop's working set.
			basketIDSet = new HashSet(basketStore.keySet());
		}
		// Each pass tries every remaining basket. One whose messages cannot be held, or whose lock
		// is not granted within 100 ms, stays in the set for the next pass a second later; a
		// basket gone from the store is dropped without sending.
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
						// This lock call takes no LockType and waits at most 100 ms.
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
	 * status, sequence numbers, positions, inbox, counterparty tickets, IOIs, allocations,
	 * unsolicited executions and baskets, and ends with LoadMessage(true). The method is
	 * synchronized, so only one load runs at a time on this processor.
	 */
	public synchronized void getCollections(Map clientID) throws Exception {
		String client = (String)clientID.get("subid");
		ZConnection zconn = ZConnection.getInstance();
		MessageNotifier messageNotifier = zconn.getNotifier();
		
		Log.notice(this.className,"getCollections","User '"+client+"' is requesting collections.");

		// Opening load message, sent before the collections.
		serverDriver.processLoadMessage(clientID, new LoadMessage(false));
		// The cached FIX status is sent under its own monitor so a concurrent update from the
		// listener cannot interleave with the replay.
		synchronized (cachedFixConnectionStatus) {
			serverDriver.statusChanged(cachedFixConnectionStatus);
		}
		ServerStartupProcess.getInstance().postCachedServerStatus();

		Log.notice(this.className,"getCollections","HA: Getting message sequence number table.");
		// The sequence number table is packed into the load message while its monitor is held.
		synchronized (MessageSequenceNumberTable.getInstance()) {
			serverDriver.processLoadMessage(clientID, new LoadMessage(MessageSequenceNumberTable.getInstance()));
		}

		Log.notice(this.className,"getCollections","getting positionCollection");
		// position collection
		PositionCollection positionCollection = ZConnection.getPositionCollection();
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
			while (!messageNotifier.blockInboxMessages()) {
				Thread.sleep(1000);
			}
			inboundTickets = Inbox.getInstance().getTickets();
			Log.notice(this.className,"getCollections","Sending inbox tickets size="+inboundTickets.length);
			// Batching example: 2,500 tickets with a batch size of 1,000 go out as 1,000, 1,000
			// and 500; up to the batch size goes in one message.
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
		getUnsolicitedExecutionCollection(clientID);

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
		// Only baskets in this user's groups are sent.
		basketIDSet.retainAll(acceptBasketIDSet);
		Log.notice(this.className,"getCollections","Sending baskets size="+basketIDSet.size());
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
	 * Sends outbound tickets that have counterparties together with their inbound partners,
	 * holding both stores' monitors, outbound first, for the whole send. When the total fits the
	 * batch size one message carries all; otherwise each inbound ticket travels with its outbound
	 * tickets.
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
							int currentSize = batchedInboundTickets.size() + batchedOutboundTickets.size();
							// Flushes before adding an inbound ticket that would overflow the
							// batch. Example: batch 10, 7 already held, next inbound with 3
							// outbound needs 7 + 3 + 1 = 11, so the 7 go first. An inbound ticket
							// with more partners than the batch size still goes whole in a batch
							// of its own.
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
							// A batch is also sent after the last inbound ticket, so nothing is
							// left unsent.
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

	/**
	 * Skipped entirely when message publishing for type "6" is disabled. The summary counts travel
	 * only with the last batch; earlier batches carry null. Example: 250 IOIs with a batch of 100
	 * go as 100, 100 and 50, the counts riding with the 50.
	 */
	private void getIndicationCollection(Map clientID) throws Exception {
		if (!PropertyFile.getInstance().isMessagePublishDisabled("6")) {
			MessageNotifier messageNotifier = ZConnection.getInstance().getNotifier();
	
			try {
				Log.notice(this.className,"getCollections","getting indicationStore");
				IndicationCollection indicationStore = ZConnection.getIndicationStore();
				while (!messageNotifier.blockIOIMessages()) {
					Thread.sleep(1000);
				}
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
						// i equals the array length only after the final batch has been filled.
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

    /**
     * Inbound allocations are included unless publishing for type "J" is disabled; outbound ones
     * always are. Batching runs even for short lists, and an empty list sends no load message at
     * all.
     */
    private void getAllocationCollection(Map clientID) throws Exception {
        MessageNotifier messageNotifier = ZConnection.getInstance().getNotifier();
        try {
            Log.notice(className, "getCollections", "getting Allocations");
            AllocationCollection inboundAllocations = ZConnection.getInboundAllocationCollection();
            AllocationCollection outboundAllocations = ZConnection.getOutboundAllocationCollection();
            while (!messageNotifier.blockAllocationMessages()) {
                Thread.sleep(1000);
            }
            List<Allocation> allocations = new ArrayList<Allocation>();
            if(!PropertyFile.getInstance().isMessagePublishDisabled("J")) {
                allocations.addAll(inboundAllocations.values());
            }
            allocations.addAll(outboundAllocations.values());

            int allocationIndex = 0;
            int allocationListSize = allocations.size();
            Log.notice(className, "getCollections", "started sending allocations count = " + allocationListSize);
            while (allocationIndex < allocationListSize) {
                int size = loadMessageBatchSize;
                if (allocationListSize - allocationIndex < loadMessageBatchSize) {
                    size = allocationListSize - allocationIndex;
                }
                Allocation[] allocationsArray = allocations.subList(allocationIndex, allocationIndex + size)
                        .toArray(new Allocation[size]);
                allocationIndex += size;
                serverDriver.processLoadMessage(clientID, new LoadMessage(allocationsArray));
            }
            Log.notice(className, "getCollections", "finished sending allocations");
        } finally {
            messageNotifier.unblockAllocationMessages();
        }
    }

    /**
     * Sends all unsolicited executions and the store's outbound DK trades in one load message with
     * no batching, while the unsolicited stream is held.
     */
    private void getUnsolicitedExecutionCollection(Map clientID) throws Exception {
        MessageNotifier messageNotifier = ZConnection.getInstance().getNotifier();
        try {
            Log.notice(className, "getCollections", "getting unsolicited executionStore");
            IUnsolicitedMessageCollection messageCollection = ZConnection.getUnsolicitedMessageStore();
            while (!messageNotifier.blockUnsolicitedMessages()) {
                Thread.sleep(1000);
            }
            Execution[] executions = (Execution[]) messageCollection.values().toArray(new Execution[messageCollection.size()]);
            Log.notice(className, "getCollections", "started sending unsolicited executions count = " + executions.length);
            serverDriver.processLoadMessage(clientID, new LoadMessage(executions, messageCollection.getOutboundDKTrades()));
            Log.notice(className, "getCollections", "finished sending unsolicited executions");
        } finally {
            messageNotifier.unblockUnsolicitedMessages();
        }
    }
    
    
    /**
     * Unarchives Baskets and individual orders from an archive file
     * 
     * @param clientid the client unarchiving orders
     * @param subid the subid unarchiving orders
     * @param basketidArray array of basket id's to unarchive
     * @param index flag passed to the database adapter
     * @param fileName name of file to unarchive from
     * @throws Exception
     */
    public void unArchiveBaskets(Map clientid, String subid, String[] basketidArray, boolean index, String fileName)
            throws Exception {
        String callerID = (String) clientid.get("CALLER_ID");
        Log.notice(className, "archive", "callerid : " + callerID + " .UnArchiving baskets "
                + Arrays.toString(basketidArray));
        ZConnection zconn = ZConnection.getInstance();

        BasketCollection bCollection = ZConnection.getBasketStore();

        // The adapter returns a map of lists under "baskets", "inboundtickets" and
        // "outboundtickets"; a null map means nothing is done.
        Map collections = dconn.unArchiveBaskets(zconn.getUserProfile().getSubId(), basketidArray, index, fileName);

        if (collections != null) {
            List baskets = (List) collections.get("baskets");

            if (baskets != null && baskets.size() > 0) {
                Basket[] b = (Basket[]) baskets.toArray(new Basket[] {});

                int length = b.length;
                // Every basket ID is checked against the store before any is added, so one clash
                // adds none.
                for (int i = 0; i < length; i++) {
                    if (bCollection.containsKey(b[i].getID()))
                        throw new Exception("Try to unarchive a Basket (ID=" + b[i].getID() + ") that exists");
                }

                length = b.length;
                for (int i = 0; i < length; i++) {
                    bCollection.add(b[i], 2);

                }

                serverDriver.processBasket(clientid, b);
            }

            List inboundTickets = (List) collections.get("inboundtickets");
            List outboundTickets = (List) collections.get("outboundtickets");

            // inbound and outbound tickets must both exist or not exist, not
            // just one or the other
            if (inboundTickets != null && outboundTickets != null) {
                // Tickets are loaded into both the ticket stores and the order-list collections
                // only when both lists were returned.
                ZConnection.getInboundTicketStore().add(inboundTickets);
                ZConnection.getInboundOrderListCollection().add(inboundTickets);

                ZConnection.getTicketStore().add(outboundTickets);
                ZConnection.getOutboundOrderListCollection().add(outboundTickets);

                // published individual orders to clients
                serverDriver.processUnarchivedIndividualOrders(clientid, inboundTickets, outboundTickets);
                Log.notice(className, "unArchiveBaskets", "published individual orders");

            } else
                Log.notice(className, "unArchiveBaskets", "No individual orders exist to unarchive");

        }

    }

    /**
     * Populates the archive database from the contents of a file
     * 
     * @param clientid the client that started the import
     * @param fileName the file to import archived data from
     * @throws Exception
     */
    public void importArchivedData(Map clientid, String fileName) throws Exception {
        dconn.importArchivedData(fileName);
    }

    /**
     * returns the list of archive files
     * 
     * @param clientid the client importing the flies
     * @return array of archived file names
     * @throws Exception
     */
    public String[] getArchivedFiles(Map clientid) throws Exception {
        return dconn.getArchivedFiles();
    }

    /**
     * initialize the up link of the wave's tickets
     * @param w the wave to iterate
     */
    private void initializeWave(Wave w) {
        // Sets the wave as the parent of each child ticket so lookups from a ticket reach its
        // wave.
        Vector tickets = w.getChildren();
        int count = tickets.size();

        for (int j = 0; j < count; j++) 
            ((Ticket) tickets.get(j)).setParent(w);
   
    }



    /**
     * Keeps only IDs still in the Inbox and makes one basketCreated call for them; no call is made
     * when none remain.
     */
    private void deleteTicketFromInbox(Ticket[] t) {

        ArrayList ticketIDList = new ArrayList();
        Inbox inbox = Inbox.getInstance();

        int length = t.length;
        for (int i = 0; i < length; i++) {
            if (inbox.containsTicket(t[i].getID()))
                ticketIDList.add(t[i].getID());
        }

        if(ticketIDList.size() > 0)
        	Inbox.getInstance().basketCreated((String[]) ticketIDList.toArray(new String[] {}));

    }

    /**
     * iterate over the array of BasketSymbolStatus to link its inbound tickets to the basket,
     * using the Inbox copies of the tickets where they exist
     * @param basket the basket to iterate over
     * @param bss the BasketSymbolStatus array
     */

    private void processInboundTickets(Basket basket, BasketSymbolStatus[] bss) {
        List ticketsList = new ArrayList();
        Ticket t;

        Inbox inbox = Inbox.getInstance();
        List tickets;
        Iterator it;

        int length = bss.length;
        for (int i = 0; i < length; i++) {
            tickets = bss[i].getInboundTickets();
            it = tickets.iterator();

            while (it.hasNext()) {
                t = (Ticket) it.next();

                if (t == null)
                    continue;

                // now synchronize the pointers with Inbox
                if (inbox.containsTicket(t.getID())) {
                    // The Inbox copy replaces the symbol's reference, so the basket and the Inbox
                    // share one ticket object.
                    t = inbox.get(t.getID());
                    t.setParent(basket);
                    t.getOrder().setBasketID(basket.getID());
                    ticketsList.add(t);
                } else {
                    t.setParent(basket);
                    t.getOrder().setBasketID(basket.getID());
                    ticketsList.add(t);
                }
            }

            bss[i].setInboundTickets(ticketsList);
            ticketsList.clear();

        }
       
    }


    /*
     * Allocation Account
     */
    public void basketAllocationAccountAdded(Map clientid, String basketID,
                                             AllocationAccount allocationAccount) throws Exception {
        // Creation and save both run while holding the AllocationController class monitor, and the
        // controller's errors are read under it. A null account or a failed save throws an
        // AllocationException carrying those errors, and the driver is not told.
        String client = (String) clientid.get("subid");
        if (lockManager.lock(client, basketID, LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)) {
            try {
                AllocationAccount newAllocationAccount = null;
                synchronized (AllocationController.class) {
                    newAllocationAccount = AllocationController.createAllocationAccount(basketID, allocationAccount);

                    if (newAllocationAccount == null) {
                        AllocationException allocationException =
                            new AllocationException(AllocationError.add_allocation_account_error);
                        allocationException.addErrors(AllocationController.getErrors());
                        throw allocationException;
                    }

                    if (!AllocationController.saveAllocation(client, basketID)) {
                        AllocationException allocationException =
                            new AllocationException(AllocationError.add_allocation_account_error);
                        allocationException.addErrors(AllocationController.getErrors());
                        throw allocationException;
                    }
                }

                serverDriver.basketAllocationAccountAdded(clientid, client, basketID, newAllocationAccount);
            } finally {
                lockManager.unlock(client, basketID, LockManager.LockType.BASKET);
            }
        } else {
            throw new Exception("Another user is working on basket: " + basketID);
        }

    }


    /**
     * Update and save run under the same controller monitor as account creation; either failing
     * throws with the controller's errors attached.
     */
    public void basketAllocationAccountEdited(Map clientid, String basketID,
                                              AllocationAccount allocationAccount) throws Exception {
        String client = (String) clientid.get("subid");
        if (lockManager.lock(client, basketID, LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)) {
            try {
                synchronized (AllocationController.class) {
                    if (!AllocationController.updateAllocationAccount(basketID, allocationAccount)) {
                        AllocationException allocationException =
                            new AllocationException(AllocationError.update_allocation_account_error);
                        allocationException.addErrors(AllocationController.getErrors());
                        throw allocationException;
                    }

                    if (!AllocationController.saveAllocation(client, basketID)) {
                        AllocationException allocationException =
                            new AllocationException(AllocationError.update_allocation_account_error);
                        allocationException.addErrors(AllocationController.getErrors());
                        throw allocationException;
                    }
                }

                serverDriver.basketAllocationAccountEdited(clientid, client, basketID, allocationAccount);
            } finally {
                lockManager.unlock(client, basketID, LockManager.LockType.BASKET);
            }
        } else {
            throw new Exception("Another user is working on basket: " + basketID);
        }
    }


    /**
     * The delete itself reports no result; only a failed save throws.
     */
    public void basketAllocationAccountsDeleted(Map clientid, String basketID,
                                                List allocationAccountList) throws Exception {
        String client = (String) clientid.get("subid");
        if (lockManager.lock(client, basketID, LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)) {
            try {
                synchronized (AllocationController.class) {
                    AllocationController.basketAllocationAccountsDeleted(basketID, allocationAccountList);
                    if (!AllocationController.saveAllocation(client, basketID)) {
                        AllocationException allocationException =
                            new AllocationException(AllocationError.delete_allocation_account_error);
                        allocationException.addErrors(AllocationController.getErrors());
                        throw allocationException;
                    }
                }

                serverDriver.basketAllocationAccountsDeleted(clientid, client, basketID, allocationAccountList);
            } finally {
                lockManager.unlock(client, basketID, LockManager.LockType.BASKET);
            }
        } else {
            throw new Exception("Another user is working on basket: " + basketID);
        }
    }

    /**
     * These ZConnection pass-throughs do not use the clientid map.
     */
    public void connectTarget(Map clientid, String localCompID, String remoteCompID) throws Exception {
        ZConnection.getInstance().connectID(localCompID, remoteCompID);
    }

    public void endOfDay(Map clientid, String localCompID, String remoteCompID) throws Exception {
        ZConnection.getInstance().endOfDay(localCompID, remoteCompID);
    }

    public void setInboundMessageSeqNo(Map clientid, String localCompID, String remoteCompID, int inbound) throws Exception {
        ZConnection.getInstance().setInboundMessageSeqNo(localCompID, remoteCompID, inbound);
    }

    public void setOutboundMessageSeqNo(Map clientid, String localCompID, String remoteCompID, int outbound) throws Exception {
        ZConnection.getInstance().setOutboundMessageSeqNo(localCompID, remoteCompID, outbound);
    }

    public int[] getMessageSeqNo(Map clientid, String localCompID, String remoteCompID) throws Exception {
        return ZConnection.getInstance().getMessageSeqNo(localCompID, remoteCompID);
    }

    /**
     * Starts archiving through the database adapter
     * 
     * @param clientid the clientid doing the archiving
     */
    public void doArchiving(Map clientid) throws Exception {
        dconn.doArchiving();
    }

    /**
     * Every ID must be in the Inbox; missing ones are listed together in the error and nothing is
     * deleted.
     */
    public void deleteInboundOrders(Map clientid, String[] ticketid) throws Exception {
        HashSet ticketIDSet = new HashSet();
        Inbox inbox = Inbox.getInstance();

        int length = ticketid.length;
        for (int i = 0; i < length; i++) {
            if (!inbox.containsTicket(ticketid[i]))
                ticketIDSet.add(ticketid[i]);
        }

        if (ticketIDSet.size() > 0)
            throw new Exception("Orders: " + ticketIDSet.toString() + " doesn't exist in Inbox");

        Inbox.getInstance().deleteOrders(ticketid,true);
        dconn.deleteInboundOrders(ticketid);
        serverDriver.inboundOrdersDeleted(clientid, ticketid);
    }

    /**
     * Compares the client's resource description with the server's. Conflicts are logged in full,
     * while the client gets one summary line appended to the server status descriptions.
     */
    public String[] getServerStatus(Map clientid, String resourceValidatorXML) throws Exception {
        ResourceValidator bsResourceValidator = ZConnection.getInstance().getResourceValidator();
        ResourceValidator clientResourceValidator = ResourceValidator.createResourceValidator(resourceValidatorXML);
        String[] errors = bsResourceValidator.compare(clientResourceValidator);
        if (errors != null) {
            String subid = (String) clientid.get("subid");
            StringBuffer sb = new StringBuffer();
            sb.append("Resource conflict for user '" + subid + "':");
            for (int i = 0; i < errors.length; i++) {
                sb.append(EOL);
                sb.append(errors[i]);
            }
            Log.error("ServerSideProcessor", "getServerStatus", sb.toString());
        }
        List errorList = ServerStatus.getInstance().getDescription();
        if (errors != null) {
            errorList.add("Client version conflict detected.\nSee basket server log for details.");
        }
        return (String[]) errorList.toArray(new String[errorList.size()]);
    }

    /**
     * Tests the performance of the connection by sending a number of messages of
     * specified size to the client specified by clientId.
     * @param clientId the clientId of the client to send the messages to
     * @param messages the number of messages to send
     * @param size the size of the messages to send
     * @throws Exception if there is a problem relating to the number of messages, their size, or the 
     * target clientId.
     */
    public void testNetwork(Map clientId, int messages, int size) throws Exception {
        serverDriver.testNetwork(clientId, messages, size);
    }

    /**
     * 
     * @param clientId
     * @param index flag passed to the database adapter
     * @param fileName name of the archive file
     * @return array of basket information returned by the database adapter
     * @throws Exception
     */
    public String[][] getUnarchivedBaskets(Map clientId, boolean index, String fileName) throws Exception {
    	
        ZConnection zconn = ZConnection.getInstance();
        return dconn.getUnarchivedBaskets(zconn.getUserProfile().getSubId(), index,fileName);
    }

    /**
     * Uncommit a commited wave
     * 
     * @param clientId not null, the client performing the operation
     * @param basketId not null, the id of the basket which is the parent of the wave
     * @param waveId not null, the id of the wave to uncommit
     * @throws Exception if the basket could not be locked
     */

    public void unCommitWave(Map clientId, String basketId, String waveId) throws Exception {

        // A missing basket or wave is ignored without error once the lock is held.
        String client = (String) clientId.get("subid");
        Log.notice(className, "unCommitWave", "CLIENTID : " + client + " .unCommit Wave : " + waveId + " basketId: "
                + basketId);

        if (lockManager.lock(client, basketId,LockManager.LockType.BASKET,LOCK_TIME_OUT_SINGLE)) {
            try {
                Basket basket = ZConnection.getBasketStore().get(basketId);
                if (basket != null) {
                    Wave wave = basket.getWave(waveId);
                    if (wave != null) {
                        wave.uncommitWave();
                        dconn.updateWaveSymbolStatus(wave.getStatusSymbols().toArray(new WaveSymbolStatus[0]));

                        serverDriver.unCommitWave(clientId, basketId, waveId);
                    }
                }
            } finally {
                lockManager.unlock(client, basketId,LockManager.LockType.BASKET);
            }
        } else {
            throw new Exception("Could not uncommit as another user is holding lock on the basket");
        }

    }

    // This function make sure the execution can update the ticket properly
    // Server will correct the message sent from exchange by assuming that the data
    // on server side is correct
    private void validateAndCorrectInboundExecution(Execution execution) throws Exception {
        // Rewrites cumulative and leaves quantities, average price and in some cases status from
        // the stored inbound ticket. A ticket missing from the Inbox throws.
        Ticket t = Inbox.getInstance().getInboundTicket(execution.getTicketID());
        if (t != null) {
            if (execution.isNew()) {
                if (execution.ExecType.equals("1") || execution.ExecType.equals("2")) {// Normal fill or partial fill
                    if (t.isOverFill(execution.getLastQuantity()))// throw exception when ticket got overfill
                        throw new Exception("This fill(ExecID:" + execution.ExecID + ") overexecutes ticket:"
                                + execution.TicketID);

                    // Fill example: order 1000, 400 done, last 600 gives cum 1000 and leaves 0, so
                    // status becomes "2". An overfill throws first.
                    execution.setCumQty(t.getCumQuantity() + execution.getLastQuantity());
                    execution.AvgPx = t.getFillAvgPx(execution.getLastQuantity(), execution.LastPx);
                    execution.setLeavesQty(t.getOrderQuantity() - execution.getCumQty());

                    if (execution.getLeavesQty() == 0)
                        execution.OrdStatus = "2";
                } else if (execution.ExecType.equals("4")) { // cancel
                    execution.setCumQty(t.getCumQuantity());
                    execution.AvgPx = t.getAvgPx();
                    execution.setLeavesQty(0.0);
                } else if (execution.ExecType.equals("5")) { // Replace
                    execution.setCumQty(t.getCumQuantity());
                    execution.AvgPx = t.getAvgPx();
                    execution.setLeavesQty(execution.getOrderQuantity() - t.getCumQuantity());
                } else {// other types take the ticket's values
                    execution.setCumQty(t.getCumQuantity());
                    execution.AvgPx = t.getAvgPx();
                    execution.setLeavesQty(t.getLeavesQuantity());
                }
            } else if (execution.isCancel()) {

                // For a cancelled fill, cum drops by the referenced fill. Example: order 1000, 600
                // done, cancelling a 200 fill gives 400 done, 600 leaves and status "1". An
                // unknown ExecRefID leaves the execution as received.
                FillInfo fillInfo = t.getFillInfo(execution.ExecRefID);

                if (fillInfo != null) {
                    execution.setCumQty(t.getCumQuantity() - fillInfo.getQuantity());

                    if (Quant.equals(execution.getCumQty(), 0)) {
                        execution.AvgPx = 0;
                        execution.OrdStatus = "0";
                    } else {
                        execution.AvgPx = t.getFillCancelAvgPx(execution.ExecRefID);

                        if (Quant.less(execution.getCumQty(), t.getOrderQuantity()))
                            execution.OrdStatus = "1";
                        else
                            execution.OrdStatus = "2";
                    }

                    execution.setLeavesQty(t.getOrderQuantity() - execution.getCumQty());
                    execution.ExecType = execution.OrdStatus;
                }
            } else if (execution.isCorrect()) {
                // For a correction the referenced fill is swapped for the new last quantity.
                // Example: 600 done, a 200 fill corrected to 300 gives 700; a result above the
                // order quantity throws.
                FillInfo fillInfo = t.getFillInfo(execution.ExecRefID);
                if (fillInfo != null) {
                    execution.setCumQty(t.getCumQuantity() - fillInfo.getQuantity() + execution.getLastQuantity());

                    if (Quant.equals(execution.getCumQty(), 0)) {
                        execution.AvgPx = 0;
                        execution.OrdStatus = "0";
                    } else {
                        execution.AvgPx = t.getFillCorrectAvgPx(execution.ExecRefID, execution.getLastQuantity(),
                                execution.LastPx);

                        if (Quant.less(execution.getCumQty(), t.getOrderQuantity()))
                            execution.OrdStatus = "1";
                        else
                            execution.OrdStatus = "2";
                    }

                    execution.setLeavesQty(t.getOrderQuantity() - execution.getCumQty());
                    execution.ExecType = execution.OrdStatus;

                    if (Quant.less(execution.getLeavesQty(), 0))
                        throw new Exception("This fill correction(ExecID:" + execution.ExecID
                                + ") overexecutes ticket:" + execution.TicketID);
                }
            }
        } else
            throw new Exception("Ticket doesn't exist in server for this execution(ExecID:" + execution.ExecID + ")");
    }

    /**
     * Process an incoming message that came from the protocol driver.
     * 
     * @param clientid the client initiating the process
     * @param messageBean the message bean
     * @throws Exception
     */
    public void sendOutboundMessages(Map clientid, MessageBean messageBean) throws Exception {
       sendOutboundMessages(clientid,messageBean,messageBean.isSendAsOrderList());
    }


    /**
     * create destination critical alert if destination would change
     * @param messageBean the message bean
     * @param userID the user id
     * @throws Exception
     */
    	
    private void checkDestination(MessageBean messageBean, String userID, boolean ignoreDestinationCheck) throws Exception
    {    	
    	// The destination alert check runs for this one user unless the caller asked to skip it.
    	if(!ignoreDestinationCheck)
    	{
	    	List<String> userIDList = new ArrayList<String>();
	    	userIDList.add(userID);
			messageBean = DestinationCriticalAlertUtility.checkDestinationAndSendCriticalAlert(messageBean,userIDList);
    	}
    }
    
    
    /** 
     * the destination check is skipped for message types 2 and 6
     * @param messageType
     * @return ignoreDestinationCheck
     */
    private boolean getIgnoreDestinationCheck(short messageType)
    {
    	// Types 2 and 6, which sendOutboundMessages routes to the execution and cancel reject
    	// senders, skip the destination check.
    	boolean ignoreDestinationCheck = false;
    	
    	switch (messageType){
			
			case 2:
			case 6:
				ignoreDestinationCheck =true;
				break;
			default:
				ignoreDestinationCheck = false;
    	}
    	
    	return ignoreDestinationCheck;
    }



    /**
     * 
     * Process an incoming message that came from the protocol driver.
     * 
     * @param clientid the client initiating the process
     * @param messageBean the message bean
     * @param isOrderList boolean to check if message is OrderList or not.
     * @throws Exception
     */
    public void sendOutboundMessages(Map clientid, MessageBean messageBean,boolean isOrderList) throws Exception {
        // Unknown types, and type 1 with an action other than 1 to 3, fall through doing nothing
        // after the destination check.
        Log.notice(this.className, "sendOutboundMessages", "Sending OutboundMessages:" + messageBean.toString());
        String client = (String) clientid.get("subid");
        checkDestination(messageBean,client, getIgnoreDestinationCheck(messageBean.getMessageType()));
            switch (messageBean.getMessageType()) {
            case 6:
                sendOutboundCancelReject(clientid, messageBean);
                break;
            case 2:
                sendOutboundExecution(clientid, messageBean);
                break;
            case 1:
                if (messageBean.getAction() == 1)
                    createAndSendWave(clientid, messageBean,isOrderList);
                else if (messageBean.getAction() == 2) 
                    addToWaveAndSend(clientid, messageBean);
                else if (messageBean.getAction() == 3) 
                    sendOutboundOrderOnInboundOrder(clientid, messageBean);	
                break;
            case 4:
                sendOutboundOrderStatus(clientid, messageBean);
                break;
            case 5:
                sendOutboundIndication(clientid, messageBean);
                break;
            case 3:
                sendOutboundOrderCancel(clientid, messageBean,isOrderList);
                break;
            case 7:
                sendOutboundOrderReplace(clientid, messageBean);
                break;
            case 10:
                sendOutboundAllocation(clientid, messageBean);
                break;
            case 11:
                sendOutboundListStatusRequest(clientid, messageBean);            	
                break;
            case 13:
                sendOutboundListStrikePrice(clientid, messageBean);            	
                break;
            case 20:
                sendOutboundListStatus(clientid, messageBean);            	
                break;
            case 21:    
                sendOutboundListExecute(clientid, messageBean);            	
                break;
            case 22:    
            	sendOutboundDKTrade(clientid, messageBean);
            	break;
            case 23:    
            	sendOutboundBidResponse(clientid, messageBean);
            	break;
            case 24:
            	sendOutboundBidRequest(clientid, messageBean);
            	break;
            case 25:
            	sendOutboundCustomMessage(clientid, messageBean);
            	break;
            case 26:
            	sendOutboundAllocationAck(clientid, messageBean);
            	break;
            case 27:
            	sendOutboundSettlementInstructions(clientid, messageBean);
            	break;
            }
    }

  /**
   * Message types not listed are ignored without error.
   */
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

 
  /**
   * Any Throwable from the validator, errors included, is rewrapped as an Exception with the same
   * message.
   */
  public void setValidatorParams(Map paramsMap) throws Exception {
      try{ getValidator().setParams(paramsMap); }
      catch (Throwable t){ throw new Exception(t.getMessage(),t); }
  }

  
  public Map getValidatorParams() throws Exception {
      try{ return getValidator().getParams(); }
      catch (Throwable t){ throw new Exception(t.getMessage(),t); }
  }
 
   /**
    * Locks in array order; on a refusal or throw at index i, the i baskets already locked are
    * released and the message is thrown unchecked, so the caller ends with all locks or none.
    */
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

    /**
     * Same all-or-nothing locking, taking the client name directly instead of from a map.
     */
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
   
   /**
    * Releases the first length IDs, swallowing each failure so one bad unlock does not stop the
    * rest.
    */
   private void unlockBaskets(String client, String[] basketIDs, int length) {
       for (int j = 0; j < length; j++) {
           try {
               lockManager.unlock(client,basketIDs[j]);
           } catch (Throwable e) {
               //do nothing, fall through
           }
       }       
   }

   /**
    * All-or-nothing locking of IOIs under their IndicationCollection keys with LockType MESSAGE.
    */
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


    /**
     * Logs what the client asked to release, frees it through lockManager and returns the locks
     * still held afterwards.
     */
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
        
    
	/**
	 * Only the first ticket ID is locked. Validation, in-memory removal and the database archive
	 * run in that order, so a failed check changes neither memory nor the database.
	 */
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
        	    lockManager.unlock(client, (String)ticketids.get(0), LockManager.LockType.MESSAGE);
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
   * Only type 1 is acted on, loading the global client filter from the content; other types are
   * ignored.
   */
  public void processFile(String fileName, String content, int type) throws Exception {
     if (1 == type) {
       ClientFilterProvider.loadFilter(fileName,content);
     }
  }
  
   public String[] getSharedUsers(String subId) throws Exception{
   		return SessionFactory.getUserSession().getSharedUsers(subId);
   }
   
	/**
	 * Invokes a public SecurityMaster method named by the WireMethod, found by name and parameter
	 * types, and returns its result; any other object gives null.
	 */
	public Object invokeSecurityMaster(Object obj) throws Exception {
		if(obj instanceof WireMethod) {
			WireMethod wm = (WireMethod)obj;
			SecurityMaster s = SecurityMaster.getInstance();
			Method m =(s.getClass()).getMethod(wm.method,wm.parmType);
			return m.invoke(s,wm.args);
		}
		return null;
	}
 	
	/**
	 * Stamps the client's subid into user defined field -970; a blank or missing subid is logged
	 * and the field is left alone.
	 */
	private void setUserSubID(Map clientid, SymbolMessage message) {
	    String subid = (String) clientid.get("subid");
	    if (!StringUtils.isNullOrWhitespace(subid)) {
    	    message.setUserDefinedField(-970, subid);    
	    } else {
    	    Log.notice(className,"setUserSubID","No subid to stamp for message: "+message.toRawString());
	    }
	}
 	
   /**
    * A reply is passed on only when the plugin service is the server-side kind; otherwise it is
    * dropped.
    */
   public void handlePluginEventReply(PluginReplyEvent replyEvent, String messageId) throws Exception {
       PluginEventService service = PluginManager.getInstance().getPluginService();
       if (service instanceof ServerSidePluginEventService) {
           ServerSidePluginEventService serverPluginEventService = (ServerSidePluginEventService) service;
           serverPluginEventService.pluginReplyEventReceived(replyEvent,messageId);
       }
   }
   
   /**
    * Tells clients to drop every basket and every Inbox order while leaving the server's own
    * stores unchanged; baskets are locked as "server" while the delete notice goes out.
    */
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
       // The Inbox snapshot is taken while its message stream is held, the same way the collection
       // loads do.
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
      
    /**
     * Creates a zero opening position for each customer, account, strategy and symbol key not yet
     * in the collection, then fires, saves and broadcasts them, all inside the collection's
     * monitor. The driver is given an empty client map.
     */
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
                serverDriver.processOpeningPosition(new HashMap(), ZConnection.getInstance().getUserProfile().getSubId(), pos);
            }
        }
    }
    
    /**
     * Acts only when the edit changes customer, account or strategy; missing parts come from the
     * basket, so an edit of account alone keeps the basket's customer and strategy. Positions are
     * then created for every basket symbol under the new key.
     */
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
                    serverDriver.processOpeningPosition(new HashMap(), ZConnection.getInstance().getUserProfile().getSubId(), pos);
                }
            }
        }
    }
    
    /**
     * Only edits that rename a symbol need a position, keyed by the basket's customer, account and
     * strategy with the new symbol.
     */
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
                serverDriver.processOpeningPosition(new HashMap(), ZConnection.getInstance().getUserProfile().getSubId(), pos);
            }
        }  
    }
    
    /**
     * The editor applies the edits and returns each changed message with a direction number for
     * the database update; one edited event is raised per edit after clients are told.
     */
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
    
    /**
     * Failures, whether a missing registry object, a failed lookup or the invoked method's
     * exception, come back inside the result instead of being thrown.
     */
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
    
    /**
     * Reports only when something changed for the container's type: type 1 on invalid, new or
     * modified entries, type 3 on invalid ones, type 7 on invalid or modified ones. Other types
     * and a null container send nothing.
     */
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
    
    
    /**
     * Appends one indented line per item: type, ID, and owner in parentheses.
     */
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
    
    /**
     * A null basket, array or entry is skipped instead of failing.
     */
    private void populateBSS(Basket b,BasketSymbolStatus[] bsss) {
        if(b!=null && bsss!=null){
            String basketID=b.getID();
            for(BasketSymbolStatus bss:bsss){
                if(bss!=null){
                    bss.setBasketID(basketID);
                    bss.setBaskets(b);                
                    bss.setCustomer(b.getCustomerName());
                    bss.setAccount(b.getAccountNO());
                    bss.setStrategy(b.getStrategy());
                }
            }
        }
    }

	/**
	 * Output of one validation pass: ticketList is filled for waves and messageList for order and
	 * cancel lists. The invalid map of vr is keyed by the original message.
	 * Holds a ValidatorResult together with the tickets or messages built from it
	 * Holds a ValidatorResult together with a list of tickets and a list of
	 * SymbolMessages. Used for the validation results of the FIX messages
	 * OrderCancel and OrderReplace.
	 * Holds a validator result with its message type and the related tickets and messages.
	 */
	private class ValidatorResultMessageContainer {

		/**
		 * Both lists start empty, so the size checks on them work even if a setter was never
		 * called.
		 * Wave validation fills ticketList and order validation fills messageList; the other list
		 * stays empty.
		 */
		private List<Ticket> ticketList = new ArrayList<Ticket>();
		private List<SymbolMessage> messageList = new ArrayList<SymbolMessage>();
		/**
		 * getValidatorResult hands out this same object, so callers' changes to its maps show up
		 * in the later notification.
		 */
		private ValidatorResult vr;
		/**
		 * Set by the builder; notifyValidatorResult switches on it to decide which map sizes
		 * matter.
		 */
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
			return this.ticketList;
		}

		/**
		 * Stores the caller's list itself, so the caller's later changes to it are seen through
		 * getTicketList.
		 */
		void setTicketList(List<Ticket> ticketList) {
			this.ticketList = ticketList;
		}

		List<SymbolMessage> getMessageList() {
			return this.messageList;
		}

		/**
		 * Stores the caller's list itself; sendOutboundOrderReplace removes entries from the list
		 * it got back, and those removals show here too.
		 */
		void setMessageList(List<SymbolMessage> messageList) {
			this.messageList = messageList;
		}

	}
}
