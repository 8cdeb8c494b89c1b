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

public final class ServerSideProcessor {

	public static final String EOL = System.getProperty("line.separator");

	/**
	 * Volatile is required for the double-checked locking in getInstance. Without it, another
	 * thread could see a partly built instance.
	 */
	private static volatile ServerSideProcessor singleton;

	private IServerSideProtocolDriver serverDriver;

	// Prevent multiple access to the same resource
	private LockManager lockManager;

	private ValidatorProvider validatorProvider;

	// Time in ms to wait for a lock
	private long LOCK_TIME_OUT_SINGLE;

	// Time in ms to wait for a lock
	private static final long LOCK_TIME_OUT_BASKET = 100;

	private static final long REPEAT_BASKET_SEND_DELAY = 1000;

	private String cancelReplaceLock = "cancelReplaceLock";

	private String className = "ServerSideProcessor";

	private Comparator comparator;

	private final String SERVER = "server";

	private Set clientIdSet = new HashSet();

	static IDBServerAdapter dconn = null;

	private FixConnectionStatus cachedFixConnectionStatus = new FixConnectionStatus();
	/**
	 * SimpleDateFormat is not thread-safe. It is only used inside the synchronized(userMetrics)
	 * block in userConnected.
	 */
	private SimpleDateFormat loginTimeFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * This is read once when the instance is built. Changing the property afterwards has no
	 * effect.
	 */
	private final int loadMessageBatchSize = PropertyFile.getInstance()
			.getInteger(ServerPropertyConfigurations.SERVER_PROPERTY.LOAD_MESSAGE_BATCH_SIZE.getKey(), 
					(Integer) ServerPropertyConfigurations.SERVER_PROPERTY.LOAD_MESSAGE_BATCH_SIZE.getDefaultValue());

	private static final String EXTERNAL = "External";
	private static final String STRIKE_SOURCE = "STRIKE_SOURCE";

