/*
 * Groups basket IDs by each basket's sub ID and returns nothing for tickets; its formulas are all
 * empty strings.
 */
package com.brirador.basketserver.filter;

import com.brirador.base.Basket;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.zclasses.UserProfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TestClientFilterImpl extends AbstractClientFilter {
   	private String[] userID;
	private UserProfile userProfile;
	
	/**
	 * Reads the user profile from the shared ZConnection when the filter is constructed.
	 */
	public TestClientFilterImpl() {
		ZConnection zconn = ZConnection.getInstance();
        userProfile = zconn.getUserProfile();
	}
	
	public Map acceptBasket(  Set baskets){
		Map acceptMap = new HashMap();
		for(Iterator i = baskets.iterator(); i.hasNext();) {
			Basket basket = (Basket)i.next();
			// The key is the basket's sub ID, so the result maps sub ID -> set of basket IDs. For
			// example, baskets B1 and B2 under sub S give {S:{B1,B2}}.
			Set userSet = (HashSet) acceptMap.get(basket.getSubID());
			if (userSet == null) {
				userSet = new HashSet();
				acceptMap.put(basket.getSubID(), userSet);
			}
			userSet.add(basket.getID());
		}
		return acceptMap;
	}
	/**
	 * Both ticket methods return null instead of a map.
	 */
	public Map acceptOutboundTicket( Set tickets){
	    return null;
	}
	public Map acceptInboundTicket( Set tickets){
		return null;
	}
	

	public String getBasketFormula(  ){
		return "";
	}
	public String getOutboundFormula(  ){
		return "";
	}
	public   String getInboundFormula(  ){
		return "";
	}


}
