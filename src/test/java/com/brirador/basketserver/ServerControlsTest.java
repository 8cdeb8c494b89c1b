package com.brirador.basketserver;

import static com.brirador.basketserver.ServerFixture.createBasket;
import static com.brirador.basketserver.ServerFixture.fixOrders;
import static com.brirador.basketserver.ServerFixture.inproc;
import static com.brirador.basketserver.ServerFixture.order;
import static com.brirador.basketserver.ServerFixture.wave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirador.base.Basket;
import com.brirador.base.Wave;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.UnsolicitedFillHandler_JD;
import com.brirador.utils.UnsolicitedFillHandler_U;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;

import java.util.Collections;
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
 * What the basket server lets out and shows: its validator chain, the kill switch a client
 * works, unsolicited fills folded into baskets, and the client filters (configured, or uploaded
 * as source). The server and its client as in ServerFixture.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerControlsTest {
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

	private static String refusal(Wave wave) throws Throwable {
		try {
			inproc().sendWave(wave);
		} catch (Exception e) {
			return e.getMessage();
		}
		fail("wave " + wave.getID() + " sent");
		return null;
	}

	@Test
	public void aValidatorsRefuseZeroPriceAndArchivedBasket() throws Throwable {
		Basket basket = createBasket("V1", "AAPL", 100);
		assertEquals("Negative Limit Price not allowed for symbol : AAPL : 0 (CliOrdID : V1A)",
				refusal(wave(basket, "55=AAPL|54=1|38=100|40=2|44=0", "V1A")));
		inproc().archive(new String[] {"V1"});
		inproc().doArchiving();
		String file = inproc().getArchivedFiles()[0];
		inproc().importArchivedData(file);
		inproc().unArchiveBaskets("bs", new String[] {"V1"}, false, file);
		Basket archived = ZConnection.getBasketStore().get("ARC_V1");
		assertEquals("orders cannot be send out from unarchived basket.basketID = ARC_V1", refusal(wave(archived, "AAPL", 100, "V1B")));
		assertTrue(fixOrders.isEmpty());
	}

	@Test
	public void bKillSwitchHaltsCancelsOpenOrdersAndResumes() throws Throwable {
		ServerFixture.fill = false;
		Basket basket = createBasket("K1", "IBM", 300);
		inproc().sendWave(wave(basket, "IBM", 100, "K1A"));
		assertTrue(fixOrders.poll(30, TimeUnit.SECONDS).contains("\u000111=K1A\u0001"));
		ServerFixture.Client client = new ServerFixture.Client();
		try {
			client.readLine("LOADED");
			client.send("SUSPEND");
			assertEquals("KILLSWITCH halted", client.readLine("KILLSWITCH"));
			assertEquals("New order for symbol IBM in BasketID K1 is not allowed as Kill Switch is enabled", refusal(wave(basket, "IBM", 100, "K1B")));

			client.send("CANCEL");
			String cancel = fixOrders.poll(30, TimeUnit.SECONDS);
			assertTrue(cancel, cancel.contains("35=F") && cancel.contains("\u000141=K1A\u0001"));
			for (long end = System.currentTimeMillis() + 30000; ZConnection.getTicketStore().get("K1A").isOpenOrder(); Thread.sleep(100)) {
				assertTrue("K1A still open", System.currentTimeMillis() < end);
			}

			client.send("RESUME");
			assertEquals("KILLSWITCH trading", client.readLine("KILLSWITCH"));
			inproc().sendWave(wave(basket, "IBM", 100, "K1C"));
			assertTrue(fixOrders.poll(30, TimeUnit.SECONDS).contains("\u000111=K1C\u0001"));
		} finally {
			client.close();
			ServerFixture.fill = true;
		}
	}

	/**
	 * The first fill makes a basket of its own; the second, of the same side, customer and strategy,
	 * goes into it. The STB handler books a fill into a basket of its own too.
	 */
	@Test
	public void cUnsolicitedFillsFoldedIntoMatchingBasket() throws Throwable {
		UnsolicitedFillHandler_JD.handleOrderOfUnsolicitedFill(order("U1", "50=trader|55=CSCO|54=1|38=100|40=1"), "C9", "A9", "S9");
		assertTrue(fixOrders.poll(30, TimeUnit.SECONDS).contains("\u000111=U1\u0001"));
		UnsolicitedFillHandler_JD.handleOrderOfUnsolicitedFill(order("U2", "50=trader|55=CSCO|54=1|38=50|40=1"), "C9", "A9", "S9");
		assertTrue(fixOrders.poll(30, TimeUnit.SECONDS).contains("\u000111=U2\u0001"));
		Basket basket = ZConnection.getTicketStore().get("U1").getBasket();
		assertTrue(basket.getID(), basket.getID().startsWith("PASS-TRADER-"));
		assertEquals(basket, ZConnection.getTicketStore().get("U2").getBasket());
		assertEquals(150, basket.getSymbol("CSCO").getTotalQuantity(), 0);

		UnsolicitedFillHandler_U.handleOrderOfUnsolicitedFill(order("U3", "50=trader|55=CSCO|54=1|38=100|40=1"), "C8", "A8", "S8");
		assertTrue(fixOrders.poll(30, TimeUnit.SECONDS).contains("\u000111=U3\u0001"));
		assertEquals("STB-C8.U3", ZConnection.getTicketStore().get("U3").getBasket().getID());
	}

	/**
	 * Fills of a symbol with a suffix (65) go into the basket that holds the symbol with its suffix.
	 * The basket is deleted again, as the uploaded filter below sees those of c alone.
	 */
	@Test
	public void cUnsolicitedFillsOfSuffixedSymbolFoldedIntoOneBasket() throws Throwable {
		UnsolicitedFillHandler_JD.handleOrderOfUnsolicitedFill(order("U5", "50=trader|55=BRK|65=B|54=1|38=100|40=1"), "C7", "A7", "S7");
		assertTrue(fixOrders.poll(30, TimeUnit.SECONDS).contains("\u000111=U5\u0001"));
		UnsolicitedFillHandler_JD.handleOrderOfUnsolicitedFill(order("U6", "50=trader|55=BRK|65=B|54=1|38=50|40=1"), "C7", "A7", "S7");
		assertTrue(fixOrders.poll(30, TimeUnit.SECONDS).contains("\u000111=U6\u0001"));
		Basket basket = ZConnection.getTicketStore().get("U5").getBasket();
		assertEquals(basket, ZConnection.getTicketStore().get("U6").getBasket());
		assertEquals(150, basket.getSymbol("BRK.B").getTotalQuantity(), 0);
		inproc().basketDeleted(new String[] {basket.getID()});
	}

	@Test
	public void dConfiguredFilterKeepsOtherUsersBasketsFromClient() throws Throwable {
		Config filter = new Config("/Global Filter", "Global Filter");
		filter.addChild("Filter Implementation", "com.brirador.basketserver.filter.TestClientFilterImpl");
		ConfigManagerFactory.getInstance().getConfigManager().saveConfigs(Collections.singleton(filter));
		ServerFixture.Client client = new ServerFixture.Client();
		try {
			assertEquals("LOADED [STORED]", client.readLine("LOADED"));
			assertTrue(ZConnection.getBasketStore().keySet().contains("K1"));
			// Waves on the client's own basket reach it: it hears of the fill of their ticket.
			inproc().sendWave(new Wave[] {wave(ZConnection.getBasketStore().get("STORED"), "IBM", 100, "F1A")});
			assertEquals("EXECUTION F1A cum 100.0", client.readLine("EXECUTION"));
		} finally {
			client.close();
		}
	}

	/** An uploaded filter that shows each basket to its user (the server's own baskets of the fills belong to trader). */
	@Test
	public void eUploadedFilterCompiledAndApplied() throws Throwable {
		inproc().sendFile("UserFilter.java", "package jms;\n"
				+ "import java.util.*;\n"
				+ "public class UserFilter extends com.brirador.basketserver.filter.DefaultClientFilterImpl {\n"
				+ "  public Map acceptBasket(Set baskets) {\n"
				+ "    Map users = new HashMap();\n"
				+ "    for (Object o : baskets) {\n"
				+ "      com.brirador.base.Basket b = (com.brirador.base.Basket) o;\n"
				+ "      ((Set) users.computeIfAbsent(b.getUserID(), user -> new HashSet())).add(b.getID());\n"
				+ "    }\n"
				+ "    return users;\n"
				+ "  }\n"
				+ "  public String getBasketFormula() { return \"userID\"; }\n"
				+ "}\n", 1);
		ServerFixture.Client client = new ServerFixture.Client();
		try {
			String loaded = client.readLine("LOADED");
			assertTrue(loaded, loaded.matches("LOADED \\[PASS-TRADER-\\S+, STB-C8.U3, STORED\\]"));
		} finally {
			client.close();
		}
	}
}
