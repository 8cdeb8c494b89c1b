package com.brirador.basketserver;

import static com.brirador.basketserver.ServerFixture.createBasket;
import static com.brirador.basketserver.ServerFixture.inproc;
import static com.brirador.basketserver.ServerFixture.order;
import static com.brirador.basketserver.ServerFixture.url;
import static com.brirador.basketserver.ServerFixture.wave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirador.base.AllocationAccount;
import com.brirador.base.Basket;
import com.brirador.base.BasketData;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditMessage;
import com.brirador.base.EditWSS;
import com.brirador.base.MessageBean;
import com.brirador.base.Ticket;
import com.brirador.message.IOI;
import com.brirador.message.OrderReplace;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.TradeDatabase;
import com.brirador.utils.Inbox;
import com.brirador.utils.db.JDBCServerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * What the basket server (ServerFixture) keeps in its trade store, and so loads again when it
 * restarts: allocation accounts, IOIs, wave totals, edited messages, added symbols and open orders.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradeStoreTest {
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

	@Test
	public void aAllocationAccountsLoadedAgainWithTheirBasket() throws Throwable {
		createBasket("AL1", "IBM", 100);
		inproc().basketAllocationAccountAdded("AL1", new AllocationAccount("ACC1"));
		inproc().basketAllocationAccountAdded("AL1", new AllocationAccount("ACC2"));
		inproc().basketAllocationAccountsDeleted("AL1", Collections.singletonList("ACC1"));
		Basket stored = null;
		for (Object basket : (List) new JDBCServerAdapter().getAllBaskets("bs").get("baskets")) {
			stored = ((Basket) basket).getID().equals("AL1") ? (Basket) basket : stored;
		}
		assertEquals(1, stored.getAllocationAccounts().size());
		assertEquals("ACC2", stored.getAllocationAccounts().get(0).getAccount());
	}

	@Test
	public void bIOIsSentAndReceivedStoredAndHeldByDirection() throws Throwable {
		IOI sent = new IOI("35=6|23=OUT1|28=N|55=IBM|54=1|27=100", "|");
		sent.setDestinationName("BROKER1");
		inproc().sendOutboundMessages(new MessageBean((short) 5, new ArrayList<IOI>(Arrays.asList(sent))));
		ZConnection.getInstance().handleIncomingMessageObject("8=FIX.4.2\u000135=6\u000149=BROKER1\u000156=BS\u000123=IN1\u000128=N\u000155=MSFT\u000154=2\u000127=50\u0001");
		assertEquals("N OUT1,Y IN1", TradeDatabase.await(url, "SELECT INBOUND || ' ' || UNIQUEID FROM MESSAGES WHERE MSGTYPE = 5 ORDER BY MESSAGEID", "N OUT1,Y IN1"));
		for (long end = System.currentTimeMillis() + 20000; !ZConnection.getIndicationStore().containsKey("I:IN1"); Thread.sleep(100)) {
			assertTrue("IN1 held", System.currentTimeMillis() < end);
		}
		assertTrue(ZConnection.getIndicationStore().containsKey("O:OUT1"));
	}

	/**
	 * A replace raises the wave's total, and the total of its basket symbol that grows by itself, on the server, in the
	 * store and on a client; an uncommit lowers the wave's in the store.
	 */
	@Test
	public void cRaisedAndUncommittedWaveTotalsStoredAndTold() throws Throwable {
		ServerFixture.fill = false;
		ServerFixture.Client client = new ServerFixture.Client();
		try {
			client.readLine("LOADED");
			BasketData data = new BasketData("W1", "1", "C1", "A1", "S1", "1");
			BasketSymbolStatus ibm = BasketSymbolStatus.createBasketSymbolStatus("IBM", 20, 0, 1);
			ibm.setAutoIncreaseShares(true);
			data.getSymbols().add(ibm);
			String waveID = inproc().createBasket(data).getNewWaveID();
			ZOrder order = order("W1A", "55=IBM|54=1|38=20|40=1");
			order.setBasketID("W1");
			order.setWaveID(waveID);
			inproc().sendOutboundMessages(new MessageBean("W1", waveID, (short) 1, new ArrayList<ZOrder>(Arrays.asList(order)), 1, 1));
			assertEquals("WAVE IBM total 20.0 committed 20.0 basket 20.0", client.readLine("WAVE"));
			OrderReplace replace = new OrderReplace("35=G|11=W1B|41=W1A|55=IBM|54=1|38=35|40=1", "|");
			replace.TicketID = "W1A";
			replace.setBasketID("W1");
			replace.setWaveID(waveID);
			replace.setDestinationName("BROKER1");
			inproc().sendOutboundMessages(new MessageBean("W1", waveID, (short) 7, new ArrayList<OrderReplace>(Arrays.asList(replace))));
			assertEquals("WAVE IBM total 35.0 committed 35.0 basket 35.0", client.readLine("WAVE"));
			String total = "SELECT TOTALQUANTITY FROM WAVESYMBOLS WHERE BASKETID = 'W1'";
			assertEquals("35.0", TradeDatabase.query(url, total));
			assertEquals("35.0", TradeDatabase.query(url, "SELECT TOTALQUANTITY FROM BASKETSYMBOLS WHERE BASKETID = 'W1'"));

			inproc().waveSymbolEdited("W1", waveID, new EditWSS[] {new EditWSS("IBM", 50)});
			inproc().unCommitWave("W1", waveID);
			assertEquals("35.0", TradeDatabase.query(url, total));
		} finally {
			client.close();
			ServerFixture.fill = true;
		}
	}

	/** An edit of an execution on an outbound ticket, a field of its own (58) among others. */
	@Test
	public void dEditedExecutionStored() throws Throwable {
		inproc().sendWave(wave(createBasket("E1", "IBM", 100), "IBM", 100, "E1A"));
		for (long end = System.currentTimeMillis() + 20000; ZConnection.getTicketStore().get("E1A").getCumQuantity() < 100; Thread.sleep(100)) {
			assertTrue("E1A filled", System.currentTimeMillis() < end);
		}
		Map<Integer, String> fields = new HashMap<Integer, String>();
		fields.put(9001, "x");
		fields.put(58, "checked");
		inproc().editMessages(new EditMessage[] {new EditMessage("E1A", null, (short) 2, fields, 1)});
		String raw = TradeDatabase.query(url, "SELECT RAW FROM MESSAGES WHERE MSGTYPE = 2 AND TICKETID = 'E1A'");
		assertTrue(raw, raw.contains("\u00019001=x\u0001") && raw.contains("\u000158=checked\u0001"));
	}

	@Test
	public void eAddedSymbolTakesBasketsCustomerAccountAndStrategy() throws Throwable {
		createBasket("S1", "IBM", 100);
		inproc().basketSymbolAdded("S1", BasketSymbolStatus.createBasketSymbolStatus("ORCL", 10, 0, 1));
		assertEquals("C1 A1 S1", TradeDatabase.query(url, "SELECT CUSTOMER || ' ' || ACCOUNT || ' ' || STRATEGY FROM BASKETSYMBOLS "
				+ "WHERE BASKETID = 'S1' AND SYMBOL = 'ORCL'"));
	}

	/**
	 * An open order of a wave and an inbound order in the trade store, loaded as the server starts, take the reports and
	 * requests on them.
	 */
	@Test
	public void fLoadedOpenOrdersTakeTheirReportsAndRequests() throws Throwable {
		Basket basket = createBasket("L1", "IBM", 100);
		JDBCServerAdapter store = new JDBCServerAdapter();
		store.saveWave(wave(basket, "IBM", 100, "L1A"), true);
		store.saveTickets(new Ticket[] {new Ticket(order("L1I", "55=IBM|54=1|38=50|40=1"), false)}, false, false);
		ZConnection.getBasketStore().remove(basket, 2);
		BasketLoader.loadCollections(ZConnection.getInstance());
		ServerFixture.send("35=8|11=L1A|37=L9|17=L9|20=0|55=IBM|54=1|38=100|150=2|39=2|32=100|31=10|14=100|151=0|6=10");
		ServerFixture.send("35=F|11=L1C|41=L1I|55=IBM|54=1|38=50");
		for (long end = System.currentTimeMillis() + 20000; ZConnection.getBasketStore().get("L1").getTickets().get(0).getCumQuantity() < 100
				|| !Inbox.getInstance().getInboundTicket("L1I").isCancelRequested(); Thread.sleep(100)) {
			assertTrue("L1A filled and L1I asked to cancel", System.currentTimeMillis() < end);
		}
	}
}
