/*
 * Checks that a listener registered for basket type "1" through a BasketEventMediator hears only
 * of type-1 baskets, while a listener added with addListener hears of every basket. It also checks
 * that remove and archiveBaskets take the baskets' positions away from both listeners again.
 */
package com.brirador.utils;

import static org.junit.Assert.assertEquals;

import com.brirador.base.Basket;
import com.brirador.base.BasketEventMediator;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.PositionKey;

import org.junit.Test;

public class BasketCollectionTest {

	/**
	 * Each basket holds one symbol whose customer, account and strategy match the PositionKey used
	 * below, so both position collections index it under that key.
	 */
	private static Basket basket(String id, String type) {
		Basket basket = new Basket();
		basket.setID(id);
		basket.setBasketType(type);
		// The basket type string is also parsed and passed as the last argument, so type must be
		// numeric.
		BasketSymbolStatus bss = BasketSymbolStatus.createBasketSymbolStatus("IBM", 100, 0, Integer.parseInt(type));
		bss.setCustomer("CUST");
		bss.setAccount("ACC");
		bss.setStrategy("STRAT");
		basket.addSymbol(bss, true);
		return basket;
	}

	@Test
	public void listenersHearOfTheBasketsOfTheirType() {
		BasketCollection baskets = new BasketCollection();
		PositionCollection tradeablePositions = new PositionCollection();
		PositionCollection allPositions = new PositionCollection();
		BasketEventMediator tradeable = new BasketEventMediator();
		baskets.addBasketListener("1", tradeable);
		tradeable.addBasketListener(tradeablePositions);
		baskets.addListener(allPositions);
		PositionKey ibm = new PositionKey("CUST", "ACC", "STRAT", "IBM");

		Basket regular = basket("B1", "1");
		baskets.add(regular, 2);
		baskets.add(basket("X1", "2"), 2);
		// Only B1 is of type "1", so the mediator's collection has one entry, while the collection
		// listening to every basket has both B1 and X1.
		assertEquals(1, tradeablePositions.getSymbols(ibm).size());
		assertEquals(2, allPositions.getSymbols(ibm).size());

		baskets.remove(regular, 2);
		// X1 leaves through archiveBaskets by ID rather than through remove, and both paths must
		// clear its positions.
		baskets.archiveBaskets(new String[]{"X1"});
		assertEquals(0, tradeablePositions.getSymbols(ibm).size());
		assertEquals(0, allPositions.getSymbols(ibm).size());
		assertEquals(0, baskets.size());
	}
}
