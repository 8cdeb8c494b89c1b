package com.brirador.sahara.communicator;

import com.brirador.base.Allocation;
import com.brirador.base.MessageBinder;
import com.brirador.base.Ticket;
import com.brirador.basketserver.ClientSideInProcDriver;
import com.brirador.basketserver.IClientSideProtocolDriver;
import com.brirador.main.ResourceValidator;
import com.brirador.message.AllocationAck;
import com.brirador.message.BidRequest;
import com.brirador.message.BidResponse;
import com.brirador.message.CancelReject;
import com.brirador.message.CustomMessage;
import com.brirador.message.DKTrade;
import com.brirador.message.Execution;
import com.brirador.message.FixDataFactoryProducer;
import com.brirador.message.IOI;
import com.brirador.message.ListCancelRequest;
import com.brirador.message.ListExecute;
import com.brirador.message.ListStatus;
import com.brirador.message.ListStatusRequest;
import com.brirador.message.ListStrikePrice;
import com.brirador.message.Message;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderList;
import com.brirador.message.OrderReplace;
import com.brirador.message.OrderStatus;
import com.brirador.message.RejectMessage;
import com.brirador.message.SettlementInstructions;
import com.brirador.message.TicketMessage;
import com.brirador.message.ZOrder;
import com.brirador.server.Destination;
import com.brirador.server.FixConnectionConfig;
import com.brirador.server.FixConnectionStatusType;
import com.brirador.server.FixEngineException;
import com.brirador.server.IFixConnection;
import com.brirador.utils.AllocationCollection;
import com.brirador.utils.BasketCollection;
import com.brirador.utils.FixEngineStateInfo;
import com.brirador.utils.IDBServerAdapter;
import com.brirador.utils.Log;
import com.brirador.utils.MessageListener;
import com.brirador.utils.PositionCollection;
import com.brirador.utils.TicketCollection;
import com.brirador.utils.iois.IndicationCollection;
import com.brirador.utils.jms.JMSSource;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.utils.unsolicitedfills.IUnsolicitedMessageCollection;
import com.brirador.utils.unsolicitedfills.UnsolicitedMessageCollection;
import com.brirador.zclasses.DBTradingFactory;
import com.brirador.zclasses.RemoteTable;
import com.brirador.zclasses.UserProfile;
import com.aldavio.configuration.Config;
import com.aldavio.exception.FixEngineError;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.plugin.Plugin;
import com.aldavio.plugin.PluginManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The process's connection to the trading world, one for the process: it holds the stores of
 * baskets, tickets, positions, IOIs, allocations and unsolicited messages, the user profile the
 * process runs as, the destinations (the remote table), the connection to the FIX engine and the
 * client-side connection to the basket server.
 * <p>
 * What the FIX engine delivers is parsed, stored in the trade database, bound to its ticket and
 * published through the {@link MessageBinder}; each is queued on the {@link MessageNotifier} under
 * the part of the state it changes, so that a snapshot of that part being sent to a client is not
 * overtaken. A report naming an order the process does not know is kept as unsolicited.
 * <p>
 * Settings: FIX_DRIVER (the IFixConnection class), FIX_HOST, FIX_PORT and FIX_CONNECTION_ID (the
 * engine), BasketServer_PROTOCOL (the client-side driver of a process other than the server).
 */
public class ZConnection implements IMessageProcessor {

	private static final String CLASSNAME = "ZConnection";

	private static final ZConnection singleton = new ZConnection();

	private static final BasketCollection basketStore = new BasketCollection();
	private static final TicketCollection ticketStore = new TicketCollection();
	private static final TicketCollection inboundTicketStore = new TicketCollection();
	private static final TicketCollection inboundOrderListCollection = new TicketCollection();
	private static final TicketCollection outboundOrderListCollection = new TicketCollection();
	private static final IndicationCollection indicationStore = new IndicationCollection();
	private static final IUnsolicitedMessageCollection unsolicitedMessageStore = new UnsolicitedMessageCollection();
	private static final PositionCollection positionCollection = new PositionCollection();
	private static final AllocationCollection inboundAllocationCollection = new AllocationCollection();
	private static final AllocationCollection outboundAllocationCollection = new AllocationCollection();