	// Constructor
	private ServerSideProcessor() {

		serverDriver = ServerSideConnection.getProtocolDriver();
		lockManager = new LockManager();
		ZConnection.getBasketStore().addListener(lockManager);
		try {

			// The trade database adapter is loaded by class name and kept in a static field. Any
			// failure here becomes a RuntimeException, so getInstance throws and singleton stays
			// null.
			dconn = (IDBServerAdapter) Class.forName(PropertyFile.getInstance().getTradeDatabaseClassName()).newInstance();

		} catch (Exception ex) {

			Log.alert("ServerSideProcessor()", "()", ex);
			throw new RuntimeException(ex);
		}

		LOCK_TIME_OUT_SINGLE = PropertyFile.getInstance().getBasketServerLockTimeOutSingle(10000);
		validatorProvider = ValidatorProvider.getInstance();

		try {	
			// If no user session exists yet, this only logs and clientIdSet stays empty.
			// Construction still goes on.
			String[] users = SessionFactory.getUserSession().getSharedUsers(SERVER);
			for (int i = 0; i < users.length; i++) {
				clientIdSet.add(users[i]);
			}
		} catch (Exception e) {
			Log.warning(className, "<init>", "UserSession not initialized", e);
		}

		comparator = ComparatorProvider.getComparator();
		if(comparator==null){
			comparator = new TicketComparator();	
			Log.warning(className, "<init>", "Problem in loading custom comparator, defaulting to TicketComparator");
		}

		FixEngineStateInfo.getInstance().addFixConnectionStatusListener(new IFixConnectionStatusListener() {

			public void statusChanged(IFixConnectionStatus fixConnectionStatus) {
				// Updating the cache and forwarding to the driver share one monitor, so the driver
				// sees status changes one at a time and in the same order the cache took them.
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

		if (singleton == null) {

			// Double checked locking
			synchronized (ServerSideProcessor.class) {

				if (singleton == null) {

					singleton = new ServerSideProcessor();
				}
			}
		}

		return singleton;
	}

	private Validator getValidator() {
		return validatorProvider.getValidator();
	}

	public void lockAll() {

		// Blocks every basket for the LockManager; after this, lock attempts in sendWave and
		// createAndSendWave fail once LOCK_TIME_OUT_SINGLE runs out.
		lockManager.lockAll();
	}

	private void logConnectString(String subid, String type, String[] ips) {

		// A null ips is treated like an empty one. Example outputs are "from an unknown IP
		// address.", "from A." and "from { A, B }.".
		if (ips == null) {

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

	private void userConnected(String subid, String[] ips){
		UserMetrics userMetrics = UserMetricsSource.getUserMetricsSource().getUserMetrics();
		synchronized (userMetrics){ 
			userMetrics.setValue(subid, "User", subid);
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<ips.length; i++){
				if (i>0){
					sb.append(", ");
				}
				sb.append(ips[i]);
			}
			userMetrics.setValue(subid, "IPs", sb.toString());
			userMetrics.setValue(subid, "Connected", loginTimeFormatter.format(new Date()));
		}	
	}

	public void connected(String compid, String subid, String[] ips, boolean secondaryServer) {

		logConnectString(subid, "connected", ips);
		ServerStartupProcess.getInstance().postCachedServerStatus();
		if (secondaryServer) {
			publishSecondaryServerStatus(2, "Secondary Basket Server connected.");
		} else {
			userConnected(subid, ips);
		}
	}

	public void reconnect(String compid, String subid, String[] ips, boolean secondaryServer) {

		logConnectString(subid, "reconnected", ips);
		ServerStartupProcess.getInstance().postCachedServerStatus();
		if (secondaryServer) {
			publishSecondaryServerStatus(2, "Secondary Basket Server reconnected.");
		}else {
			userConnected(subid, ips);
		}
	}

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

		// The client's locks are released and its metrics removed whether the disconnect was
		// graceful or not.
		lockManager.clientDisconnected(subid);
		UserMetricsSource.getUserMetricsSource().getUserMetrics().removeUser(subid);
	}

	private void publishSecondaryServerStatus(int statusInfo, String message) {
		// Errors are logged and never rethrown, so connect and disconnect handling carries on even
		// when publishing fails.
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

	public void sendBasket(Map clientid, Basket b) throws Exception {

		String callerID = (String) clientid.get("CALLER_ID");
		Log.notice(className, "sendBasket", "callerid : " + callerID + " .sending basket " + b.getID());

		// All basket loads go through this monitor, so the duplicate-ID check and the put into the
		// basket store act as one step. Two loads with the same ID cannot both succeed.
		synchronized (basketLoadLocker) {

			BasketCollection bCollection = ZConnection.getBasketStore();

			BasketSymbolStatus[] bss = (BasketSymbolStatus[]) b.getStatusSymbols().toArray(new BasketSymbolStatus[0]);

			// The return value is not used; the call is made before any validation.
			SecurityMaster.getInstance().getSecurity(b.getAllSymbolNames());

			// Check the incoming basket / symbols
			b.validateBSS(bss, false);
			getValidator().validate(b);

			// A basket ID that is already in the store is rejected. The message names the subid
			// that loaded it first.
			if (bCollection.containsKey(b.getID())) {
				Basket priorBasket = (Basket) bCollection.get(b.getID());
				throw new Exception("Basket with same ID is loaded by " + priorBasket.getSubID());
			}

			IClientFilter clientFilter =ClientFilterProvider.getClientFilter();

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

			// The steps below run in this order: the basket is saved before it goes into the
			// store, and its inbound tickets leave the inbox only after that. If saving throws,
			// the basket is not in the store and the inbox is left as it was.
			populateBSS(b, bss);

			updatePositions(bss);

			processInboundTickets(b, bss);

			dconn.saveBasket(b);

			bCollection.put(b.getID(), b);

			deleteTicketFromInbox(b.getInboundTickets());

			serverDriver.processBasket(clientid, b);

			bCollection.fireBasketAdded(b, 2);
		}
	}
	public Basket createBasket(Map clientid, BasketData bData) throws Exception {
		Basket basket;
		// sendBasket takes basketLoadLocker again. Java monitors are reentrant, so creating and
		// sending the basket form one step with no deadlock.
		synchronized (basketLoadLocker) {
			basket = com.brirador.utils.BasketLoader.createLocalBasket(bData);
			sendBasket(clientid, basket);
		}
		return basket;
	}

	public void sendWave(Map clientid, Wave w) throws Exception {

		sendWave(clientid, w, w.isSendAsOrderList());
	}

	// Allow the caller to overide the order list status
	public void sendWave(Map clientid, Wave w, boolean isOrderList) throws Exception {

		String client = (String) clientid.get("subid");
		Log.notice(className, "sendWave(clientid,Wave,isOrderList)", "CLIENTID : " + client + " .Sending Wave " + w.getID());
		ValidatorResultMessageContainer validatorResultMessageContainer = null;
		// The basket lock is tried for up to LOCK_TIME_OUT_SINGLE ms (10000 by default). If the
		// lock is not obtained, the method throws "Another user is working on basket" at the end.
		if (lockManager.lock(client, w.getBasketID(), LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)) {

			try {

				Basket b = (Basket) ZConnection.getBasketStore().get(w.getBasketID());
				initializeWave(w);
				Vector<Ticket> tickets = w.getTickets();
				// This also synchronizes on the basket ID string object, inside the LockManager
				// lock.
				synchronized (b.getID()) {
					int ticketSize = tickets.size();
					// A wave with no tickets skips order validation. It is still checked by
					// validate(b, w) and added to the basket, but nothing is routed.
					if (ticketSize > 0) {
						validatorResultMessageContainer = validateWave(clientid, w);
						// No valid orders, Stop processing
						if (validatorResultMessageContainer.getTicketList().size() == 0) {
							notifyValidatorResult(validatorResultMessageContainer, clientid);
							String errorMessage = "All orders in Wave failed validation test.";
							// With exactly one ticket, the user gets that order's own reason. Each
							// value in the invalid map is an Object[] whose element 1 is the
							// message string.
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

					validate(b, w);

					// Update the basket
					b.addWave(w);
				}
				// The tickets are read again after validation and addWave, so the order list, the
				// ticket store and routing all use the wave as it is now.
				tickets = w.getTickets();
				
				Vector<ZOrder> orders = new Vector<ZOrder>(tickets.size());
				for (Ticket t : tickets) {
					orders.add(t.getOrder());
				}
				
				OrderList ol = null;
				// All tickets in an order list go to the first ticket's destination.
				if (tickets.size() > 0 && isOrderList) {
					Ticket ticket = (Ticket) tickets.get(0);
					String destination = ticket.getOrder().getDestinationName();

					ol = OrderList.createOrderList(orders, destination, w.getID());
					ZConnection.getOutboundOrderListCollection().add(tickets);
				}
				ZConnection.getTicketStore().add(tickets);
				dconn.saveWave(w, true);

				// Notify the driver. (e.g. Wave may need to be available to
				// Users other than the one who sent it)
				serverDriver.processWave(clientid, w);

				// Validator results are only sent after the wave is saved and the driver is
				// notified. On the all-invalid path they are sent before the exception is thrown.
				notifyValidatorResult(validatorResultMessageContainer, clientid);

				// Only after everything has succeeded do we signal execution
				b.fireExecuted(w);

				if (tickets.size() > 0) {
					if (isOrderList)
						route(ol);
					else {
						route(tickets.toArray(new Ticket[tickets.size()]));
					}
				}
			} finally {
				// Unlocking in finally releases the basket even if saving, driver notification or
				// routing throws.
				lockManager.unlock(client, w.getBasketID(), LockManager.LockType.BASKET);
			}

			return;
		}

		throw new Exception("Another user is working on basket: " + w.getBasketID());
	}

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

					validatorResultMessageContainer = validateOrders(clientid, totalOrders);
					List validOrders = validatorResultMessageContainer.getMessageList();
					// No valid orders, Stop processing
					if (validOrders.size() == 0) {
						notifyValidatorResult(validatorResultMessageContainer, clientid);
						String errorMessage = "All orders in Wave failed validation test.";
						if (totalOrders.size() == 1) {
							ValidatorResult vr = validatorResultMessageContainer.getValidatorResult();
							Map invalids = vr.getInvalid();
							Object message = totalOrders.get(0);
							Object o = ((Object[]) invalids.get(message));
							errorMessage = (String) ((Object[]) o)[1];
						}
						throw new Exception(errorMessage);
					}

					// Only the orders that passed validation are put back into the bean before the
					// wave is built. Invalid orders never become tickets.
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
					// Each symbol's committed shares are set to the order quantity of its ticket.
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

		String client = (String) clientid.get("subid");
		Ticket inboundTicket = Inbox.getInstance().getInboundTicket(messageBean.getInbounTicketId());
		List totalOrders = messageBean.getMessages();
		ValidatorResultMessageContainer validatorResultMessageContainer = null;
		// Here the lock is taken on the inbound ticket ID with the TICKET lock type, not on a
		// basket.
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
				// This runs only on orders that passed validation, and before any outbound ticket
				// exists. If it throws, nothing has been stored yet.
				TicketUtility.validateInboundTicketToExecute(inboundTicket, validOrders);

				Ticket[] outboundTickets = new Ticket[validOrders.size()];
				int size = validOrders.size();
				for (int i = 0; i < size; i++) {
					// Outbound and inbound tickets record each other's ID, so either one can find
					// its counterpart.
					outboundTickets[i] = new Ticket((ZOrder) validOrders.get(i), true);
					// Adding inboundTicketId in outboundTicket.
					outboundTickets[i].addCounterpartyTicketID(inboundTicket.getID());
					// Adding outboundTicketId in inboundTicket.
					inboundTicket.addCounterpartyTicketID(outboundTickets[i].getID());
					ZConnection.getTicketStore().add(outboundTickets[i]);
				}
				// The inbound ticket is added to the inbound store only if it is not there yet, so
				// a ticket already present is not added twice.
				if (!ZConnection.getInboundTicketStore().containsKey(inboundTicket.getID())) {
					ZConnection.getInboundTicketStore().add(inboundTicket);
				}

				// removing inboundticket from inbox
				deleteTicketFromInbox(new Ticket[] { inboundTicket });
				dconn.saveTickets(outboundTickets, true, false);
				serverDriver.processOutboundMessages(clientid, messageBean);
				notifyValidatorResult(validatorResultMessageContainer, clientid);
				// Routing comes last, after the tickets are saved and results are sent. A failure
				// earlier means no order goes out.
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

		// The batch is sent as an order list only if every wave asks for it. An empty array keeps
		// this true.
		boolean isOrderList = true;

		for (int i = 0; i < waves.length; i++) {

			if (!waves[i].isSendAsOrderList())
				isOrderList = false;
		}

		sendWave(clientid, waves, isOrderList);
	}

	private class ValidatorResultMessageContainer {

		/**
		 * Both lists start empty, so the size checks on them work even if a setter was never
		 * called.
		 */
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
			return this.ticketList;
		}

		void setTicketList(List<Ticket> ticketList) {
			this.ticketList = ticketList;
		}

		List<SymbolMessage> getMessageList() {
			return this.messageList;
		}

		void setMessageList(List<SymbolMessage> messageList) {
			this.messageList = messageList;
		}

	}
}
