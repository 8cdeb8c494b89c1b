/*
 * Validation runs before the basket is built, so a bad symbol list throws and no basket is made.
 * The data's customer, account and strategy end up on the basket and on each of its symbols.
 */
package com.brirador.utils;

import com.brirador.base.Basket;
import com.brirador.base.BasketData;
import com.brirador.base.BasketSymbolStatus;

import java.util.HashSet;
import java.util.Set;

/**
 * Makes baskets from what clients give.
 */
public final class BasketLoader {

	private BasketLoader() {
	}

	/** A basket of the data's header and symbols, its symbols linked to it. */
	public static Basket createLocalBasket(BasketData data) throws Exception {
		// The array is what gets validated, stamped and added to the basket.
		BasketSymbolStatus[] symbols = data.getSymbols().toArray(new BasketSymbolStatus[0]);
		validateSymbols(symbols);
		Basket basket = new Basket();
		basket.setID(data.getID());
		basket.setSide(data.getSide());
		basket.setCustomerName(data.getCustomerName());
		basket.setAccountNO(data.getAccountNO());
		basket.setStrategy(data.getStrategy());
		basket.setBasketType(data.getBasketType());
		// Each symbol gets the header's customer, account and strategy, overwriting any values it
		// carried.
		for (BasketSymbolStatus bss : symbols) {
			bss.setCustomer(data.getCustomerName());
			bss.setAccount(data.getAccountNO());
			bss.setStrategy(data.getStrategy());
		}
		basket.addSymbols(symbols, true);
		return basket;
	}

	/** Each symbol must be named, and named once. */
	public static void validateSymbols(BasketSymbolStatus[] symbols) throws Exception {
		Set<String> names = new HashSet<String>();
		for (BasketSymbolStatus bss : symbols) {
			if (StringUtils.isNullOrWhitespace(bss.getSymbol())) {
				throw new Exception("A basket symbol has no name.");
			}
			// Set.add returns false for a name already seen, so symbols IBM and IBM fail on the
			// second; names differing only in case both pass.
			if (!names.add(bss.getSymbol())) {
				throw new Exception("The symbol " + bss.getSymbol() + " is given more than once.");
			}
		}
	}
}