	private final RemoteTable remoteTable = new RemoteTable();
	private MessageNotifier notifier;
	private UserProfile userProfile;
	private Map<String, String> clientID;
	private volatile IFixConnection fixConnection;
	private IClientSideProtocolDriver clientSideConnection;
	private ResourceValidator resourceValidator;

	private String fixDriverClassName;
	private String fixHost;
	private int fixPort;
	private String fixConnectionID;

	private ZConnection() {
	}

	public static ZConnection getInstance() {
		return singleton;
	}

	public static BasketCollection getBasketStore() {
		return basketStore;
	}

	/** The outbound tickets: orders this process sends. */
	public static TicketCollection getTicketStore() {
		return ticketStore;
	}

	/** The inbound tickets that have outbound orders made for them. */
	public static TicketCollection getInboundTicketStore() {
		return inboundTicketStore;
	}

	public static TicketCollection getInboundOrderListCollection() {
		return inboundOrderListCollection;
	}

	public static TicketCollection getOutboundOrderListCollection() {
		return outboundOrderListCollection;
	}

	public static IndicationCollection getIndicationStore() {
		return indicationStore;
	}

	public static IUnsolicitedMessageCollection getUnsolicitedMessageStore() {
		return unsolicitedMessageStore;
	}

	public static PositionCollection getPositionCollection() {
		return positionCollection;
	}

	public static AllocationCollection getInboundAllocationCollection() {
		return inboundAllocationCollection;
	}

	public static AllocationCollection getOutboundAllocationCollection() {
		return outboundAllocationCollection;
	}

	/* ==================== start-up ==================== */

	/** Makes the notifier the messages received are queued on. */
	public synchronized void initialize() {
		if (notifier == null) {
			notifier = new MessageNotifier();
		}
	}

	/** Takes the FIX engine settings from the property file. */
	public synchronized void setProperties() {
		PropertyFile props = PropertyFile.getInstance();
		fixDriverClassName = props.getProperty("FIX_DRIVER", "com.brirador.sahara.server.cameron.CameronFixConnection");
		fixHost = props.getProperty("FIX_HOST", "localhost");
		fixPort = props.getInteger("FIX_PORT", 0);
		fixConnectionID = props.getProperty("FIX_CONNECTION_ID", "BasketServer");
	}

