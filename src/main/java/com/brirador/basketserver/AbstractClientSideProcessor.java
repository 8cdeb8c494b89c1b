/*
 * Applies what the basket server pushes to a client to the client's own stores. Baskets, waves and
 * outbound tickets go to ZConnection's stores, inbound orders and their reports to the Inbox, IOIs
 * to the indication store and opening positions to the position collection.
 * processOutboundMessages and processInboundMessages route each MessageBean by its message type
 * and log any Throwable instead of passing it on. An execution or cancel reject whose outbound
 * ticket is not stored yet is held by outboundTicket; flushTickets replays it after each path that
 * stores tickets, so tickets must be in the ticket store before they are flushed. Subclasses
 * supply notify.
 */
package com.brirador.basketserver;

import com.brirador.base.AllocationAccount;
import com.brirador.base.Basket;
import com.brirador.base.BasketEvent;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.EditBasket;
import com.brirador.base.EditMessage;
import com.brirador.base.EditPosition;
import com.brirador.base.EditWSS;
import com.brirador.base.EditWave;
import com.brirador.base.MessageBean;
import com.brirador.base.MessageBinder;
import com.brirador.base.Position;
import com.brirador.base.PositionEvent;
import com.brirador.base.PositionKey;
import com.brirador.base.Ticket;
import com.brirador.base.Wave;
import com.brirador.base.WaveSymbolStatus;
import com.brirador.config.validators.ValidatorResult;
import com.brirador.events.SystemEventManager;
import com.brirador.message.CancelReject;
import com.brirador.message.DKTrade;
import com.brirador.message.Execution;
import com.brirador.message.IOI;
import com.brirador.message.Message;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderReplace;
import com.brirador.message.OrderStatus;
import com.brirador.message.TicketMessage;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.IFixConnectionStatus;
import com.brirador.utils.BasketCollection;
import com.brirador.utils.FixEngineStateInfo;
import com.brirador.utils.Inbox;
import com.brirador.utils.Log;
import com.brirador.utils.ObjectListener;
import com.brirador.utils.iois.IndicationCollection;
import com.brirador.utils.iois.IndicationCounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a client's copy of the basket server's state: what the server tells the client is
 * applied to the stores of the client's ZConnection. A report on an outbound ticket that is not
 * known yet is kept until the ticket arrives (see {@link #flushTickets(List)}). The state is 0
 * before the collections are loaded, 1 while they load and 2 once loaded.
 */
public abstract class AbstractClientSideProcessor {

	/** Told when a test message of the server arrives. */
	public interface TestMessageListener {
		void testMessageReceived();
	}

	/**
	 * Source name given to every Log call of this class.
	 */
	private static final String CLASSNAME = "AbstractClientSideProcessor";

	protected boolean acceptInboundOrders;
	protected TestMessageListener testMessageListener;

	/**
	 * Volatile, so a state set on one thread is seen by readers on other threads without a lock.
	 */
	private volatile int state;
	/**
	 * Copy-on-write, so processObject can iterate while listeners are added or removed; each pass
	 * sees the list as it was when the pass began.
	 */
	private final List<ObjectListener> objectListeners = new CopyOnWriteArrayList<ObjectListener>();
	/** Reports on outbound tickets not known yet, by ticket ID. */
	private final Map<String, List<Message>> pendingMessages = new HashMap<String, List<Message>>();

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/* ---------------- baskets ---------------- */

	/** Stores the basket; a basket of the same ID is replaced. */
	public void processBasket(Basket b) throws Throwable {
		// The get, remove and add run under the store's lock, so two threads storing the same
		// basket ID cannot both add it.
		BasketCollection basketStore = ZConnection.getBasketStore();
		synchronized (basketStore) {
			Basket old = basketStore.get(b.getID());
			if (old != null) {
				basketStore.remove(old, 2);
			}
			basketStore.add(b, 2);
		}
		// Tickets are stored before the flush; flushing first would find no ticket, and
		// outboundTicket would keep the reports again.
		ZConnection.getTicketStore().add(b.getTickets());
		flushTickets(b.getTickets());
	}

	/**
	 * An exception on one basket stops the rest of the array.
	 */
	public void processBasket(Basket[] baskets) throws Throwable {
		for (Basket b : baskets) {
			processBasket(b);
		}
	}

	public void basketDeleted(String basketID, boolean archived) throws Throwable {
		basketDeleted(new String[] {basketID}, archived);
	}

	public void basketDeleted(String[] basketIDs, boolean archived) throws Throwable {
		// IDs not in the store are skipped; all found baskets are removed in one call, with an
		// empty array if none were found.
		BasketCollection basketStore = ZConnection.getBasketStore();
		List<Basket> baskets = new ArrayList<Basket>();
		for (String basketID : basketIDs) {
			Basket b = basketStore.get(basketID);
			if (b != null) {
				baskets.add(b);
			}
		}
		basketStore.remove(baskets.toArray(new Basket[baskets.size()]), 2);
	}

	public void basketEdited(String basketID, EditBasket editBasket, String basketType) throws Throwable {
		// A missing basket is logged by the basket helper and the edit is dropped; the same holds
		// for the other basket and wave updates below.
		Basket b = basket(basketID, "basketEdited");
		if (b != null) {
			b.edit(editBasket, new BasketEvent(b, editBasket));
		}
	}

	public void basketSymbolAdded(String basketID, BasketSymbolStatus bss, String basketType) throws Throwable {
		basketSymbolAdded(basketID, new BasketSymbolStatus[] {bss}, basketType);
	}

	public void basketSymbolAdded(String basketID, BasketSymbolStatus[] bss, String basketType) throws Throwable {
		Basket b = basket(basketID, "basketSymbolAdded");
		if (b != null) {
			b.addSymbols(bss, true);
		}
	}

	public void basketSymbolDeleted(String basketID, String symbol, String basketType) throws Throwable {
		basketSymbolDeleted(basketID, new String[] {symbol}, basketType);
	}

	public void basketSymbolDeleted(String basketID, String[] symbols, String basketType) throws Throwable {
		Basket b = basket(basketID, "basketSymbolDeleted");
		if (b != null) {
			b.removeSymbols(symbols, true);
		}
	}

	public void basketSymbolEdited(String basketID, EditBSS editBSS, String basketType) throws Throwable {
		basketSymbolEdited(basketID, new EditBSS[] {editBSS}, basketType);
	}

	/** Each edit names its symbol under "a". */
	public void basketSymbolEdited(String basketID, EditBSS[] editBSS, String basketType) throws Throwable {
		// The statuses are fetched before the edit, so the event carries the symbols of the basket
		// as they stood; an unknown symbol leaves a null in the array.
		Basket b = basket(basketID, "basketSymbolEdited");
		if (b != null) {
			BasketSymbolStatus[] symbols = new BasketSymbolStatus[editBSS.length];
			for (int i = 0; i < editBSS.length; i++) {
				symbols[i] = b.getSymbol((String) editBSS[i].get("a"));
			}
			b.edit(editBSS, new BasketEvent(b, symbols, editBSS));
		}
	}

	public void basketAllocationAccountAdded(String subid, String basketID, AllocationAccount account) throws Throwable {
		Basket b = basket(basketID, "basketAllocationAccountAdded");
		if (b != null) {
			// Locking the basket keeps the account list from changing under other code that locks
			// the same basket.
			synchronized (b) {
				b.getAllocationAccounts().add(account);
			}
		}
	}

	/** The account of the same name is replaced. */
	public void basketAllocationAccountEdited(String subid, String basketID, AllocationAccount account) throws Throwable {
		Basket b = basket(basketID, "basketAllocationAccountEdited");
		if (b != null) {
			synchronized (b) {
				List<AllocationAccount> accounts = b.getAllocationAccounts();
				// The loop does not stop at the first match, so every entry of that name is
				// replaced; if none matches, the account is not added.
				for (int i = 0; i < accounts.size(); i++) {
					if (accounts.get(i).getAccount().equals(account.getAccount())) {
						accounts.set(i, account);
					}
				}
			}
		}
	}

	/** The accounts are named by the list's accounts (AllocationAccount or their names). */
	public void basketAllocationAccountsDeleted(String subid, String basketID, List accounts) throws Throwable {
		Basket b = basket(basketID, "basketAllocationAccountsDeleted");
		if (b != null) {
			// Names are built outside the lock to keep it short; an entry that is not an
			// AllocationAccount is turned into text, so null becomes "null".
			List<String> names = new ArrayList<String>();
			for (Object account : accounts) {
				names.add(account instanceof AllocationAccount ? ((AllocationAccount) account).getAccount() : String.valueOf(account));
			}
			synchronized (b) {
				// Removal goes through the iterator so the list can shrink while it is walked.
				for (Iterator<AllocationAccount> i = b.getAllocationAccounts().iterator(); i.hasNext();) {
					if (names.contains(i.next().getAccount())) {
						i.remove();
					}
				}
			}
		}
	}

	/* ---------------- waves ---------------- */

	/** Adds the wave to its basket, or puts it in place of the basket's wave of the same ID. */
	public void processWave(Wave w) throws Throwable {
		// With no basket the wave is dropped, and its tickets are neither stored nor flushed.
		Basket b = basket(w.getBasketID(), "processWave");
		if (b != null) {
			b.addWave(w);
			ZConnection.getTicketStore().add(w.getTickets());
			flushTickets(w.getTickets());
		}
	}

	public void processWave(Wave[] waves) throws Throwable {
		for (Wave w : waves) {
			processWave(w);
		}
	}

	public void waveSymbolEdited(String basketID, String waveID, EditWSS[] editWSS) throws Throwable {
		Wave wave = wave(basketID, waveID, "waveSymbolEdited");
		if (wave != null) {
			wave.editedWSS(new BasketEvent(wave.getBasket(), wave, editWSS));
		}
	}

	public void waveEdited(String basketID, String waveID, EditWave editWave) throws Throwable {
		Wave wave = wave(basketID, waveID, "waveEdited");
		if (wave != null) {
			wave.editedWave(editWave);
		}
	}

	public void unCommitWave(String basketID, String waveID) {
		Wave wave = wave(basketID, waveID, "unCommitWave");
		if (wave != null) {
			wave.uncommitWave();
		}
	}

	/** A new wave of the bean's orders, committed on its symbols as the server sent them, added to its basket. */
	protected Wave createWave(MessageBean bean) throws Throwable {
		// Unlike the other handlers this one throws; processOutboundMessages catches and logs the
		// exception.
		Basket b = basket(bean.getBasketId(), "createWave");
		if (b == null) {
			throw new IllegalStateException("No basket " + bean.getBasketId() + " for wave " + bean.getWaveId());
		}
		Wave wave = b.createWave(bean.getWaveId(), bean);
		// Each ticket's order quantity is added to its symbol's committed quantity; for example,
		// tickets of 100 and 50 on one symbol with a total of 400 leave 150 committed and 250
		// open.
		for (Ticket ticket : wave.getTickets()) {
			wave.getSymbol(ticket.getSymbol()).setCommitedShares(ticket.getOrderQuantity());
		}
		b.addWave(wave);
		ZConnection.getTicketStore().add(wave.getTickets());
		flushTickets(wave.getTickets());
		return wave;
	}

	/** The bean's orders as new tickets of its wave, committed on its symbols; the tickets are returned. */
	protected List addToWave(MessageBean bean) throws Throwable {
		// A missing wave throws, which processOutboundMessages logs.
		Wave wave = wave(bean.getBasketId(), bean.getWaveId(), "addToWave");
		if (wave == null) {
			throw new IllegalStateException("No wave " + bean.getWaveId() + " in basket " + bean.getBasketId());
		}
		List<Ticket> tickets = new ArrayList<Ticket>();
		// Each message must be a ZOrder; any other class throws ClassCastException and stops the
		// bean.
		for (Object message : bean.getMessages()) {
			ZOrder order = (ZOrder) message;
			Ticket ticket = new Ticket(order, wave);
			wave.addTicket(ticket);
			WaveSymbolStatus wss = wave.getSymbol(ticket.getSymbol());
			// A ticket whose symbol is not in the wave still gets added and stored but commits
			// nothing; for a known symbol the type and limit price of the latest order are kept.
			if (wss != null) {
				wss.setCommitedShares(ticket.getOrderQuantity());
				wss.setOrderType(ticket.getOrdType());
				wss.setLimitPrice(ticket.getOrderPrice());
			}
			tickets.add(ticket);
		}
		ZConnection.getTicketStore().add(tickets);
		flushTickets(tickets);
		return tickets;
	}

	/** Outbound orders made for an inbound order: each becomes a ticket linked to it. */
	protected void outboundOrderExecutedOnInboundOrder(MessageBean bean) throws Throwable {
		Ticket inbound = Inbox.getInstance().getInboundTicket(bean.getInbounTicketId());
		if (inbound == null) {
			Log.warning(CLASSNAME, "outboundOrderExecutedOnInboundOrder", "No inbound ticket " + bean.getInbounTicketId());
			return;
		}
		List<Ticket> tickets = new ArrayList<Ticket>();
		for (Object message : bean.getMessages()) {
			// Each outbound ticket and the inbound ticket record each other's ID, linking them
			// both ways.
			Ticket ticket = new Ticket((ZOrder) message, true);
			ticket.addCounterpartyTicketID(inbound.getID());
			inbound.addCounterpartyTicketID(ticket.getID());
			tickets.add(ticket);
		}
		ZConnection.getTicketStore().add(tickets);
		// The inbound ticket is added only when absent, so a second bean for the same inbound
		// order does not add it twice.
		if (!ZConnection.getInboundTicketStore().containsKey(inbound.getID())) {
			ZConnection.getInboundTicketStore().add(inbound);
		}
		Inbox.getInstance().basketCreated(new String[] {inbound.getID()});
		flushTickets(tickets);
	}

	/* ---------------- messages ---------------- */

	/**
	 * Messages on outbound orders, by the bean's type: new orders (1; by the bean's action, a
	 * new wave, orders added to a wave or orders made for an inbound order), executions (2),
	 * cancels (3), status requests (4), IOIs sent (5), cancel rejects (6), replaces (7) and DK
	 * trades (22). Any other bean goes to the object listeners.
	 */
	public void processOutboundMessages(MessageBean bean) {
		// Catching Throwable keeps one bad bean from breaking the caller's thread; work already
		// applied for the bean stays applied.
		try {
			switch (bean.getMessageType()) {
			case 1:
				// Action 3 is checked first, then 2; any other action value, including 1, creates
				// a new wave.
				if (bean.getAction() == 3) {
					outboundOrderExecutedOnInboundOrder(bean);
				} else if (bean.getAction() == 2) {
					addToWave(bean);
				} else {
					createWave(bean);
				}
				break;
			case 2:
				// An exception on one execution skips the rest of the bean's executions.
				for (Object execution : bean.getMessages()) {
					processOutboundExecution((Execution) execution);
				}
				break;
			case 3:
				processOutboundOrderCancel(bean);
				break;
			case 4:
				processOutboundOrderStatus(bean);
				break;
			case 5:
				processOutboundIndication(bean);
				break;
			case 6:
				for (Object reject : bean.getMessages()) {
					processOutboundCancelReject((CancelReject) reject);
				}
				break;
			case 7:
				processOutboundOrderReplace(bean);
				break;
			case 22:
				processOutboundDKTrade(bean);
				break;
			default:
				processObject(bean);
			}
		} catch (Throwable t) {
			Log.error(CLASSNAME, "processOutboundMessages", t);
		}
	}

	/**
	 * Messages on inbound orders, by the bean's type: new orders (1), executions sent (2),
	 * cancels (3), status requests (4), IOIs (5), cancel rejects sent (6), replaces (7) and DK
	 * trades (22). Any other bean goes to the object listeners.
	 */
	public void processInboundMessages(MessageBean bean) {
		try {
			// The switch is on the bean's type but runs once per message; an unknown type hands
			// the whole bean to the listeners once and returns, and a bean with no messages does
			// nothing at all, not even notify listeners.
			for (Object message : bean.getMessages()) {
				switch (bean.getMessageType()) {
				case 1:
					processInboundOrder((ZOrder) message);
					break;
				case 2:
					processInboundExecution((Execution) message);
					break;
				case 3:
					processInboundOrderCancel((OrderCancel) message);
					break;
				case 4:
					processInboundOrderStatus((OrderStatus) message);
					break;
				case 5:
					processInboundIndication((IOI) message);
					break;
				case 6:
					processInboundCancelReject((CancelReject) message);
					break;
				case 7:
					processInboundOrderReplace((OrderReplace) message);
					break;
				case 22:
					processInboundDKTrade((DKTrade) message);
					break;
				default:
					processObject(bean);
					return;
				}
			}
		} catch (Throwable t) {
			Log.error(CLASSNAME, "processInboundMessages", t);
		}
	}

	/**
	 * The bound event fires only when the ticket is known; a kept execution fires it later, when
	 * flushTickets replays it.
	 */
	public void processOutboundExecution(Execution execution) throws Throwable {
		Ticket ticket = outboundTicket(execution);
		if (ticket != null) {
			ticket.addExecution(execution);
			ZConnection.getTicketStore().fireMessageBound(ticket, execution);
		}
	}

	public void processOutboundCancelReject(CancelReject cancelReject) throws Throwable {
		Ticket ticket = outboundTicket(cancelReject);
		if (ticket != null) {
			ticket.addCancelReject(cancelReject);
			ZConnection.getTicketStore().fireMessageBound(ticket, cancelReject);
		}
	}

	/**
	 * Cancels, status requests, replaces and DK trades on an unknown ticket are not kept:
	 * outboundTicket logs a warning and they are dropped.
	 */
	protected void processOutboundOrderCancel(MessageBean bean) throws Throwable {
		for (Object message : bean.getMessages()) {
			Ticket ticket = outboundTicket((Message) message);
			if (ticket != null) {
				ticket.addOrderCancel((OrderCancel) message);
			}
		}
	}

	protected void processOutboundOrderReplace(MessageBean bean) throws Throwable {
		for (Object message : bean.getMessages()) {
			Ticket ticket = outboundTicket((Message) message);
			if (ticket != null) {
				MessageBinder.getInstance().bindOutboundOrderReplace(ticket, (OrderReplace) message, null);
			}
		}
	}

	protected void processOutboundOrderStatus(MessageBean bean) throws Throwable {
		for (Object message : bean.getMessages()) {
			Ticket ticket = outboundTicket((Message) message);
			if (ticket != null) {
				ticket.addOrderStatus((OrderStatus) message);
			}
		}
	}

	protected void processOutboundDKTrade(MessageBean bean) throws Throwable {
		for (Object message : bean.getMessages()) {
			Ticket ticket = outboundTicket((Message) message);
			if (ticket != null) {
				ticket.addDKTrade((DKTrade) message);
			}
		}
	}

	protected void processOutboundIndication(MessageBean bean) throws Throwable {
		IndicationCollection indicationStore = ZConnection.getIndicationStore();
		for (Object ioi : bean.getMessages()) {
			indicationStore.addIndication((IOI) ioi);
		}
	}

	public void processInboundOrder(ZOrder order) throws Throwable {
		Inbox.getInstance().handleTicket(new Ticket(order, false));
	}

	public void processInboundOrderCancel(OrderCancel orderCancel) throws Throwable {
		// Inbound reports are found through the Inbox; a missing ticket is logged and the report
		// dropped.
		Ticket ticket = inboundTicket(orderCancel.getTicketID());
		if (ticket != null) {
			ticket.addOrderCancel(orderCancel);
		}
	}

	public void processInboundOrderReplace(OrderReplace orderReplace) throws Throwable {
		Ticket ticket = inboundTicket(orderReplace.getTicketID());
		if (ticket != null) {
			ticket.addOrderReplace(orderReplace);
		}
	}

	public void processInboundOrderStatus(OrderStatus orderStatus) throws Throwable {
		Ticket ticket = inboundTicket(orderStatus.getTicketID());
		if (ticket != null) {
			ticket.addOrderStatus(orderStatus);
		}
	}

	public void processInboundDKTrade(DKTrade dkTrade) throws Throwable {
		Ticket ticket = inboundTicket(dkTrade.getTicketID());
		if (ticket != null) {
			ticket.addDKTrade(dkTrade);
		}
	}

	public void processInboundExecution(Execution execution) throws Throwable {
		Inbox.getInstance().handleExecution(execution);
	}

	public void processInboundCancelReject(CancelReject cancelReject) throws Throwable {
		Inbox.getInstance().handleCancelReject(cancelReject);
	}

	public void processInboundIndication(IOI ioi) throws Throwable {
		ZConnection.getIndicationStore().addIndication(ioi);
	}

	public void processInboundTicket(Ticket[] tickets) {
		for (Ticket ticket : tickets) {
			Inbox.getInstance().handleTicket(ticket);
		}
	}

	public void inboundOrdersDeleted(String[] ticketIDs) {
		Inbox.getInstance().deleteOrders(ticketIDs, true);
	}

	/** The list holds the archived tickets or their IDs. */
	public void inboundOrdersArchived(List tickets) {
		// Entries that are not Tickets are turned into text as their IDs; both archive and delete
		// take the inbound tickets out of the inbox.
		String[] ticketIDs = new String[tickets.size()];
		for (int i = 0; i < ticketIDs.length; i++) {
			Object ticket = tickets.get(i);
			ticketIDs[i] = ticket instanceof Ticket ? ((Ticket) ticket).getID() : String.valueOf(ticket);
		}
		Inbox.getInstance().deleteOrders(ticketIDs, true);
	}

	/** Unarchived inbound tickets go back to the inbox, outbound ones to the ticket store. */
	public void processUnarchivedIndividualOrders(List inboundTickets, List outboundTickets) {
		for (Object ticket : inboundTickets) {
			Inbox.getInstance().handleTicket((Ticket) ticket);
		}
		// Outbound tickets are stored before the flush, so held reports find them.
		ZConnection.getTicketStore().add(outboundTickets);
		flushTickets(outboundTickets);
	}

	public void editMessages(EditMessage[] editMessages) {
		new MessageEditor(editMessages).edit();
	}

	public void unsolicitedMessageDeleted(Execution[] executions) {
		ZConnection.getUnsolicitedMessageStore().removeExecution(Arrays.asList(executions));
	}

	public void ioiDeleted(IOI[] iois) {
		ZConnection.getIndicationStore().removeIndication(iois);
	}

	/** All IOIs were deleted. */
	public void ioiDeleted() {
		IndicationCollection indicationStore = ZConnection.getIndicationStore();
		// The clear runs under the store's lock; the global IOI summary is then cleaned so its
		// counts match the empty store.
		synchronized (indicationStore) {
			indicationStore.clear();
		}
		IndicationCounter.getGlobalCount().cleanIOISummary();
	}

	/* ---------------- positions ---------------- */

	public void processOpeningPosition(String subid, Position[] positions) throws Throwable {
		ZConnection.getPositionCollection().firePositionAdded(new PositionEvent(positions, true));
	}

	public void openingPositionEdited(String subid, EditPosition[] editPositions) throws Throwable {
		ZConnection.getPositionCollection().firePositionEdited(new PositionEvent(null, editPositions));
	}

	public void openingPositionDeleted(String subid, PositionKey[] keys) {
		ZConnection.getPositionCollection().firePositionDeleted(keys);
	}

	/* ---------------- collections ---------------- */

	public void processCollections(Basket[] baskets, Ticket[] tickets, Position[] positions, IOI[] iois) throws Throwable {
		// Baskets come first, so their outbound tickets are stored and flushed, then inbound
		// tickets, positions under an empty sub ID, and IOIs one by one; the state is left to the
		// caller's setState.
		processBasket(baskets);
		processInboundTicket(tickets);
		processOpeningPosition("", positions);
		for (IOI ioi : iois) {
			processInboundIndication(ioi);
		}
	}

	public void requestCollections(Map clientID) {
		// Only logs the request, by the map's "subid" entry.
		Log.notice(CLASSNAME, "requestCollections", "Collections requested by " + clientID.get("subid"));
	}

	/**
	 * Applies the reports kept for the tickets, now that the tickets are known.
	 */
	public void flushTickets(List tickets) {
		// Each element must be a Ticket; a ticket not in the store makes outboundTicket keep its
		// reports again.
		for (Object ticket : tickets) {
			List<Message> messages;
			// The list is taken out under the lock, so two threads flushing the same ticket cannot
			// both replay it.
			synchronized (pendingMessages) {
				messages = pendingMessages.remove(((Ticket) ticket).getID());
			}
			if (messages != null) {
				// Replay runs outside the lock; only executions and cancel rejects are ever kept,
				// so anything else is a cancel reject. A failing message is logged and the next
				// one still runs.
				for (Message message : messages) {
					try {
						if (message instanceof Execution) {
							processOutboundExecution((Execution) message);
						} else {
							processOutboundCancelReject((CancelReject) message);
						}
					} catch (Throwable t) {
						Log.error(CLASSNAME, "flushTickets", t);
					}
				}
			}
		}
	}

	/** The server asks to apply the reports kept for the tickets of the IDs. */
	public void processFlushOnTicket(String[] ticketIDs) {
		// IDs not in the ticket store are skipped, and their kept reports stay kept.
		List<Ticket> tickets = new ArrayList<Ticket>();
		for (String ticketID : ticketIDs) {
			Ticket ticket = ZConnection.getTicketStore().get(ticketID);
			if (ticket != null) {
				tickets.add(ticket);
			}
		}
		flushTickets(tickets);
	}

	/* ---------------- notifications ---------------- */

	public abstract void notify(String message);

	public void processObject(Object object) throws Throwable {
		// An exception from a listener stops the later listeners and goes to the caller.
		for (ObjectListener listener : objectListeners) {
			listener.handleObject(object);
		}
	}

	public void addObjectListener(ObjectListener listener) {
		objectListeners.add(listener);
	}

	public void removeObjectListener(ObjectListener listener) {
		objectListeners.remove(listener);
	}

	public void notifyStatus(String target, int status) {
		Log.notice(CLASSNAME, "notifyStatus", target + ": " + status);
	}

	public void statusChanged(IFixConnectionStatus fixConnectionStatus) {
		FixEngineStateInfo.getInstance().statusChanged(fixConnectionStatus);
	}

	public void notifyValidatorResult(ValidatorResult validatorResult, short messageType) {
		// Logs how many entries the validator found invalid, modified and new for that message
		// type.
		Log.notice(CLASSNAME, "notifyValidatorResult", "Message type " + messageType + ": " + validatorResult.getInvalid().size()
				+ " invalid, " + validatorResult.getModified().size() + " modified, " + validatorResult.getNew().size() + " new.");
	}

	public void tradeMonitorStatusUpdate(TradeMonitorStatusMessage tradeMonitorStatusMessage) {
		Log.notice(CLASSNAME, "tradeMonitorStatusUpdate", String.valueOf(tradeMonitorStatusMessage));
	}

	public void systemHealthStatusUpdate(int source, Map systemHealthStatus) {
		Log.notice(CLASSNAME, "systemHealthStatusUpdate", "Source " + source + ": " + systemHealthStatus);
		// The status is logged and then handed to the system event manager.
		SystemEventManager.getInstance().onSystemHealthStatusEvent(source, systemHealthStatus);
	}

	/**
	 * The cast requires the source instance to be a ServerStatusSourceImpl; any other class throws
	 * ClassCastException.
	 */
	public void handleServerStatusEvent(ServerStatusEvent serverStatusEvent) {
		((ServerStatusSourceImpl) ServerStatusSource.getInstance()).onServerStatusEvent(serverStatusEvent);
	}

	public void secondaryServerStatusChanged(int status, String message) {
		Log.notice(CLASSNAME, "secondaryServerStatusChanged", status + ": " + message);
	}

	public void connectionToBasketServerLost(String description, long delay, int attempt) {
		// Logs the lost connection with the retry attempt and its delay in milliseconds.
		Log.warning(CLASSNAME, "connectionToBasketServerLost", description + " (retry " + attempt + " in " + delay + " ms)");
	}

	public void connectionToBasketServerReestablished(String description) {
		Log.notice(CLASSNAME, "connectionToBasketServerReestablished", description);
	}

	/* ---------------- helpers ---------------- */

	private Basket basket(String basketID, String method) {
		// Returns null when the basket is missing, after logging under the calling method's name.
		Basket b = ZConnection.getBasketStore().get(basketID);
		if (b == null) {
			Log.warning(CLASSNAME, method, "No basket " + basketID);
		}
		return b;
	}

	private Wave wave(String basketID, String waveID, String method) {
		Basket b = basket(basketID, method);
		// With no basket only the basket warning is logged, not a second one for the wave.
		Wave wave = b == null ? null : b.getWave(waveID);
		if (b != null && wave == null) {
			Log.warning(CLASSNAME, method, "No wave " + waveID + " in basket " + basketID);
		}
		return wave;
	}

	private Ticket inboundTicket(String ticketID) {
		Ticket ticket = Inbox.getInstance().getInboundTicket(ticketID);
		if (ticket == null) {
			Log.warning(CLASSNAME, "inboundTicket", "No inbound ticket " + ticketID);
		}
		return ticket;
	}

	/**
	 * The outbound ticket of the message; an execution or cancel reject on a ticket not known yet
	 * is kept for it.
	 */
	private Ticket outboundTicket(Message message) {
		// Every message passed here must be a TicketMessage; the cast throws otherwise.
		String ticketID = ((TicketMessage) message).getTicketID();
		Ticket ticket = ZConnection.getTicketStore().get(ticketID);
		if (ticket == null) {
			// Only executions and cancel rejects are kept; null is returned for them so callers
			// skip them now. For example, an execution on T1 arriving before T1's wave waits under
			// "T1" until processWave stores T1 and flushes it.
			if (message instanceof Execution || message instanceof CancelReject) {
				synchronized (pendingMessages) {
					// The second lookup under the lock covers a ticket stored and flushed between
					// the first lookup and the lock; without it the message would be kept with no
					// later flush to replay it.
					ticket = ZConnection.getTicketStore().get(ticketID);
					if (ticket != null) {
						return ticket;
					}
					List<Message> messages = pendingMessages.get(ticketID);
					if (messages == null) {
						messages = new ArrayList<Message>();
						pendingMessages.put(ticketID, messages);
					}
					messages.add(message);
				}
			} else {
				Log.warning(CLASSNAME, "outboundTicket", "No outbound ticket " + ticketID);
			}
		}
		return ticket;
	}
}
