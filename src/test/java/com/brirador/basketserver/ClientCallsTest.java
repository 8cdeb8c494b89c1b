package com.brirador.basketserver;

import static com.brirador.basketserver.ServerFixture.clientSettings;
import static com.brirador.basketserver.ServerFixture.fixOrders;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirador.base.EditBSS;
import com.brirador.base.MessageBean;
import com.brirador.basketserver.filter.ClientFilterProcessor;
import com.brirador.message.OrderCancel;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.Destination;
import com.brirador.server.TradeDatabase;
import com.brirador.utils.IDataSource;
import com.brirador.utils.Inbox;
import com.brirador.utils.WireMethod;
import com.brirador.utils.securitymaster.search.SearchSecurityRequest;
import com.aldavio.utils.rmi.RMIUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * Calls a client makes over RMI on the server's registry objects (AldavioServer_RMIRemoteServer,
 * RemoteUserSession), the server as in ServerFixture, taking inbound orders.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientCallsTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(180);
	private static final Map<String, Object> trader = new HashMap<String, Object>();

	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start(folder.getRoot(), "ACCEPT_INBOUND_ORDERS", "true");
		trader.put("subid", "trader");
		trader.put("compid", "BS");
		trader.put("CALLER_IP_ADDRESSES", new String[] {"127.0.0.1"});
	}

	@AfterClass
	public static void stop() throws Exception {
		ServerFixture.stop();
	}

	private static Object lookup(String name) throws Exception {
		return RMIUtil.getRegistry("127.0.0.1", Integer.parseInt(clientSettings.getProperty("BasketServer_PORT"))).lookup(name);
	}

	private static IRemoteServer server() throws Exception {
		return (IRemoteServer) lookup("AldavioServer_RMIRemoteServer");
	}

	@Test
	public void aLockedBasketsListed() throws Exception {
		Field field = ServerSideProcessor.class.getDeclaredField("lockManager");
		field.setAccessible(true);
		LockManager lockManager = (LockManager) field.get(ServerSideProcessor.getInstance());
		assertTrue(lockManager.lock("trader", "STORED", LockManager.LockType.BASKET, 0));
		try {
			assertEquals("[STORED]", server().getLockedBaskets().keySet().toString());
		} finally {
			lockManager.unlock("trader", "STORED");
		}
	}

	@Test
	public void bConnectedUsersListed() throws Exception {
		server().connect(trader);
		try {
			assertEquals("[trader]", server().getConnectedUsers().toString());
		} finally {
			server().disconnect(trader);
		}
	}

	@Test
	public void cCustomerAccountsSavedListedDeletedAndDestinationsAnswered() throws Exception {
		IDataSource session = (IDataSource) lookup("RemoteUserSession");
		session.saveCustomerAccountInfo("trader", "BS", "C1", "A1");
		session.saveCustomerAccountInfo("trader", "BS", "C2", "A2");
		assertEquals("{A1=C1, A2=C2}", server().getCustomerAccounts("trader", "BS").toString());
		session.deleteCustomerAccountInfo("trader", "BS", "C1", "A1");
		assertEquals("{A2=C2}", session.getCustomerAccounts("trader", "BS").toString());
		List destinations = server().getDestinations("trader");
		assertEquals(1, destinations.size());
		Destination destination = (Destination) destinations.get(0);
		assertEquals("BROKER1 BS BROKER1", destination + " " + destination.getSenderCompID() + " " + destination.getCompId());
	}

	/** An inbound order from the FIX peer, and a child order on it sent by a client. */
	@Test
	public void dOrderOnInboundOrderSent() throws Exception {
		ServerFixture.peer.print("8=FIX.4.2\u000135=D\u000149=BROKER1\u000156=BS\u000111=IN3\u000155=IBM\u000154=1\u000138=100\u000140=1\u0001\n");
		ServerFixture.peer.flush();
		for (long end = System.currentTimeMillis() + 30000; Inbox.getInstance().getInboundTicket("BROKER1-IN3") == null; Thread.sleep(100)) {
			assertTrue("no inbound ticket", System.currentTimeMillis() < end);
		}
		ZOrder child = ServerFixture.order("CH3", "55=IBM|54=1|38=100|40=1");
		MessageBean bean = new MessageBean(null, null, (short) 1, Collections.singletonList(child), 3, 0);
		bean.setInbounTicketId("BROKER1-IN3");
		server().sendOutboundMessages(trader, bean);
		String order = fixOrders.poll(30, TimeUnit.SECONDS);
		assertTrue(order, order.contains("\u000111=CH3\u0001"));
		assertArrayEquals(new String[] {"BROKER1-IN3"}, ZConnection.getTicketStore().get("CH3").getCounterpartyTicketIDs());
	}

	/** The child order of d reaches a client only where its user's filter set holds the inbound order. */
	@Test
	public void dOrderOnInboundOrderShownToItsUsersAlone() throws Exception {
		Map<String, Set<String>> users = new HashMap<String, Set<String>>();
		users.put("trader", Collections.singleton("BROKER1-IN3"));
		users.put("bs", Collections.singleton("BROKER1-IN9"));
		for (String user : users.keySet()) {
			List<ZOrder> orders = new ArrayList<ZOrder>(Collections.singletonList(ServerFixture.order("CH3", "55=IBM|54=1|38=100|40=1")));
			InvokeMethodMessage message = new InvokeMethodMessage(66, new Object[] {new MessageBean(null, null, (short) 1, orders, 3, 0)});
			message.setInboundUsers(users);
			assertEquals(user, user.equals("trader"), ClientFilterProcessor.processFromClientSide(message, user));
		}
	}

	/** A cancel whose basket is not in the store is shown by the outbound map of its ticket. */
	@Test
	public void dCancelOutsideBasketsShownByItsTicket() throws Exception {
		Map<String, Set<String>> users = new HashMap<String, Set<String>>();
		users.put("trader", Collections.singleton("CH3"));
		users.put("bs", Collections.singleton("CH9"));
		for (String user : users.keySet()) {
			OrderCancel cancel = new OrderCancel("35=F\u000111=CX3\u000141=CH3\u0001", "\u0001");
			cancel.TicketID = "CH3";
			List<OrderCancel> cancels = new ArrayList<OrderCancel>(Collections.singletonList(cancel));
			InvokeMethodMessage message = new InvokeMethodMessage(66, new Object[] {new MessageBean((short) 3, cancels)});
			message.setOutboundUsers(users);
			assertTrue(user, ClientFilterProcessor.processFromClientSide(message, user));
			assertEquals(user, user.equals("trader"), cancels.size() == 1);
		}
	}

	/** A call of the server-side proxy (IServerSideProxy) as a client sends it. */
	private static Object proxy(String method, Class[] types, Object... args) throws Exception {
		WireMethod call = new WireMethod();
		call.method = method;
		call.parmType = types;
		call.args = args;
		return server().invokeServerSideProxy(call);
	}

	private static String search(String user, String rule, String value, int start, int next) throws Exception {
		Class[] types = {String.class, String[].class, String.class, String.class, String[].class, int.class, int.class, boolean.class};
		return Arrays.deepToString((String[][]) proxy("getSymbolDetails", types, user, new String[] {"SYMBOL", "EXCHANGE"}, rule, value,
				new String[] {"SYMBOL", "DESCRIPTION"}, start, next, false));
	}

	/** The security search of the sample settings (SEARCH_SECURITY_CLASS), through invokeServerSideProxy. */
	@Test
	public void eSecuritiesSearched() throws Exception {
		assertEquals("[SYMBOL, DESCRIPTION, EXCHANGE, QUOTESOURCE]", Arrays.toString((String[]) proxy("getSearchColumns", new Class[0])));
		assertEquals("[[MSFT, NASDAQ], [MS, NYSE]]", search("trader", "Starts With", "m", 0, 10));
		SearchSecurityRequest page = new SearchSecurityRequest("trader", new String[] {"SYMBOL"}, "starts with", "m", new String[] {"SYMBOL", "DESCRIPTION"}, 1, 2, false);
		assertEquals("[[MS]]", Arrays.deepToString((String[][]) proxy("getSymbolDetails", new Class[] {SearchSecurityRequest.class}, page)));
		proxy("updateQuoteSourceIds", new Class[] {String.class, Set.class}, "trader", new HashSet<String>(Arrays.asList("CTA")));
		assertEquals("[[MS, NYSE]]", search("trader", "starts with", "M", 0, 10));
		try {
			search("trader", "sounds like", "IBM", 0, 10);
			fail("unknown rule taken");
		} catch (InvocationTargetException e) {
			assertEquals("Unknown search rule: sounds like", e.getCause().getMessage());
		}
	}

	/** An inbound order worked in a basket leaves it when the basket is deleted, so it loads again as an inbound order. */
	@Test
	public void fInboundOrderLeavesDeletedBasket() throws Throwable {
		ServerFixture.peer.print("8=FIX.4.2\u000135=D\u000149=BROKER1\u000156=BS\u000111=IN4\u000155=ORCL\u000154=1\u000138=100\u000140=1\u0001\n");
		ServerFixture.peer.flush();
		for (long end = System.currentTimeMillis() + 30000; Inbox.getInstance().getInboundTicket("BROKER1-IN4") == null; Thread.sleep(100)) {
			assertTrue("no inbound ticket", System.currentTimeMillis() < end);
		}
		ServerFixture.createBasket("D1", "IBM", 100);
		EditBSS edit = new EditBSS(null);
		edit.put(EditBSS.TICKETS, new String[] {"BROKER1-IN4"});
		edit.setUserGroup("trader");
		ServerFixture.inproc().basketSymbolEdited("D1", edit);
		String basketID = "SELECT BASKETID FROM TICKETS WHERE TICKETID = 'BROKER1-IN4'";
		assertEquals("D1", TradeDatabase.query(ServerFixture.url, basketID));
		ServerFixture.inproc().basketDeleted(new String[] {"D1"});
		assertEquals("null", TradeDatabase.query(ServerFixture.url, basketID));
	}
}
