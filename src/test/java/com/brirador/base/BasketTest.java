package com.brirador.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirador.message.Execution;
import com.brirador.message.ZOrder;
import com.brirador.utils.BasketCollection;
import com.brirador.utils.PositionCollection;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class BasketTest {
	private static final String SOH = "\u0001";
	private static final PositionKey IBM = new PositionKey("CUST", "ACC", "STRAT", "IBM");

	private final BasketCollection baskets = new BasketCollection();
	private final PositionCollection positions = new PositionCollection();
	private Basket basket;
	private BasketSymbolStatus ibm;

	private static String fix(String... fields) {
		StringBuilder sb = new StringBuilder();
		for (String field : fields) {
			sb.append(field).append(SOH);
		}
		return sb.toString();
	}

	/** The listeners as the server sets them up: basket events of each type reach the positions. */
	@Before
	public void setUp() throws Exception {
		BasketEventMediator tradeable = new BasketEventMediator();
		baskets.addBasketListener("1", tradeable);
		tradeable.addBasketListener(positions);
		positions.firePositionAdded(new PositionEvent(new Position[]{
				PositionImplFactory.createPosition("CUST", "ACC", "STRAT", "IBM", 500, 0)}));

		basket = new Basket();
		basket.setID("B1");
		basket.setSide("1");
		basket.setCustomerName("CUST");
		basket.setAccountNO("ACC");
		basket.setStrategy("STRAT");
		basket.setBasketType("1");
		ibm = BasketSymbolStatus.createBasketSymbolStatus("IBM", 1000, 0, 1);
		ibm.setCustomer("CUST");
		ibm.setAccount("ACC");
		ibm.setStrategy("STRAT");
		basket.addSymbol(ibm, true);
		basket.validate();
		baskets.add(basket, 2);
	}

	private Wave sendWave(String ticketID, double quantity) {
		ZOrder order = new ZOrder(fix("35=D", "11=" + ticketID, "55=IBM", "54=1", "38=" + quantity, "40=2", "44=10"), SOH);
		order.TicketID = ticketID;
		List<ZOrder> orders = new ArrayList<ZOrder>();
		orders.add(order);
		Wave wave = basket.createWave(basket.getNewWaveID(), new MessageBean("B1", null, (short) 1, orders, 1, 1));
		basket.addWave(wave);
		// the server commits what each ticket sends
		wave.getSymbol("IBM").setCommitedShares(quantity);
		basket.fireExecuted(wave);
		return wave;
	}

	private static Execution report(String execTransType, String execID, String execRefID, double lastShares, double lastPx) {
		return new Execution(fix("35=8", "17=" + execID, "19=" + execRefID, "20=" + execTransType, "150=1", "39=1",
				"32=" + lastShares, "31=" + lastPx), SOH);
	}

	@Test
	public void aWaveTakesPartOfTheBasketAndItsFillsReachTheSymbolAndThePosition() {
		Wave wave = sendWave("T1", 400);

		assertTrue(wave.isExecuted());
		assertEquals(600, ibm.getOpenQuantity(), 0);
		assertEquals(0, wave.getSymbol("IBM").getOpenQuantity(), 0);

		Ticket ticket = wave.getTicket("T1");
		assertTrue(ticket.isPendingAck());
		ticket.addExecution(report("0", "E1", null, 100, 10));

		assertFalse(ticket.isPendingAck());
		assertEquals(300, ticket.getLeavesQuantity(), 0);
		assertEquals(100, wave.getSymbol("IBM").getExecutedQuantity(), 0);
		assertEquals(100, ibm.getExecutedQuantity(), 0);
		assertEquals(600, positions.get(IBM).getPosition(), 0);
	}

	@Test
	public void aCorrectedFillReplacesItAndACanceledFillIsTakenBack() {
		Ticket ticket = sendWave("T1", 400).getTicket("T1");
		ticket.addExecution(report("0", "E1", null, 100, 10));
		ticket.addExecution(report("0", "E2", null, 100, 12));
		assertEquals(11, ticket.getAvgPx(), 1e-9);
		assertEquals(12, ticket.getFillCorrectAvgPx("E1", 50, 12), 1e-9);
		assertEquals(12, ticket.getFillCancelAvgPx("E1"), 1e-9);

		ticket.addExecution(report("2", "E3", "E1", 50, 12));
		assertEquals(150, ticket.getCumQuantity(), 0);
		assertEquals(12, ticket.getAvgPx(), 1e-9);
		assertEquals(650, positions.get(IBM).getPosition(), 0);

		ticket.addExecution(report("1", "E4", "E1", 0, 0));
		assertEquals(100, ticket.getCumQuantity(), 0);
		assertEquals(12, ticket.getAvgPx(), 1e-9);
		assertEquals(600, positions.get(IBM).getPosition(), 0);
	}

	@Test
	public void ordersAddedToAWaveMayNotExceedWhatItHasOpen() throws Exception {
		Wave wave = sendWave("T1", 400);
		wave.getSymbol("IBM").setCommitedShares(-100);
		ZOrder more = new ZOrder(fix("35=D", "11=T2", "55=IBM", "54=1", "38=50", "40=1"), SOH);
		wave.validateOrdersToExecute(new ZOrder[]{more, more});
		try {
			wave.validateOrdersToExecute(new ZOrder[]{more, more, more});
			fail("150 shares fit in the 100 the wave has open");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("150"));
		}
	}
}
