/*
 * Declares the filter contract: accept methods map recipients to what they may see, plus formulas
 * and assignable users. Implementations shown here key their maps by user ID or sub ID.
 */
package com.brirador.basketserver.filter;

import com.brirador.base.Position;
import com.brirador.message.CustomMessage;
import com.brirador.message.IOI;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IClientFilter {
	
	public Map acceptBasket(  Set baskets);
	public Map acceptOutboundTicket( Set tickets);
	public Map acceptInboundTicket( Set tickets);
	public Map acceptPositions(final Position[] positions);
	public Map acceptIOI(final IOI[] ioi);
	public Map acceptCustomMessage(final CustomMessage[] messages);
	public String getBasketFormula(  );
	public String getOutboundFormula(  );
	public String getInboundFormula(  );
	public String[] getAssignableUsers(String userID, List basketIDs) throws Exception ;
}
