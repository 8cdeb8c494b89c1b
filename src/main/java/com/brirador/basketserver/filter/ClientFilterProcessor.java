/*
 * Builds per-user access maps on the server side and applies them to outgoing invocations on the
 * client side. processFromServerSide hands the baskets, tickets, IOIs, positions or custom
 * messages found in a call's arguments to the IClientFilter from ClientFilterProvider. It stores
 * each returned map in one of four instance fields, which the getters expose. The static
 * processFromClientSide reads the same four kinds of map from an InvokeMethodMessage for one user
 * ID. It decides whether that user gets the message and prunes or replaces the argument arrays and
 * lists in place, so the arguments it sees are changed for later readers.
 */
package com.brirador.basketserver.filter;

import com.brirador.base.Basket;
import com.brirador.base.EditMessage;
import com.brirador.base.MessageBean;
import com.brirador.base.Position;
import com.brirador.base.Ticket;
import com.brirador.base.Wave;
import com.brirador.basketserver.InvokeMethodMessage;
import com.brirador.basketserver.LoadMessage;
import com.brirador.message.CustomMessage;
import com.brirador.message.IOI;
import com.brirador.message.Message;
import com.brirador.message.TicketMessage;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.Log;
import com.brirador.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClientFilterProcessor {
	/**
	 * The four fields stay null until a matching accept call sets them, and a later call replaces
	 * only the field its branch touches, so the others keep earlier results. The client side reads
	 * maps of this kind as user ID to a Set of permitted IDs or objects.
	 */
	private Map basketUsers;
	private Map inboundUsers;
	private Map outboundUsers;
	private Map positionUsers;

	/**
	 * @return the basketUsers
	 */
	public Map getBasketUsers() {
		return basketUsers;
	}

	/**
	 * @return the inboundUsers
	 */
	public Map getInboundUsers() {
		return inboundUsers;
	}

	/**
	 * @return the outboundUsers
	 */
	public Map getOutboundUsers() {
		return outboundUsers;
	}

	/**
	 * @return the positionUsers
	 */
	public Map getPositionUsers() {
		return positionUsers;
	}

	/**
	 * Returns without changing any field when no filter is available. Any exception from a cast or
	 * lookup is logged and not rethrown.
	 */
	public void processFromServerSide(int methodID, Object[] args, String callerID, String basketID) {
		IClientFilter filter = ClientFilterProvider.getClientFilter();
		if (filter == null)
			return;

		try {
			// A non-empty basket ID takes precedence over methodID. If the basket store does not
			// know the ID, the method returns with no map updated.
			if (!StringUtils.isNullOrEmpty(basketID)) {
				Basket basket = ZConnection.getBasketStore().get(basketID);
				if (basket != null) {
					Set s = new HashSet();
					s.add(basket);
					basketUsers = filter.acceptBasket(s);
				}
				return;
			}

			// A LoadMessage without a basket is routed by its type, and types other than 5, 3, 2
			// and 8 update nothing. A LoadMessage with a basket builds the basket map from that
			// one basket.
			if (methodID == 68) {
				LoadMessage lm = (LoadMessage)args[0];
				if (lm.getBasket() == null) {
					if (lm.getType() == 5) {		
						Ticket[] ts = lm.getInboundTickets();
						if (ts != null) {
							Set s = new HashSet();
							// IDs are collected into a set, so tickets sharing an ID are sent to
							// the filter once.
							for (int i = 0; i < ts.length; i++)
								s.add(ts[i].getID());
							inboundUsers = filter.acceptInboundTicket(s);
						}
						return;
					}
					
					if (lm.getType() == 3) { // position
						Position[] positions = lm.getOpeningPositions();
						if (positions != null) {
							positionUsers = filter.acceptPositions(positions);
						}
						return;
					}
					
					if (lm.getType() == 2) {
						IOI[] ioi = lm.getIOIs();
						if (ioi != null) {
							inboundUsers = filter.acceptIOI(ioi);
						}
						
						return;
					}
					
					if (lm.getType() == 8) { 
						List inboundTicketList = lm.getInboundCounterpartyTickets();
						if (inboundTicketList != null) {
							Set s = new HashSet();
							for (int i = 0; i < inboundTicketList.size(); i++) {
								Ticket t = (Ticket)inboundTicketList.get(i);
								s.add(t.getID());
							}
							inboundUsers = filter.acceptInboundTicket(s);
						}
						
						return;
					}				
					return;
				}
				Set s = new HashSet();
				s.add(lm.getBasket());
				basketUsers = filter.acceptBasket(s);
				return;
				
			} else if (methodID == 45) {
				Basket[] bs = (Basket[]) args[0];
				Set s = new HashSet();
				for (int i = 0; i < bs.length; i++)
					s.add(bs[i]);
				basketUsers = filter.acceptBasket(s);
				return;
				
			} else if (methodID == 2) {
				Wave[] ws = (Wave[])args[0];
				Set s = new HashSet();
				for (int i = 0; i < ws.length; i++)
					s.add(ws[i].getBasket());
				basketUsers = filter.acceptBasket(s);
				return;
				
			} else if (methodID == 44) {
				return;
				
			} else if (methodID == 66) {
				MessageBean mb = (MessageBean)args[0];
				processMessageBean(methodID, mb, filter);				
				return;
			} else if (methodID == 67) {
				MessageBean mb = (MessageBean)args[0];
				processMessageBean(methodID, mb, filter);				
				return;
			} else if (methodID == 53) {				
				return;
			} else if (methodID == 31) {
				// Unlike the other branches there is no return, but nothing follows the chain, so
				// control leaves the method the same way.
				Ticket[] tids = (Ticket[])args[0];
				Set s = new HashSet();
				for (int i = 0; i < tids.length; i++)
					s.add(tids[i].getID());
				inboundUsers = filter.acceptInboundTicket(s);
				
			} else if (methodID == 70) {
				
				return;
			} else if (methodID == 72) {
				// args[0] holds inbound tickets and args[1] outbound tickets. Each list is
				// optional and updates only its own map.
				List inboundTicketList = (List)args[0];
				if (inboundTicketList != null) {
					Set s = new HashSet();
					for (int i = 0; i < inboundTicketList.size(); i++) {
						Ticket t = (Ticket)inboundTicketList.get(i);
						s.add(t.getID());
					}
					inboundUsers = filter.acceptInboundTicket(s);
				}
				
				List outboundTicketList = (List)args[1];
				if (outboundTicketList != null) {
					Set os = new HashSet();
					for (int i = 0; i < outboundTicketList.size(); i++) {
						Ticket t = (Ticket)outboundTicketList.get(i);
						os.add(t.getID());
					}
					outboundUsers = filter.acceptOutboundTicket(os);
				}
				return;
				
			} else if (methodID == 11) {				
				// This method's positions are in args[1], not args[0].
				Position[] positions = (Position[]) args[1];
				if (positions != null) {
					positionUsers = filter.acceptPositions(positions);
				}
				return;
				
			} else if (methodID == 75) {
				EditMessage[] editMsgs = (EditMessage[]) args[0];
				// The first edit message's direction and ticket decide the handling of the whole
				// array. For direction 1, if that ticket has counterparty IDs, each message
				// contributes its ticket's first counterparty ID to the inbound map. For example,
				// edits on T1 with counterparties [C1] and T2 with [C2] send {C1, C2} to
				// acceptInboundTicket. Tickets missing from the store are skipped.
				if (editMsgs[0].getDirection() == 1) {
					boolean isBasketlessTrading = isBasketlessTrading(editMsgs[0].getTicketID());
					Set<String> ticketIDs = new HashSet<String>();
					for (int i = 0; i < editMsgs.length; i++) {
						if (isBasketlessTrading) {
							Ticket ticket = ZConnection.getTicketStore().get(editMsgs[i].getTicketID());
							if (ticket == null) {
								continue;
							}
							ticketIDs.add(ticket.getCounterpartyTicketIDs()[0]);
						} else {
							ticketIDs.add(editMsgs[i].getTicketID());
						}							
					}
					
					if (isBasketlessTrading) {
						inboundUsers = filter.acceptInboundTicket(ticketIDs);
					} else {
						outboundUsers = filter.acceptOutboundTicket(ticketIDs);
					}
					
				} else {
					// Any direction other than 1 treats the edits' own ticket IDs as inbound.
					Set<String> ticketIDs = new HashSet<String>();
					for (int i = 0; i < editMsgs.length; i++) {
						ticketIDs.add(editMsgs[i].getTicketID());
					}
					inboundUsers = filter.acceptInboundTicket(ticketIDs);
				}
				
				return;
			}
		} catch (Exception e) {
			Log.error("ClientFiltorProcessor", "ProcessFromServerSide", e);
		}
	}

	/**
	 * A null map means no basket filtering was computed, so every basket passes. A user absent
	 * from the map gets nothing. For example, a map {u1 -> {B1}} allows (u1, B1) and rejects (u1,
	 * B2) and (u2, B1).
	 */
	public static boolean isUserBasket(Map basketUsers, String userId, String basketId) {
		if (basketUsers == null)
			return true;

		Object o = basketUsers.get(userId);
		if (o == null)
			return false;

		Set s = (Set) o;
		return s.contains(basketId);
	}

	/**
	 * args[0] is either a Basket[] or a String[] of basket IDs and is replaced by a new array of
	 * the same kind. The new array holds only the entries whose ID is in the user's set, in their
	 * original order. It returns true even when the new array is empty, and false only when the
	 * user is absent from the map.
	 */
	private static boolean processBaskets(String userId, Map basketUsers, Object[] args) {
		if (basketUsers == null)
			return true;

		Object o = basketUsers.get(userId);
		if (o == null)
			return false;

		Set s = (Set) o;
		List l = new ArrayList();
		Object oa = args[0];
		boolean isBasket = false;
		if (oa instanceof Basket[]) {
			Basket[] bst = (Basket[]) oa;
			for (int i = 0; i < bst.length; i++) {
				if (s.contains(bst[i].getID())) {
					l.add(bst[i]);
				}
			}
			isBasket = true;
		} else {
			String[] bs = (String[]) args[0];
			for (int i = 0; i < bs.length; i++) {
				if (s.contains(bs[i])) {
					l.add(bs[i]);
				}
			}
		}
		if (isBasket) {
			Basket[] bst = (Basket[])l.toArray(new Basket[0]);
			args[0] = bst;
		} else {
			String[] bst = (String[])l.toArray(new String[0]);
			args[0] = bst;
		}

		return true;
	}

	/**
	 * Checks run in this order: bean basket ID, message type 5 (IOIs), a non-null inbound map,
	 * types 3 or 7 (by basket, where the basket map was made), then messageMap by TicketID.
	 * Message lists are pruned in place.
	 */
	private static boolean processOutboundMessage(String userId, InvokeMethodMessage lm, Map basketUsers,
			Map messageMap, Object[] args) {
		MessageBean mb = (MessageBean) args[0];
		String basketId = mb.getBasketId();
		if (!StringUtils.isNullOrEmpty(basketId)) {
			return isUserBasket(basketUsers, userId, basketId);
		}

		else if (mb.getMessageType() == 5) {
			Object o = messageMap.get(userId);
			if (o == null)
				return false;
			Set ioiIDs = (Set) o;
			List cl = mb.getMessages();
			List deleteList = new ArrayList();
			Iterator iter = cl.iterator();
			while(iter.hasNext()){
				IOI ioi = (IOI)iter.next();
					if (!ioiIDs.contains(ioi.IOIID)) {
						deleteList.add(ioi);
					}
			}
			if (deleteList.size() > 0) {
				cl.removeAll(deleteList);
			}
			deleteList = null;
			return cl.size() > 0;
		}

		else if (lm.getInboundUsers() != null) {
			Set inboundTickets = (Set)lm.getInboundUsers().get(userId);
			if (inboundTickets == null) {
				return false;
			}
			// With a single inbound ticket ID the user's set decides. Otherwise messages whose
			// ticket is no longer in the ticket store or not in the user's set are dropped.
			if (mb.getInbounTicketId() != null) {
				return inboundTickets.contains(mb.getInbounTicketId());
			} else {
				List messages = mb.getMessages();
				List deleteList = new ArrayList();
				for (Object message : messages) {
					Ticket ticket = ZConnection.getTicketStore().get(((TicketMessage) message).getTicketID());
					if (ticket == null || !isPermittedTicket(inboundTickets, ticket)) {
						deleteList.add(message);
					}
				}
				if (deleteList.size() > 0) {
					messages.removeAll(deleteList);
				}
				return messages.size() > 0;
			}

		}

		else if (basketUsers != null && (mb.getMessageType() == 3 || mb.getMessageType() == 7)) {
			Object o = basketUsers.get(userId);
			if (o == null)
				return false;

			Set s = (Set) o;
			List messages = mb.getMessages();
			List deleteList = new ArrayList();
			for (Object message : messages) {
				if (!s.contains(((TicketMessage) message).getBasketID())) {
					deleteList.add(message);
				}
			}
			if (deleteList.size() > 0) {
				messages.removeAll(deleteList);
			}
			deleteList = null;
			return messages.size() > 0;
		}

		// Unlike the branches above, this fallback returns true even after every message has been
		// removed.
		if (messageMap == null)
			return true;

		Object o = messageMap.get(userId);
		if (o == null)
			return false;

		Set s = (Set) o;
		List cl = mb.getMessages();
		List deleteList = new ArrayList();
		Iterator iter = cl.iterator();
		while (iter.hasNext()) {
			TicketMessage m = (TicketMessage) iter.next();
			if (!s.contains(m.TicketID)) {
				deleteList.add(m);
			}
		}
		if (deleteList.size() > 0) {
			cl.removeAll(deleteList);
		}
		deleteList = null;
		return true;
	}

	/**
	 * Follows the same order as processOutboundMessage, except that there is no inbound-ticket or
	 * basket-by-type branch. Type 25 custom messages are filtered by unique ID instead, and
	 * messageMap is the inbound map.
	 */
	private static boolean processInboundMessage(String userId, InvokeMethodMessage lm, Map basketUsers,
	                                             Map messageMap, Object[] args) {
		MessageBean mb = (MessageBean) args[0];
		String basketId = mb.getBasketId();
		if (!StringUtils.isNullOrEmpty(basketId)) {
			return isUserBasket(basketUsers, userId, basketId);
		} 
		
		else if (mb.getMessageType() == 5) {
			Object o = messageMap.get(userId);
			if (o == null)
				return false;
			Set ioiIDs = (Set) o;
			List cl = mb.getMessages();
			List deleteList = new ArrayList();
			Iterator iter = cl.iterator();
			while(iter.hasNext()){
				IOI ioi = (IOI)iter.next();
				
				if (!ioiIDs.contains(ioi.IOIID)) {
					deleteList.add(ioi);
				}
			}
			if (deleteList.size() > 0) {
				cl.removeAll(deleteList);
			}
			deleteList = null;
			return cl.size() > 0;
		} 
		
		else if (mb.getMessageType() == 25) {
			Object o = messageMap.get(userId);
			if (o == null)
				return false;
			Set customMsgIDs = (Set) o;
			List cl = mb.getMessages();
			List deleteList = new ArrayList();
			Iterator iter = cl.iterator();
			while(iter.hasNext()){
				CustomMessage customMessage = (CustomMessage)iter.next();
				if (!customMsgIDs.contains(customMessage.getUniqueID())) {
					deleteList.add(customMessage);
				}
			}
			if (deleteList.size() > 0) {
				cl.removeAll(deleteList);
			}
			deleteList = null;
			return cl.size() > 0;
		} else if (messageMap == null)
			return true;

		Object o = messageMap.get(userId);
		if (o == null)
			return false;

		Set s = (Set) o;
		List cl = mb.getMessages();
		List deleteList = new ArrayList();
		for (Iterator iter = cl.iterator(); iter.hasNext();) {
			TicketMessage m = (TicketMessage) iter.next();
			if (!s.contains(m.TicketID)) {
				deleteList.add(m);
			}
		}
		if (deleteList.size() > 0) {
			cl.removeAll(deleteList);
		}
		deleteList = null;

		return true;
	}

	/**
	 * Replaces args[index] with a new array of the IDs found in the user's set. A null map or null
	 * array leaves args untouched and passes. For example, tids [T1, T2, T3] with set {T2} become
	 * [T2].
	 */
	private static boolean processMessage(String userId, Map messageMap, String[] tids, Object[] args, int index) {
		if (messageMap == null)
			return true;
		
		if (tids == null)
			return true;
		
		Object o = messageMap.get(userId);
		if (o == null)
			return false;

		Set s = (Set) o;
		List nl = new ArrayList();
		for (int i = 0; i < tids.length; i++)
			if (s.contains(tids[i]))
				nl.add(tids[i]);
		args[index] = (String[]) nl.toArray(new String[0]);
		return true;
	}

	/**
	 * Same as the String[] overload, but it matches each ticket's getID() and keeps the Ticket
	 * objects.
	 */
	private static boolean processMessage(String userId, Map messageMap, Ticket[] tids, Object[] args, int index) {
		if (messageMap == null)
			return true;

		if (tids == null)
			return true;

		Object o = messageMap.get(userId);
		if (o == null)
			return false;

		Set s = (Set) o;
		List nl = new ArrayList();
		for (int i = 0; i < tids.length; i++)
			if (s.contains(tids[i].getID()))
				nl.add(tids[i]);
		args[index] = (Ticket[]) nl.toArray(new Ticket[0]);
		return true;
	}

	/**
	 * Prunes the String list in place rather than building a new array. It returns false only for
	 * a user absent from a non-null map.
	 */
	private static boolean processMessageTicketID(String userId,
												  Map messageMap,
												  List tids) {
		if (messageMap == null)
			return true;

		if (tids == null)
			return true;

		Object o = messageMap.get(userId);
		if (o == null)
			return false;

		Set s = (Set) o;
		List deleteList = new ArrayList();
		for (Iterator iter = tids.iterator(); iter.hasNext();) {
			String tid = (String)iter.next();
			if (!s.contains(tid)) {
				deleteList.add(tid);
			}
		}
		if (deleteList.size() > 0) {
			tids.removeAll(deleteList);
		}
		deleteList = null;
		return true;
	}

	/**
	 * The surviving tickets are wrapped in a new LoadMessage that replaces args[0], so the
	 * LoadMessage passed in is no longer referenced by args.
	 */
	private static boolean processLoadedMessageWithInboundTickets(String userId,
			Map messageMap, Ticket[] tids, Object[] args) {
		if (messageMap == null)
			return true;

		if (tids == null)
			return true;

		Object o = messageMap.get(userId);
		if (o == null)
			return false;

		Set s = (Set) o;
		List nl = new ArrayList();
		for (int i = 0; i < tids.length; i++)
			if (s.contains(tids[i].getID()))
				nl.add(tids[i]);
		Ticket[] newTickets = (Ticket[]) nl.toArray(new Ticket[0]);
		args[0] = new LoadMessage(newTickets);
		return true;
	}

	/**
	 * Removes unpermitted tickets from the list itself. On false the list is left intact, and the
	 * caller clears it.
	 */
	private static boolean processTicket(String userId, Map messageMap,	List ticketList) {
		if (ticketList == null)
			return true;
		if (messageMap == null)
			return true;
		
		Object o = messageMap.get(userId);
		if (o == null)
			return false;
		
		Set s = (Set)o;
		List deleteList = new ArrayList();
		Ticket t;
		for (int i = 0; i < ticketList.size(); i++){
			t = (Ticket)ticketList.get(i);
			if (!s.contains(t.getID())){
				deleteList.add(t);
			}
		}
		if (deleteList.size() > 0){
			ticketList.removeAll(deleteList);
		}
		
		deleteList = null;
		return true;
	}

	/**
	 * Only one map is updated per bean, chosen by priority. First come baskets found in the store
	 * from each message's basket ID, gathered only when the bean has no basket ID of its own. Then
	 * type 5 IOIs, going to the outbound map for 66 and the inbound map for 67. Then type 25
	 * custom messages, which go to the inbound map for either method. Then ticket messages of any
	 * type but 8.
	 */
	private void processMessageBean(int methodId, MessageBean mb, IClientFilter filter) {
		Set basketSet = null;
		String basketId = mb.getBasketId();
		if (StringUtils.isNullOrEmpty(basketId)) {
			basketSet = new HashSet();
			List<Message> messages = mb.getMessages();
			for (Message message : messages) {
				String id = message.getBasketID();
				Basket basket = ZConnection.getBasketStore().get(id);
				if (basket != null) {
					basketSet.add(basket);	
				}
			}
		}
				
		if (basketSet != null && basketSet.size() > 0) {
			basketUsers = filter.acceptBasket(basketSet);
		} else if (mb.getMessageType() == 5) {
			List mlist = mb.getMessages();
				if (methodId == 66) {
					outboundUsers = filter.acceptIOI((IOI[]) mlist.toArray(new IOI[0]));
				} else if (methodId == 67) {
					inboundUsers = filter.acceptIOI((IOI[]) mlist.toArray(new IOI[0]));
				}
		} else if (mb.getMessageType() == 25) {
			List mlist = mb.getMessages();
				inboundUsers = filter.acceptCustomMessage((CustomMessage[]) mlist.toArray(new CustomMessage[0]));
		} else if (mb.getMessageType() != 8 && isTicketMessage(mb)) {
			List mlist = mb.getMessages();
			// Every method ID other than 66 treats ticket messages as inbound.
			if (!(methodId == 66)) {
				Iterator it = mlist.iterator();
				
				Set<String> ticketIDs = new HashSet<String>();
				while (it.hasNext()) {
					TicketMessage tm = (TicketMessage)it.next();
					ticketIDs.add(tm.getTicketID());
				}
				
				inboundUsers = filter.acceptInboundTicket(ticketIDs);
			} else {

				// As with edit messages, the first message's ticket decides for all. In basketless
				// mode each message's ticket must be in the store, because its first counterparty
				// ID is read without a null check.
				boolean isBasketlessTrading = isBasketlessTrading(((TicketMessage)mlist.get(0)).getTicketID());
				Iterator it = mlist.iterator();
				Set<String> ticketIDs = new HashSet<String>();
				while (it.hasNext()) {
					TicketMessage tm = (TicketMessage) it.next();
					if (isBasketlessTrading) {
						ticketIDs.add(ZConnection.getTicketStore().get(tm.getTicketID()).getCounterpartyTicketIDs()[0]);
					} else {
						ticketIDs.add(tm.getTicketID());
					}
				}
				if(isBasketlessTrading) {
					inboundUsers = filter.acceptInboundTicket(ticketIDs);
				} else {
					outboundUsers = filter.acceptOutboundTicket(ticketIDs);
				}
			}
		}
	}
	
	/**
	 * Returns true only when the ticket is in the store and lists at least one counterparty ID. A
	 * null ID or unknown ticket gives false.
	 */
	private boolean isBasketlessTrading(String ticketID) {
		if (ticketID != null) {
			Ticket ticket = ZConnection.getTicketStore().get(ticketID);
			if (ticket != null && ticket.getCounterpartyTicketIDs().length > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only the first element is inspected. A null or empty list gives false.
	 */
	private boolean isTicketMessage(MessageBean mb) {
		boolean returnValue = false;
		List mlist = mb.getMessages();
		if (mlist != null && mlist.size() > 0) {
			if (mlist.get(0) instanceof TicketMessage) {
				returnValue = true;
			}
		}
		return returnValue;
	}

	/**
	 * With all four maps null, no filtering was computed for this invocation, so it is delivered
	 * unchanged.
	 */
	private static boolean isPassThrough(InvokeMethodMessage lm) {
		if (lm.getBasketUsers() == null && lm.getOutboundUsers() == null && lm.getInboundUsers() == null && lm.getPositionUsers() == null)
			return true;
		return false;
	}

	/**
	 * This pulls the data out of the methodinvocation message, detects the user and removes any data that user is not allowed to access
	 */
	public static boolean processFromClientSide(InvokeMethodMessage invokeMethodMessage, String userId) {
		if (isPassThrough(invokeMethodMessage))
			return true;

		Object[] args = invokeMethodMessage.getArguments();
		try {
			// A basket ID on the invocation itself decides delivery alone, before any argument is
			// inspected.
			if (!StringUtils.isNullOrEmpty(invokeMethodMessage.getBasketID())) {
				Map basketUsers = invokeMethodMessage.getBasketUsers();
				return ClientFilterProcessor.isUserBasket(basketUsers, userId, invokeMethodMessage.getBasketID());
			}

			int methodID = invokeMethodMessage.getMethodID();
			if (methodID == 68) {
				LoadMessage lm = (LoadMessage) args[0];
				if (lm.getBasket() == null) {
					if (lm.getType() == 5) {
						Ticket[] ts = lm.getInboundTickets();
						if (ts != null) {
							return processLoadedMessageWithInboundTickets(userId, invokeMethodMessage.getInboundUsers(), ts, args);
						}
						return true;
					} else if (lm.getType() == 3) { // position
						// The opening positions are replaced by the full contents of the user's
						// set, not intersected with the loaded positions. The map values are cast
						// to HashSet.
						Map positionsUsers = invokeMethodMessage.getPositionUsers();
						if (positionsUsers != null) {
							HashSet positionSet = (HashSet)positionsUsers.get(userId);
							if (positionSet != null) {
								lm.setOpeningPositions((Position[])positionSet.toArray(
										new Position[0]));
								return true;
							}
							return false;
						}
						return true;
					} else if (lm.getType() == 2) {
						// The IOIs come from the inbound map. They keep their loaded order, and
						// the message is rejected when the user is unknown or none match.
						Map ioiUsers = invokeMethodMessage.getInboundUsers();
						if (ioiUsers != null) {//process the IOI user and filter out
							HashSet ioiSet = (HashSet)ioiUsers.get(userId);
							if (ioiSet != null) {
								IOI[] allIOI = lm.getIOIs();
								List userIOI = new ArrayList();
								int length = allIOI.length;
								for (int i = 0; i < length; i++) {
									if (ioiSet.contains(allIOI[i].IOIID)) {
										userIOI.add(allIOI[i]);
									}
								}
								if (userIOI.size() > 0) {
									lm.setIOIs((IOI[])userIOI.toArray(new IOI[0]));	
									return true;
								} 							
							}
							return false;
						}
						return true;
					} else if (lm.getType() == 8) {
						return processCounterPartyTickets(userId, lm, invokeMethodMessage);
					}
					return true;
				}
				Map basketUsers = invokeMethodMessage.getBasketUsers();
				return ClientFilterProcessor.isUserBasket(basketUsers, userId, lm.getBasket().getID());
			} else if (methodID == 45) {
				Map basketUsers = invokeMethodMessage.getBasketUsers();
				return processBaskets(userId, basketUsers, args);
			} else if (methodID == 2) {
				// Waves are kept by their basket ID. An empty result still passes, and only a user
				// absent from a non-null map is rejected.
				Map basketUsers = invokeMethodMessage.getBasketUsers();
				if (basketUsers == null)
					return true;

				Object o = basketUsers.get(userId);
				if (o == null)
					return false;

				Wave[] ws = (Wave[])args[0];
				Set s = (Set) o;
				List l = new ArrayList();
				for (int i = 0; i < ws.length; i++)
					if (s.contains(ws[i].getBasketID())) {
						l.add(ws[i]);
					}
				ws = (Wave[])l.toArray(new Wave[0]);
				args[0] = ws;
				return true;
			} else if (methodID == 44) {
				Map basketUsers = invokeMethodMessage.getBasketUsers();
				return processBaskets(userId, basketUsers, args);
			} else if (methodID == 66) {
				return processOutboundMessage(userId, invokeMethodMessage, invokeMethodMessage.getBasketUsers(),
				                              invokeMethodMessage.getOutboundUsers(), args);
			} else if (methodID == 67) {
				return processInboundMessage(userId, invokeMethodMessage,
				                             invokeMethodMessage.getBasketUsers(),
				                             invokeMethodMessage.getInboundUsers(), args);
			} else if (methodID == 53) {
				String[] tids = (String[]) args[0];
				return processMessage(userId, invokeMethodMessage.getInboundUsers(),
				                      tids, args, 0);
			} else if (methodID == 31) {
				Ticket[] tids = (Ticket[]) args[0];
				return processMessage(userId, invokeMethodMessage.getInboundUsers(),
				                      tids, args, 0);
			} else if (methodID == 70) {
				return true;
			} else if (methodID == 72) {
				List inboundTicketList = (List)args[0];
				List outboundTicketList = (List)args[1];
				
				if (!processTicket(userId, invokeMethodMessage.getInboundUsers(), inboundTicketList))
					inboundTicketList.clear();
				if (!processTicket(userId, invokeMethodMessage.getOutboundUsers(), outboundTicketList))
					outboundTicketList.clear();
				// Both lists are pruned in place, and a list is emptied for a user unknown to its
				// map, so this method always passes.
				return true;
			} else if (methodID == 11) {
				Map positionUsers = invokeMethodMessage.getPositionUsers();
				return processPositions(userId, positionUsers, args);
			} else if (methodID == 75) {
				EditMessage[] editMsgs = (EditMessage[]) args[0];
				return processEditMessages(userId, invokeMethodMessage, editMsgs);
			}

		} catch (Exception e) {
			// Any exception while filtering blocks delivery to this user.
			Log.error("ClientFiltorProcessor", "ProcessFromClientSide", e);
			return false;
		}
		return true;
	}

	/**
	 * Keeps the inbound counterparty tickets whose IDs the user holds and collects their
	 * counterparty IDs. It then keeps only the outbound tickets with a collected ID, or clears the
	 * outbound list if none were collected. For example, inbound [A (cp [X]), B (cp [Y])] with set
	 * {A} leaves [A], and outbound [X, Y, Z] becomes [X]. False is returned only for a user absent
	 * from the inbound map.
	 */
	private static boolean processCounterPartyTickets(String userId, LoadMessage lm, InvokeMethodMessage invokeMethodMessage) {
		List inboundTicketList = lm.getInboundCounterpartyTickets();
		if (inboundTicketList != null) {
			List<String> outboundTicketIdsToPublish = new ArrayList<String>();
			Set inboundTicketIDs = (Set)invokeMethodMessage.getInboundUsers().get(userId);
			if (inboundTicketIDs == null) {
				return false;
			}
			
			List deleteList = new ArrayList();
			for (int i = 0; i < inboundTicketList.size(); i++) {
				Ticket t = (Ticket)inboundTicketList.get(i);
				if (!inboundTicketIDs.contains(t.getID())) {
					deleteList.add(t);
				} else {
					String[] counterPartyTicketIds = t.getCounterpartyTicketIDs();
					if (counterPartyTicketIds.length > 0) {
						outboundTicketIdsToPublish.addAll(Arrays.asList(counterPartyTicketIds));
					}
				}
			}
			
			if (deleteList.size() > 0) {
				inboundTicketList.removeAll(deleteList);
			}
			
			// The delete list is emptied so it can be reused for the outbound pass.
			deleteList.clear();
			List outboundTicketList = lm.getOutboundCounterpartyTickets();
			
			if (outboundTicketIdsToPublish.size() > 0) {
				Ticket outboundTicket = null;
				for (int i = 0; i < outboundTicketList.size(); i++) {
					outboundTicket = (Ticket)outboundTicketList.get(i);
					if (!outboundTicketIdsToPublish.contains(outboundTicket.getID())) {
						deleteList.add(outboundTicket);
					}
				}
				
				outboundTicketList.removeAll(deleteList);
			} else {
				outboundTicketList.clear();
			}
		}
		return true;
	}

	/**
	 * Direction 2 filters by the inbound map. Otherwise a non-null inbound map nulls entries whose
	 * ticket is missing from the store or not in the user's set, with type 5 entries always kept.
	 * Without an inbound map the outbound map is used.
	 */
	private static boolean processEditMessages(String userId, InvokeMethodMessage invokeMethodMessage, EditMessage[] editMsgs) {
		if (editMsgs[0].getDirection() == 2) {
			return processEditMessages(userId, invokeMethodMessage.getInboundUsers(), editMsgs);
		}
		
		if (invokeMethodMessage.getInboundUsers() != null) {
			Set ticketIDs = (Set)invokeMethodMessage.getInboundUsers().get(userId);
			if (ticketIDs == null) {
				return false;
			}
			// Rejected entries are set to null rather than removed, so the array keeps its length
			// and positions. The result is true if at least one entry survives.
			boolean process = false;
			for (int i = 0; i < editMsgs.length; i++) {
				if (editMsgs[i].getMessageType() != 5) {
					Ticket ticket = ZConnection.getTicketStore().get(editMsgs[i].getTicketID());
					if (ticket == null || !isPermittedTicket(ticketIDs, ticket)) {
						editMsgs[i] = null;
						continue;
					}
				}
				process = true;
			}
			
			
			return process;
		} else {
			return processEditMessages(userId, invokeMethodMessage.getOutboundUsers(), editMsgs);
		}
		
	}
	
	/**
	 * A null map passes every entry. Otherwise entries whose ticket ID is not in the user's set
	 * are nulled, and true is returned only if at least one remains.
	 */
	private static boolean processEditMessages(String userId, Map ticketUsers, EditMessage[] editMsgs) {
		
		if (ticketUsers == null) {
			return true;
		}
		boolean process = false;
		Set ticketIDs = (Set)ticketUsers.get(userId);
		if (ticketIDs == null) {
			return false;
		}
		for (int i = 0; i < editMsgs.length; i++) {
			if (!ticketIDs.contains(editMsgs[i].getTicketID())) {
				editMsgs[i] = null;
			} else {
				process = true;
			}
		}
		
		return process;
		
	}

	/**
	 * A ticket is permitted by its own ID or by its first counterparty ID. For example, a ticket
	 * with counterparties [C1, C2] passes for the set {C1} but not for the set {C2}.
	 */
	private static boolean isPermittedTicket(Set ticketIDs, Ticket ticket) {
		if (ticketIDs.contains(ticket.getID()))
			return true;
		String[] counterpartyIDs = ticket.getCounterpartyTicketIDs();
		return counterpartyIDs.length > 0 && ticketIDs.contains(counterpartyIDs[0]);
	}

	/**
	 * args[1] is replaced by every position in the user's set, regardless of what the caller
	 * passed. The map values are cast to HashSet.
	 */
	private static boolean processPositions(String userId, Map positionUsers, Object[] args) {
		if (positionUsers == null) {
			return true;
		}

		Object o = positionUsers.get(userId);
		if (o == null)
			return false;
		
		args[1] = ((HashSet)o).toArray(new Position[0]);
		
		return true;
	}
}
