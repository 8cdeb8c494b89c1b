package com.brirador.basketserver;

import static com.brirador.basketserver.ServerFixture.fixOrders;
import static com.brirador.basketserver.ServerFixture.inproc;
import static com.brirador.basketserver.ServerFixture.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirador.base.Basket;
import com.brirador.base.BasketData;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.MessageBean;
import com.brirador.message.Message;
import com.brirador.message.OrderCancel;
import com.brirador.sahara.communicator.ZConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * FIX messages of kinds other than single orders: an order list and its list cancel sent, and
 * allocations and list messages received from BROKER1. The server and its client as in ServerFixture.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FixMessageKindsTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start(folder.getRoot());
	}

	@AfterClass
	public static void stop() throws Exception {
		ServerFixture.stop();
	}

	/** Waits until each ticket has its first report and is open, or closed. */
	private static void awaitTickets(boolean open, String... ticketIDs) throws Exception {
		for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(100)) {
			boolean all = true;
			for (String id : ticketIDs) {
				all &= !ZConnection.getTicketStore().get(id).isPendingAck() && ZConnection.getTicketStore().get(id).isOpenOrder() == open;
			}
			if (all) {
				return;
			}
			assertTrue(Arrays.toString(ticketIDs) + " not acknowledged, open " + open, System.currentTimeMillis() < end);
		}
	}

	/** A wave sent as an order list goes out as one 35=E; the replies reach its tickets, and its list cancel goes out as one 35=K. */
	@Test
	public void aOrderListAcknowledgedThenCancelledAsList() throws Throwable {
		BasketData data = new BasketData("L1", "1", "C1", "A1", "S1", "1");
		data.getSymbols().add(BasketSymbolStatus.createBasketSymbolStatus("IBM", 100, 0, 1));
		data.getSymbols().add(BasketSymbolStatus.createBasketSymbolStatus("MSFT", 200, 0, 1));
		Basket basket = inproc().createBasket(data);
		String waveID = basket.getNewWaveID();
		List<Message> orders = Arrays.<Message>asList(order("L1A", "55=IBM|54=1|38=100|40=1|66=" + waveID),
				order("L1B", "55=MSFT|54=1|38=200|40=1|66=" + waveID));
		for (Message order : orders) {
			order.setBasketID("L1");
		}
		MessageBean wave = new MessageBean("L1", waveID, (short) 1, orders, 1, 0);
		wave.setSendAsOrderList(true);
		inproc().sendOutboundMessages(wave);
		String list = fixOrders.poll(30, TimeUnit.SECONDS);
		assertTrue(list, list.startsWith("35=E\u0001") && list.contains("\u000111=L1A\u0001") && list.contains("\u000111=L1B\u0001"));
		awaitTickets(true, "L1A", "L1B");

		List<Message> cancels = new ArrayList<Message>();
		for (String id : new String[] {"L1A", "L1B"}) {
			OrderCancel cancel = new OrderCancel("35=F\u000111=C" + id + "\u000141=" + id + "\u0001", "\u0001");
			cancel.TicketID = id;
			cancel.setBasketID("L1");
			cancel.setDestinationName("BROKER1");
			cancels.add(cancel);
		}
		MessageBean cancel = new MessageBean("L1", waveID, (short) 3, cancels);
		cancel.setSendAsOrderList(true);
		inproc().sendOutboundMessages(cancel);
		String listCancel = fixOrders.poll(30, TimeUnit.SECONDS);
		assertTrue(listCancel, listCancel.startsWith("35=K\u0001") && listCancel.contains("\u000166=" + waveID + "\u0001"));
		awaitTickets(false, "L1A", "L1B");
		assertTrue(fixOrders.isEmpty());
	}

	/** An allocation, a list status and a session reject from BROKER1 reach a client; a client connecting later loads the allocation. */
	@Test
	public void bIncomingAllocationListStatusAndRejectReachClients() throws Throwable {
		ServerFixture.Client client = new ServerFixture.Client();
		try {
			assertEquals("ALLOCATIONS []", client.readLine("ALLOCATIONS"));
			ServerFixture.send("35=J|70=AL1|71=0|626=1|54=1|55=IBM|53=100");
			ServerFixture.send("35=N|66=LS1|68=1|429=2|82=0|83=1");
			assertEquals("MESSAGE 10 AL1", client.readLine("MESSAGE"));
			assertEquals("MESSAGE 20 LS1", client.readLine("MESSAGE"));
			// A session reject reaches the server as a FIX driver that passes session messages hands it on.
			ZConnection.getInstance().handleIncomingMessageObject("8=FIX.4.2\u000135=3\u000149=BROKER1\u000156=BS\u000145=7\u000158=bad\u0001");
			assertEquals("MESSAGE 8 null", client.readLine("MESSAGE"));
		} finally {
			client.close();
		}
		client = new ServerFixture.Client();
		try {
			assertEquals("ALLOCATIONS [AL1]", client.readLine("ALLOCATIONS"));
		} finally {
			client.close();
		}
	}
}
