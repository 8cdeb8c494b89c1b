/*
 * Provides a filter whose accept methods all return null and whose three formulas are empty
 * strings, and which allows every basket to be created.
 */
package com.brirador.basketserver.filter;

import com.brirador.base.Basket;

import java.util.Map;
import java.util.Set;

public class DefaultClientFilterImpl extends AbstractClientFilter {
	
	public Map acceptBasket(  Set baskets){
		return null;
	}
	public Map acceptOutboundTicket( Set tickets){
		return null;
	}
	public Map acceptInboundTicket( Set tickets){
		return null;
	}


	
	public  String getBasketFormula(){
		return "";
	}
	public  String getOutboundFormula(){
		return "";
	}
	public  String getInboundFormula(){
		return "";
	}
	public boolean allowCreateBasket(Basket b) {
		return true;
	}
}
