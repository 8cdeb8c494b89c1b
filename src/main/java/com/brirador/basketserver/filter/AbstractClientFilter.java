/*
 * Defines the base class for client filters, supplying no-op defaults for the positions, IOI and
 * custom-message hooks so that subclasses only need to implement basket, ticket and formula logic.
 */
package com.brirador.basketserver.filter;

import com.brirador.base.Position;
import com.brirador.message.CustomMessage;
import com.brirador.message.IOI;
import com.brirador.utils.db.SessionFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractClientFilter implements IClientFilter {
	

	public abstract Map acceptBasket(Set baskets);
	public abstract Map acceptOutboundTicket(Set tickets);
	public abstract Map acceptInboundTicket(Set tickets);
	/**
	 * Returns null; subclasses that route positions must override this.
	 */
	public Map acceptPositions(final Position[] positions){
		return null;
	}
	public Map acceptIOI(final IOI[] ioi){
		return null;
	}
	public Map acceptCustomMessage(CustomMessage[] messages){
	    return null;
	}
	public abstract String getBasketFormula();
	public abstract String getOutboundFormula();
	public abstract String getInboundFormula();
	
	/**
	 * The basketIDs argument is ignored here: every basket gets the same list, namely the users
	 * the current user session reports as shared with userID.
	 */
	public String[] getAssignableUsers(String userID, List basketIDs) throws Exception {
		return SessionFactory.getUserSession().getSharedUsers(userID);
	}
	
}
