package com.brirador.basketserver;
import com.brirador.base.Basket;
import com.brirador.base.BasketEvent;
import com.brirador.base.BasketException;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.EditBasket;
import com.brirador.base.MessageBean;
import com.brirador.base.MessageBinder;
import com.brirador.base.Quant;
import com.brirador.base.Ticket;
import com.brirador.base.Wave;
import com.brirador.base.WaveSymbolStatus;
import com.brirador.basketserver.filter.ClientFilterProvider;
import com.brirador.basketserver.filter.IClientFilter;
import com.brirador.config.validators.ValidatorResult;
import com.brirador.message.Execution;
import com.brirador.message.IOI;
import com.brirador.message.OrderReplace;
import com.brirador.message.SymbolMessage;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.IDBServerAdapter;
import com.brirador.utils.Inbox;
import com.brirador.utils.Log;
import com.brirador.utils.SecurityMaster;
import com.brirador.utils.TicketCollection;
import com.brirador.utils.iois.IndicationCounter;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.base.BasketProcessUtilities;
import com.aldavio.exception.BasketError;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ServerSideProcessor {

	private IServerSideProtocolDriver serverDriver;
	private LockManager lockManager;
	private long LOCK_TIME_OUT_SINGLE;
	private String cancelReplaceLock = "cancelReplaceLock";
	private String className = "ServerSideProcessor";
	static IDBServerAdapter dconn = null;

	private Object basketLoadLocker = new Object();
	private class ValidatorResultMessageContainer{
		private List<Ticket> ticketList;
		private List<SymbolMessage> messageList;		
		private ValidatorResult vr; 		
		private short msgType;
		
		ValidatorResultMessageContainer(ValidatorResult vr, short msgType){
			ticketList = new ArrayList<Ticket>();
			messageList = new ArrayList<SymbolMessage>();
			this.vr = vr;
			this.msgType = msgType;
		}
		short getMessageType(){
			return msgType;
		}
		
		ValidatorResult getValidatorResult(){
			return vr;
		}
		List<Ticket> getTicketList(){
			return ticketList;
		}
		void setTicketList(List<Ticket> ticketList) {
			this.ticketList = ticketList;
		}
		
		List<SymbolMessage> getMessageList(){
			return messageList;
		}		
		
		void setMessageList(List<SymbolMessage> messageList) {
			this.messageList = messageList;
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
		List totalOrdRepList = messageBean.getMessages();
		ValidatorResultMessageContainer validatorResultMessageContainer = validateOrderReplace(clientid, totalOrdRepList);
		
		ValidatorResult clientVR = validatorResultMessageContainer.getValidatorResult();
		List validOrdRepList = validatorResultMessageContainer.getMessageList();
		// From here the bean carries only the replaces that passed validation, so
		// processOutboundMessages never sends rejected ones.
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
		
		String client = (String) clientid.get("subid");
		// The lock is keyed on the first valid replace's ClOrdID, and the other replaces in the
		// batch share that one lock.
		String replaceID = ((OrderReplace)validOrdRepList.get(0)).getClOrdID();
		
		
		if(lockManager.lock(client, replaceID, LockManager.LockType.MESSAGE, LOCK_TIME_OUT_SINGLE)){
			try{
				boolean isPendingAckCancelReplaceCheckFailed = false;
				boolean isEditBssValidatorCheckFailed = false;
				// Serializes the pending-ack check and the binding across threads, so two replaces
				// for one ticket cannot both pass the check before either is bound.
				synchronized (cancelReplaceLock) {
					TicketCollection tc = ZConnection.getTicketStore();
					int size = validOrdRepList.size();
					// Walks the list backwards so that remove(i) only shifts entries already
					// handled and no replace is skipped.
					for (int i = size - 1; i >= 0; i--) {
						OrderReplace or = (OrderReplace) validOrdRepList.get(i);
						Ticket t = tc.get(or.TicketID);
						// A replace goes through only when the ticket has no pending ack, cancel
						// or replace. Otherwise it is dropped from both the send list and the
						// modified set.
						if((!t.isPendingAck() && !t.isCancelRequested() && !t.isReplaceRequested())){
							EditBSS editBSSArray[] = null;
							Basket basket = t.getBasket();
							BasketSymbolStatus bss = basket != null ? basket.getSymbol(t.getSymbol()) : null;
							if(bss != null && bss.isAutoIncreaseShares()) {
								// Auto-increase example: ticket quantity 100, replace to 150, so
								// replaceDiff is 50. If the wave has 20 open and the basket 30
								// open, only type "1" baskets are grown. The new total is total +
								// 50 - 30, so a total of 500 becomes 520, growing by exactly the
								// shortfall.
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
							// editBSSArray stays null unless a parent increase was computed and
							// passed validation.
							MessageBinder.getInstance().bindOutboundOrderReplace(t, or, editBSSArray);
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
					String message  = "";
					if(isPendingAckCancelReplaceCheckFailed)
						message = "You can not replace order(s) with Pending Cancel/Replace.";
					else if(isEditBssValidatorCheckFailed)
						message = "You can not replace order(s) as validator rejected increase in quantity on the parent order.";
					throw new Exception(message);
				}
				OrderReplace[] orderReplace = (OrderReplace [])validOrdRepList.toArray(new OrderReplace[validOrdRepList.size()]);
				// Replaces are persisted before they are sent out and routed.
				dconn.saveMessages(orderReplace, (short) 7, false);
				serverDriver.processOutboundMessages(clientid, messageBean);
				// The client is notified after the send, so the result reflects replaces removed
				// in the loop above.
				notifyValidatorResult(validatorResultMessageContainer, clientid);
				route(orderReplace);
			}
			finally{
				// Released in finally so a thrown rejection never leaves the message locked.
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

		String client = (String) clientid.get("subid");

		Log.notice(className, "basketSymbolAdded", "CLIENTID : " + client + " .Adding "+ bss.length + " symbols to basket " +  basketid);

		if(lockManager.lock(client, basketid, LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)){
			try{
				Basket b = ZConnection.getBasketStore().get(basketid);
				// Shares basketLoadLocker with addSymbol, so symbol additions to any basket run
				// one at a time.
				synchronized (basketLoadLocker) {
					// Validation comes first so a rejected batch changes nothing.
					b.validateBSS(bss, true);

					getValidator().validate(b, bss);		
					String symbols[] = new String[bss.length];
					int length = bss.length;
					for(int i = 0 ; i < length;i++ ){
						symbols[i] = bss[i].getSymbol();
					}
					SecurityMaster.getInstance().getSecurity(symbols);
					updatePositions(bss);

					processInboundTickets(b, bss);
					// Index baskets (type "2") are stored through separate index calls.
					boolean isIndexBasket = b.getBasketType().equals("2");
					if(isIndexBasket){
						dconn.saveIndexBSS(bss);
					}else{
						dconn.saveBasketSymbolStatus(bss);
					}
					// The basket is updated in memory only after the symbols are saved.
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

		String client = (String) clientid.get("subid");

		Log.notice(className, "basketSymbolDeleted", "CLIENTID : " + client + " .Deleting symbols "+ Arrays.toString(symbol) + " from basket " + basketid);

		if(lockManager.lock(client, basketid, LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)){
			try{
				Basket b = ZConnection.getBasketStore().get(basketid);
				// The statuses are fetched before removal so the delete calls still have them.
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
		Log.notice(className, "basketDeleted", "Deleting baskets " + Arrays.toString(basketid));
		lockBaskets(clientid, basketid,  "Another user is working the basket(s). Please try again.");

		try{
			Basket[] baskets = new Basket[basketid.length];
			// Every basket is validated before any is removed, so one failed validation deletes
			// none.
			for(int i =0; i<basketid.length;i++ ){
				baskets[i] = ZConnection.getBasketStore().get(basketid[i]);
				getValidator().validateBasketDeletion(baskets[i]);			
			}			
			// Must run before the baskets are removed from the store, because applyBasketFilter
			// looks them up there and skips any it cannot find.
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

		lockIOIs(clientid, iois, "Another user is working the iois(s). Please try again.");
		try{
			ZConnection.getIndicationStore().removeIndication(iois);
			// The direction flag passed is the inverse of inbound.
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

			// When inbound IOIs are not cached, they are deleted in the database directly and the
			// summary counts are reset. Otherwise matching IOIs are taken from the in-memory
			// store.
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
				// No call is made when no IOI matches the direction.
				if(ioisToProcess.size()>0) deleteIOI(clientid, ioisToProcess.toArray(new IOI[0]), inbound);
			}
		} catch (Exception ex) {
			// Failures are logged and not rethrown, so the caller sees no error.
			Log.logException(5, ex);
		}
	}

	/**
	 * Returns null when no client filter is configured. IDs with no basket in the store are
	 * ignored.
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

	public void archive(Map clientid, String[] basketid) throws Exception {
		Log.notice(className, "archive", "Archiving baskets " + Arrays.toString(basketid));
		lockBaskets(clientid, basketid,  "Another user is working the basket(s). Please try again.");
		try{
			// Computed before archiving for the same reason as in basketDeleted: the filter reads
			// the baskets from the store.
			Map basketUser = applyBasketFilter(basketid);			
			ZConnection.getBasketStore().archiveBaskets(basketid);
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

		String client = (String) clientid.get("subid");

		Log.notice(className, "basketEdited", "CLIENTID : " + client + " .Editing basket " +  basketid);
		if(lockManager.lock(client, basketid, LockManager.LockType.BASKET, LOCK_TIME_OUT_SINGLE)){
			try {
				Basket b = ZConnection.getBasketStore().get(basketid);	

				getValidator().validate(b, editBasket);

				BasketEvent basketEvent = new BasketEvent(b, editBasket);
				basketEvent.setConstraint(2);
				// Positions are updated before the edit is applied to the basket, and the basket
				// is persisted only after that.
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

	private void addSymbol(Basket b, EditBSS[] editBSSArray) throws Exception{
		synchronized (basketLoadLocker) {
			List bssList = new ArrayList();
			for (int i = 0; i < editBSSArray.length; i++) {
				EditBSS editBSS = editBSSArray[i]; 
				// A user group ("k") is required on every entry that creates a symbol, and one
				// missing entry rejects the whole batch.
				if (editBSS.get("k") == null)
					throw new BasketException(BasketError.usergroup_needs_to_be_set_in_editbss_if_add_new_symbol, new Object[0]);
				BasketSymbolStatus bss;
				String basketType = b.getBasketType();
				if(basketType.equals(Integer.toString(1)))
					bss = BasketProcessUtilities.createBasketSymbolStatus(editBSS, 1);
				else
					bss = BasketProcessUtilities.createBasketSymbolStatus(editBSS, 2);
				// New symbols always inherit the basket's customer, account, strategy and ID
				// rather than values from the edit.
				bss.setCustomer(b.getCustomerName());
				bss.setAccount(b.getAccountNO());
				bss.setStrategy(b.getStrategy());
				bss.setBasketID(b.getID());
				bss.setBaskets(b);
				bssList.add(bss);
			}

			BasketSymbolStatus bssArray[] = (BasketSymbolStatus[]) bssList.toArray(new BasketSymbolStatus[0]);
			com.brirador.utils.BasketLoader.validateSymbols(bssArray);

			// All validation runs before positions, tickets, storage or the basket are touched.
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
	 * Any edit carrying "e" is marked as an External strike source unless a STRIKE_SOURCE UDF is
	 * already present, which is kept.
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

	private void preprocessEditBSS(EditBSS editBSS[], Basket basket) throws Exception {
		updateStrikeSource(editBSS);
		// The action of the first entry applies to the whole array, so mixed add/remove requests
		// are not supported. An empty array fails here.
		boolean isRemoveAction = editBSS[0].getEditAction() == EditBSS.Action.REMOVE_ORDER;
		// Shared across all entries, so a ticket ID may appear only once in the whole request, not
		// just once per symbol.
		List<String> ticketIDList = new ArrayList();
		int length = editBSS.length;
		for (int i = 0; i < length; i++) {

			double shares = 0;
			// Entries without ticket IDs pass through untouched apart from the strike source
			// update.
			if (editBSS[i].containsKey("t")) {
				String symbol = (String) editBSS[i].get("a");
				String[] ticketIDs = (String[]) editBSS[i].get("t");
				List<Ticket> editBSSTickets = new ArrayList();
				for (int j = 0; j < ticketIDs.length; j++) {

					Ticket ticket = null;
					// Removal takes tickets from the inbound ticket store, while adding takes
					// staged orders from the Inbox. Either way the ticket must be open with zero
					// cumulative quantity.
					if (isRemoveAction) {
						ticket = ZConnection.getInboundTicketStore().get(ticketIDs[j]);
						if (ticket == null)
							throw new BasketException(BasketError.ticket_with_id_doesnt_exist_error, new Object[]{ticketIDs[j]});
						if (!ticket.isOpenOrder() || !Quant.equals(ticket.getCumQuantity(), 0.0))
							throw new BasketException(BasketError.inbound_ticket_id_has_already_been_worked_on_cannot_remove_ticket_from_bss, new Object[]{ticket.getID()});
						if (ticketIDList.contains(ticketIDs[j]))
							throw new BasketException(BasketError.same_ticket_cannot_be_removed_more_than_once, new Object[]{ticketIDs[j]});
					} else {
						ticket = Inbox.getInstance().get(ticketIDs[j]);
						if (ticket == null)
							throw new BasketException(BasketError.inbound_ticket_id_is_not_a_valid_staged_order, new Object[]{ticketIDs[j]});
						if (!ticket.isOpenOrder() || !Quant.equals(ticket.getCumQuantity(), 0.0))
							throw new BasketException(BasketError.inbound_ticket_id_has_been_worked_on_cannot_create_bss_with_it, new Object[]{ticket.getID()});
						if (ticketIDList.contains(ticketIDs[j]))
							throw new BasketException(BasketError.same_ticket_cannot_be_added_more_than_once, new Object[]{ticketIDs[j]});

					}
					// With no "a" field, the first ticket fixes the symbol and every later ticket
					// must match it.
					if ((symbol != null) && !symbol.equals(ticket.getSymbol())) {
						throw new BasketException(BasketError.symbols_need_to_be_the_same_for_all_inbound_tickets_and_need_to_match_the_symbol_field_in_editbss_object_if_provided, new Object[0]);
					}

					// index baskets take the smallest ticket quantity, others the sum
					if (!basket.isIndex()) {
						shares += ticket.getOrderQuantity();
					} else if (Quant.equals(shares, 0.0) || Quant.less(ticket.getOrderQuantity(), shares)) {
						shares = ticket.getOrderQuantity();
					}
					symbol = ticket.getSymbol();
					editBSSTickets.add(ticket);
					ticketIDList.add(ticketIDs[j]);
				}
				editBSS[i].setSymbol(symbol);

				boolean isBuySide = basket.isBuySide();
				BasketSymbolStatus bss = basket.getSymbol(symbol);

				if (bss != null) {
					if (isRemoveAction) {
						List<Ticket> bssTickets = bss.getInboundTickets();
						synchronized (bssTickets) {
							for (Ticket t : editBSSTickets) {
								if (!bssTickets.contains(t)) throw new BasketException(BasketError.inbound_ticket_not_assosiated_with_basket_error, new Object[]{t.getID(), bss.getBasketID()});
							}
						}
					}

					if (!basket.isIndex()) {
						// Adding the 1000 from above to a total of 1000 gives 2000. Removing a 300
						// ticket from 1000 gives 700. Index baskets keep their existing quantity.
						editBSS[i].setQuantity(isRemoveAction ? (bss.getTotalQuantity() - shares) : (bss.getTotalQuantity() + shares));
						if (editBSS[i].get("e") == null) {
							// The strike price is recomputed over the ticket set as it will be
							// after the edit. This is skipped when the edit sets "e" or the
							// symbol's strike source is external.
							if(!isExternalStrikeSource(bss)){
								List<Ticket> allTickets = new ArrayList<Ticket>(bss.getInboundTickets());
								boolean b = isRemoveAction ? allTickets.removeAll(editBSSTickets) : allTickets.addAll(editBSSTickets);
								editBSS[i].setStrikePrice(getStrikePx(isBuySide, allTickets));
							}
						}
					}
				} else {
					// A symbol not yet in the basket takes the computed shares as its quantity,
					// and its strike comes from the request's tickets alone.
					editBSS[i].setQuantity(shares);
					if (editBSS[i].get("e") == null)
						editBSS[i].setStrikePrice(getStrikePx(isBuySide, editBSSTickets));
				}

				editBSSTickets.clear();
			} 
		}

	}
}