	public synchronized void initUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
		Map<String, String> id = new HashMap<String, String>();
		id.put("subid", userProfile.getSubId());
		id.put("compid", userProfile.getCompId());
		clientID = id;
	}

	public synchronized UserProfile getUserProfile() {
		return userProfile;
	}

	/**
	 * This process has no FX quote manager of its own; quotes are taken from the clients' quote
	 * feeds.
	 */
	public void loadFXQuoteManager() {
		Log.notice(CLASSNAME, "loadFXQuoteManager", "No FX quote manager in this process.");
	}

	/** This process runs no quote adapter. */
	public void initializeQuoteAdapter() {
		Log.notice(CLASSNAME, "initializeQuoteAdapter", "No quote adapter in this process.");
	}

	/** Whether this process caches FIX messages: its setting FIX_MSG_CACHE (default false). */
	public Boolean getFixMsgCache() {
		return Boolean.valueOf(PropertyFile.getInstance().getBoolean("FIX_MSG_CACHE", false));
	}

	/** The JMS access, set up with the settings JMSSource was given. */
	public void connectServices() {
		JMSSource.getInstance();
		Log.notice(CLASSNAME, "connectServices", "JMS services ready.");
	}

	/** Opens the trade database. */
	public void connectDataBase() {
		DBTradingFactory.serverDB();
		Log.notice(CLASSNAME, "connectDataBase", "Trade database connected.");
	}

	/**
	 * Loads the destinations (the configurations "/Destination") of the users this process
	 * serves; in a process other than the basket server it then connects to the basket server.
	 */
	public void startConnInitializeTargets(String[] userIDs, String compID, boolean reconnect) throws Throwable {
		Log.notice(CLASSNAME, "startConnInitializeTargets", "Targets of " + Arrays.toString(userIDs) + " at " + compID);
		for (Config config : ConfigManagerFactory.getInstance().getConfigManager().loadConfigs("/Destination")) {
			Destination destination = Destination.getDestination(config);
			if (destination != null) {
				remoteTable.add(destination);
			}
		}
		Log.notice(CLASSNAME, "startConnInitializeTargets", "Destinations: " + Arrays.toString(remoteTable.getAllDestinations()));
		if (!PropertyFile.getInstance().isServer() && (clientSideConnection == null || reconnect)) {
			initClientSideConnection();
		}
	}

	/**
	 * Connects to the basket server through the client-side driver: in the server itself the
	 * in-process driver, elsewhere the class named by BasketServer_PROTOCOL.
	 */
	public void initClientSideConnection() throws Throwable {
		String className = PropertyFile.getInstance().isServer() ? ClientSideInProcDriver.class.getName()
				: PropertyFile.getInstance().getProperty("BasketServer_PROTOCOL", "com.brirador.basketserver.ClientSideRMIJMSDriver");
		IClientSideProtocolDriver driver = (IClientSideProtocolDriver) Class.forName(className).getDeclaredConstructor().newInstance();
		Map id = new HashMap();
		id.put("subid", userProfile.getSubId());
		id.put("compid", userProfile.getCompId());
		driver.init(id);
		driver.connect();
		synchronized (this) {
			clientSideConnection = driver;
		}
		Log.notice(CLASSNAME, "initClientSideConnection", "Connected through " + className);
	}

	public synchronized IClientSideProtocolDriver getClientSideConnection() {
		return clientSideConnection;
	}

	/** Adds each folder of lib/plugin.war under ROOT that is not a plugin yet as a plugin. */
	public void loadPlugins() {
		File[] folders = new File(PropertyFile.getInstance().getRootDir() + File.separator + "lib" + File.separator + "plugin.war").listFiles();
		if (folders == null) {
			Log.notice(CLASSNAME, "loadPlugins", "No plugins.");
			return;
		}
		PluginManager pluginManager = PluginManager.getInstance();
		for (File folder : folders) {
			if (folder.isDirectory() && pluginManager.getPlugin(folder.getName()) == null) {
				try {
					pluginManager.addPlugin(new Plugin(folder.getName(), folder.getName()));
				} catch (Exception e) {
					Log.error(CLASSNAME, "loadPlugins", "Cannot load plugin " + folder.getName(), e);
				}
			}
		}
	}

	/** Connects to the FIX engine and to each destination's session. */
	public void connectToFix() throws Exception {
		connectToFix(true);
	}

	/**
	 * Makes the FIX driver of the class FIX_DRIVER and starts it with the engine's host, port and
	 * connection ID and a session per destination; with connectTargets, each session is asked to
	 * connect too.
	 */
	public void connectToFix(boolean connectTargets) throws Exception {
		FixConnectionConfig config = new FixConnectionConfig();
		config.setConnectionID(fixConnectionID);
		config.setHost(fixHost);
		config.setPort(fixPort);
		config.setMessageProcessor(this);
		config.setConnectionStatusListener(FixEngineStateInfo.getInstance());
		config.setProperties(PropertyFile.getInstance().getProperties());
		String[] destinations = remoteTable.getAllDestinations();
		for (String name : destinations) {
			Destination destination = remoteTable.getDestination(name);
			config.getSessionList().add(new FixConnectionConfig.Session(destination.getSenderCompID(), destination.getCompId(), true));
		}
		IFixConnection connection = (IFixConnection) Class.forName(fixDriverClassName).getDeclaredConstructor().newInstance();
		connection.init(config);
		fixConnection = connection;
		Log.notice(CLASSNAME, "connectToFix", "FIX driver " + fixDriverClassName + " started for " + fixHost + ":" + fixPort);
		if (connectTargets) {
			for (String name : destinations) {
				Destination destination = remoteTable.getDestination(name);
				connectID(destination.getSenderCompID(), destination.getCompId());
			}
		}
	}

	public IFixConnection getFixConnection() {
		return fixConnection;
	}

	public synchronized MessageNotifier getNotifier() {
		if (notifier == null) {
			notifier = new MessageNotifier();
		}
		return notifier;
	}

	/** The trade database. */
	public IDBServerAdapter getTradeStore() {
		return DBTradingFactory.serverDB();
	}

	public RemoteTable getRemoteTable() {
		return remoteTable;
	}

	public synchronized ResourceValidator getResourceValidator() {
		if (resourceValidator == null) {
			resourceValidator = new ResourceValidator();
			resourceValidator.acquireData();
			Log.notice(CLASSNAME, "getResourceValidator", resourceValidator.toString());
		}
		return resourceValidator;
	}

	/** The version of the build, from its manifest; null when run from classes. */
	public String getVersion() {
		return ZConnection.class.getPackage().getImplementationVersion();
	}

	/** The listener hears of the executions and cancel rejects bound to outbound tickets. */
	public void addMessageListener(MessageListener listener) {
		ticketStore.addMessageListener(listener);
	}

	/** Inbound tickets loaded: the requests on their orders find them from now on. */
	public void addInboundExecTickets(List tickets) {
		TicketIDMapper mapper = TicketIDMapper.getInstance();
		for (Object ticket : tickets) {
			mapper.addInboundOrderTicketID((Ticket) ticket);
		}
	}

	/** Outbound tickets loaded from the store: held and mapped, so that the reports on their orders find them. */
	public void addOutboundTickets(List tickets) {
		ticketStore.add(tickets);
		TicketIDMapper mapper = TicketIDMapper.getInstance();
		for (Object ticket : tickets) {
			mapper.addOutboundOrderTicketID((Ticket) ticket);
		}
	}

	/**
	 * True when the session of the destination is up; the engine's own status decides when
	 * checkEngine is set and the destination has no status of its own.
	 */
	public boolean checkDestinationConnected(String destinationName, boolean checkEngine, Object unused) {
		FixEngineStateInfo stateInfo = FixEngineStateInfo.getInstance();
		synchronized (stateInfo) {
			com.brirador.server.FixConnectionStatus status = (com.brirador.server.FixConnectionStatus) stateInfo.getCachedFixConnectionStatus();
			FixConnectionStatusType type = status.getFixSessionStatus(destinationName);
			if (type == null) {
				Destination destination = remoteTable.getDestination(destinationName);
				if (destination != null) {
					type = status.getFixSessionStatus(destination.getSenderCompID(), destination.getCompId());
				}
			}
			if (type == null && checkEngine) {
				type = status.getFixEngineStatus();
			}
			return type == FixConnectionStatusType.UP;
		}
	}

	/* ==================== FIX session administration ==================== */

	public void connectID(String localCompID, String remoteCompID) throws Exception {
		fix().connectTarget(localCompID, remoteCompID);
	}

	public void endOfDay(String localCompID, String remoteCompID) throws Exception {
		fix().endOfDay(localCompID, remoteCompID);
	}

	public void setInboundMessageSeqNo(String localCompID, String remoteCompID, int seqNo) throws Exception {
		fix().setInboundMessageSeqNo(localCompID, remoteCompID, seqNo);
	}

	public void setOutboundMessageSeqNo(String localCompID, String remoteCompID, int seqNo) throws Exception {
		fix().setOutboundMessageSeqNo(localCompID, remoteCompID, seqNo);
	}

	/** The inbound and outbound sequence numbers of the session. */
	public int[] getMessageSeqNo(String localCompID, String remoteCompID) throws Exception {
		int[] seqNo = new int[2];
		fix().getMessageSeqNo(localCompID, remoteCompID, seqNo);
		return seqNo;
	}

	private IFixConnection fix() throws FixEngineException {
		IFixConnection connection = fixConnection;
		if (connection == null) {
			throw new FixEngineException(FixEngineError.fix_engine_connection_error);
		}
		return connection;
	}

	/* ==================== outgoing ==================== */

	/**
	 * Sends a message to the FIX engine. A message naming a destination goes on that
	 * destination's session; a request on an outbound order is mapped to its ticket, so that the
	 * reports naming it find the ticket.
	 */
	public void processOutgoingMessage(Message message) throws Exception {
		IFixConnection connection = fix();
		Destination destination = message.getDestinationName() == null ? null : remoteTable.getDestination(message.getDestinationName());
		if (destination != null) {
			message.SenderCompID = destination.getSenderCompID();
			message.TargetCompID = destination.getCompId();
		}
		if (message instanceof TicketMessage && ((TicketMessage) message).getTicketID() != null
				&& (message instanceof ZOrder || message instanceof OrderCancel || message instanceof OrderReplace)) {
			TicketIDMapper.getInstance().addOutboundOrderTicketID((TicketMessage) message);
		}
		if (!connection.sendMessage(message)) {
			throw new FixEngineException(FixEngineError.send_message_error);
		}
	}

	public void processOutgoingExecution(Execution execution) throws Exception {
		processOutgoingMessage(execution);
	}

	public void processOutgoingCancelReject(CancelReject cancelReject) throws Exception {
		processOutgoingMessage(cancelReject);
	}

	/** Sends an IOI, then stores it and holds it with the indications, as an outbound one. */
	public void processOutgoingIOI(IOI ioi) throws Exception {
		processOutgoingMessage(ioi);
		getTradeStore().saveMessage(false, ioi, (short) 5);
		indicationStore.addIndication(ioi);
	}

	/**
	 * Sends an order list. The tickets of the lists sent (the outbound order list collection) are
	 * mapped first, so that the reports naming their orders find them.
	 */
	public void processOutgoingOrderList(OrderList orderList) throws Exception {
		synchronized (outboundOrderListCollection) {
			for (Ticket ticket : outboundOrderListCollection.values()) {
				TicketIDMapper.getInstance().addOutboundOrderTicketID(ticket);
			}
		}
		processOutgoingMessage(orderList);
	}

	public void processOutgoingListCancelRequest(ListCancelRequest listCancelRequest) throws Exception {
		processOutgoingMessage(listCancelRequest);
	}

	public void processOutgoingListStrikePrice(ListStrikePrice listStrikePrice) throws Exception {
		processOutgoingMessage(listStrikePrice);
	}

	public void processOutgoingListStatus(ListStatus listStatus) throws Exception {
		processOutgoingMessage(listStatus);
	}

	public void processOutgoingListExecute(ListExecute listExecute) throws Exception {
		processOutgoingMessage(listExecute);
	}

	public void processOutgoingListStatusRequest(ListStatusRequest listStatusRequest) throws Exception {
		processOutgoingMessage(listStatusRequest);
	}

	public void processOutgoingBidRequest(BidRequest bidRequest) throws Exception {
		processOutgoingMessage(bidRequest);
	}

	public void processOutgoingBidResponse(BidResponse bidResponse) throws Exception {
		processOutgoingMessage(bidResponse);
	}

	public void processOutgoingAllocation(com.brirador.base.Allocation allocation) throws Exception {
		processOutgoingMessage(allocation);
	}

	public void processOutgoingAllocationAck(AllocationAck allocationAck) throws Exception {
		processOutgoingMessage(allocationAck);
	}

	public void processOutgoingSettlementInstructions(SettlementInstructions settlementInstructions) throws Exception {
		processOutgoingMessage(settlementInstructions);
	}

	public void processOutgoingCustomMessage(CustomMessage customMessage) throws Exception {
		processOutgoingMessage(customMessage);
	}

	/* ==================== incoming ==================== */

	/**
	 * A message the FIX engine received: reports on outbound orders, new orders and requests on
	 * them from counterparties, IOIs, allocations, list and bid messages, and session rejects.
	 * Other kinds are logged and left.
	 */
	public void handleIncomingMessageObject(String raw) {
		Message message = FixDataFactoryProducer.getFixDataFactory().createMessage(raw, Message.SOH);
		try {
			if (message instanceof Execution) {
				Execution execution = (Execution) message;
				if (!processIncomingExecution(execution)) {
					processUnsolicitedExecution(execution);
				}
			} else if (message instanceof CancelReject) {
				if (!processIncomingCancelReject((CancelReject) message)) {
					Log.warning(CLASSNAME, "handleIncomingMessageObject", "Cancel reject for no known order: " + message);
				}
			} else if (message instanceof ZOrder) {
				processIncomingOrder((ZOrder) message);
			} else if (message instanceof OrderCancel || message instanceof OrderReplace || message instanceof OrderStatus
					|| message instanceof DKTrade) {
				processIncomingRequest((TicketMessage) message);
			} else if (message instanceof IOI) {
				processIncomingIOI((IOI) message);
			} else if (message instanceof Allocation || message instanceof AllocationAck
					|| message instanceof SettlementInstructions || message instanceof ListExecute || message instanceof ListStatus
					|| message instanceof ListStatusRequest || message instanceof ListStrikePrice || message instanceof BidRequest
					|| message instanceof BidResponse || message instanceof OrderList || message instanceof ListCancelRequest
					|| message instanceof RejectMessage) {
				processIncomingMessage(message);
			} else {
				Log.warning(CLASSNAME, "handleIncomingMessageObject", "Message not handled: " + (message == null ? raw : message.toString()));
			}
		} catch (Exception e) {
			Log.error(CLASSNAME, "handleIncomingMessageObject", "Failed on " + raw, e);
		}
	}

	/**
	 * A message the FIX driver could not send goes back to its sender as refused: an order as a
	 * rejecting execution, a cancel or replace as a cancel reject.
	 */
	public void rejectMessage(Message message) {
		try {
			Ticket ticket = message instanceof TicketMessage ? ticketStore.get(((TicketMessage) message).getTicketID()) : null;
			if (ticket == null) {
				Log.error(CLASSNAME, "rejectMessage", "Could not send " + message);
			} else if (message instanceof ZOrder) {
				processIncomingExecution(ticket.createOrderReject("Could not send the order to the FIX engine."));
			} else if (message instanceof OrderCancel) {
				processIncomingCancelReject(ticket.createCancelReject((OrderCancel) message));
			} else if (message instanceof OrderReplace) {
				processIncomingCancelReject(ticket.createCancelReject((OrderReplace) message));
			} else {
				Log.error(CLASSNAME, "rejectMessage", "Could not send " + message);
			}
		} catch (Exception e) {
			Log.error(CLASSNAME, "rejectMessage", e);
		}
	}

	/**
	 * An execution on an outbound order: stored, then bound to its ticket and published in the
	 * order received. False if no outbound order of the process has its ClOrdID.
	 */
	public boolean processIncomingExecution(final Execution execution) {
		final Ticket ticket = outboundTicket(execution);
		if (ticket == null) {
			return false;
		}
		save(execution, (short) 2);
		queue(ticket, new Runnable() {
			public void run() {
				MessageBinder.getInstance().handleExecution(execution, clientID);
			}
		});
		return true;
	}

	/** Like {@link #processIncomingExecution(Execution)}, for a cancel reject. */
	public boolean processIncomingCancelReject(final CancelReject cancelReject) {
		final Ticket ticket = outboundTicket(cancelReject);
		if (ticket == null) {
			return false;
		}
		save(cancelReject, (short) 6);
		queue(ticket, new Runnable() {
			public void run() {
				MessageBinder.getInstance().handleOrderCancelReject(cancelReject, clientID);
			}
		});
		return true;
	}

	/** Stores a message received; a failure is logged (the trade database tells its listeners). */
	private void save(Message message, short type) {
		try {
			getTradeStore().saveMessage(true, message, type);
		} catch (Exception e) {
			Log.error(CLASSNAME, "save", "Could not store " + message, e);
		}
	}

	/** The outbound ticket of a report; the report's TicketID is set to it. */
	private Ticket outboundTicket(TicketMessage report) {
		String ticketID = report.getTicketID();
		if (ticketID == null) {
			TicketIDMapper mapper = TicketIDMapper.getInstance();
			ticketID = mapper.getOutboundOrderTicketID(report.getClOrdID());
			if (ticketID == null) {
				ticketID = mapper.getOutboundOrderTicketID(origClOrdID(report));
			}
		}
		Ticket ticket = ticketID == null ? null : ticketStore.get(ticketID);
		if (ticket != null) {
			report.TicketID = ticketID;
			report.setBasketID(ticket.getOrder().getBasketID());
			report.setWaveID(ticket.getOrder().getWaveID());
		}
		return ticket;
	}

	/** The ClOrdID of the order a report or request refers to (OrigClOrdID), or null. */
	private static String origClOrdID(TicketMessage message) {
		if (message instanceof Execution) {
			return ((Execution) message).OrigClOrdID;
		} else if (message instanceof OrderCancel) {
			return ((OrderCancel) message).getOrigClOrdID();
		} else if (message instanceof OrderReplace) {
			return ((OrderReplace) message).getOrigClOrdID();
		}
		return null;
	}

	/** Queued under the ticket's basket, or under the inbox for a ticket of an inbound order. */
	private void queue(Ticket ticket, Runnable notification) {
		String basketID = ticket.getOrder().getBasketID();
		if (basketID == null) {
			getNotifier().addMessage(MessageNotifier.Kind.INBOX, null, notification);
		} else {
			getNotifier().addMessage(MessageNotifier.Kind.BASKET, basketID, notification);
		}
	}

	private void processUnsolicitedExecution(final Execution execution) {
		Log.warning(CLASSNAME, "processUnsolicitedExecution", "Execution for no known order: " + execution);
		save(execution, (short) 2);
		getNotifier().addMessage(MessageNotifier.Kind.UNSOLICITED, null, new Runnable() {
			public void run() {
				List<Execution> executions = new ArrayList<Execution>();
				executions.add(execution);
				synchronized (unsolicitedMessageStore) {
					unsolicitedMessageStore.addExecution(executions);
				}
			}
		});
	}

	/**
	 * A new order from a counterparty becomes an inbound ticket, named by the counterparty and
	 * its ClOrdID.
	 */
	private void processIncomingOrder(final ZOrder order) {
		if (!PropertyFile.getInstance().acceptInboundOrders()) {
			Log.warning(CLASSNAME, "processIncomingOrder", "Inbound orders are not accepted: " + order);
			return;
		}
		order.TicketID = order.SenderCompID + "-" + order.getClOrdID();
		TicketIDMapper.getInstance().addInboundOrderTicketID(order);
		save(order, (short) 1);
		getNotifier().addMessage(MessageNotifier.Kind.INBOX, null, new Runnable() {
			public void run() {
				List<ZOrder> orders = new ArrayList<ZOrder>();
				orders.add(order);
				MessageBinder.getInstance().handleOrder(orders, clientID);
			}
		});
	}

	/**
	 * An allocation, allocation ack, settlement instructions, list or bid message or session
	 * reject: stored, then published; an allocation is held as inbound too.
	 */
	private void processIncomingMessage(final Message message) {
		save(message, message.getType());
		final boolean allocation = message instanceof Allocation;
		getNotifier().addMessage(allocation ? MessageNotifier.Kind.ALLOCATION : MessageNotifier.Kind.INBOX, null, new Runnable() {
			public void run() {
				if (allocation) {
					inboundAllocationCollection.add((Allocation) message);
				}
				MessageBinder.getInstance().handleMessage(message, clientID);
			}
		});
	}

	/** A cancel, replace, status request or DK trade on an inbound order. */
	private void processIncomingRequest(final TicketMessage request) {
		TicketIDMapper mapper = TicketIDMapper.getInstance();
		String ticketID = mapper.getInboundOrderTicketID(origClOrdID(request));
		if (ticketID == null) {
			ticketID = mapper.getInboundOrderTicketID(request.getClOrdID());
		}
		if (ticketID == null) {
			Log.warning(CLASSNAME, "processIncomingRequest", "Request on no known order: " + request);
			return;
		}
		request.TicketID = ticketID;
		if (request instanceof OrderCancel || request instanceof OrderReplace) {
			mapper.addInboundOrderTicketID(request);
		}
		save(request, request.getType());
		getNotifier().addMessage(MessageNotifier.Kind.INBOX, null, new Runnable() {
			public void run() {
				MessageBinder binder = MessageBinder.getInstance();
				if (request instanceof OrderCancel) {
					binder.handleOrderCancelRequest((OrderCancel) request, clientID);
				} else if (request instanceof OrderReplace) {
					binder.handleOrderReplaceRequest((OrderReplace) request, clientID);
				} else if (request instanceof OrderStatus) {
					binder.handleOrderStatusRequest((OrderStatus) request, clientID);
				} else {
					binder.handleDKTrade((DKTrade) request, clientID);
				}
			}
		});
	}

	private void processIncomingIOI(final IOI ioi) {
		ioi.setInbound(true);
		save(ioi, (short) 5);
		getNotifier().addMessage(MessageNotifier.Kind.IOI, null, new Runnable() {
			public void run() {
				indicationStore.addIndication(ioi);
				MessageBinder.getInstance().handleIndication(ioi, clientID);
			}
		});
	}
}
