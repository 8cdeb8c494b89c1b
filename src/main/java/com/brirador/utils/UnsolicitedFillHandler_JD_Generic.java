/*
 * Takes an order and, unless the process is a trade monitor, either passes it to
 * Basket.executeOrder or, on a server, adds it to a basket and sends it as a one-order wave
 * through the ServerSideProcessor singleton. A non-blank prefix argument replaces the static
 * basketPrefix, which both names new baskets and decides which existing baskets may be reused, and
 * that value persists for later calls. A reusable basket must match the order's side, customer,
 * strategy and symbol; otherwise a single-symbol basket is built, validated and sent before the
 * wave. The lazily built static clientID map goes with every server call and is read by
 * createBasket.
 */
package com.brirador.utils;

import com.brirador.base.Basket;
import com.brirador.base.BasketException;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.MessageBean;
import com.brirador.basketserver.ServerSideProcessor;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.db.SessionFactory;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.zclasses.ClorderID;
import com.aldavio.exception.BasketError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UnsolicitedFillHandler_JD_Generic {

    /**
     * Holds "subid" and "compid". It stays null until the first server-side order calls
     * initClientID, then is shared by all later calls.
     */
    private static Map	clientID = null;

    // prefix of the IDs of baskets created for unsolicited fills
    private static String	basketPrefix = "BASKET";

    private static final String	delim = "-";

    /**
     * Only the constructor's log line uses this.
     */
    public String getVersion() { return "v1.0.1_02-18-2011"; }

    // constructor
    public UnsolicitedFillHandler_JD_Generic() {
	Log.info(getClass().getName(), "", "version = " + getVersion());
    }

    public static void handleOrderOfUnsolicitedFill(ZOrder order, String customer, String account, String strategy, String prefix) throws Exception {

      // The change is static and sticks. For example, a call with "FILL" followed by a call with
      // null still names and matches baskets with "FILL".
      if(prefix!= null && prefix.trim().length()>0)
	basketPrefix = prefix;

    	PropertyFile propFile = PropertyFile.getInstance();

    	// lets see if this is from TradeMonitor. If yes, do nothing
    	if (propFile.isTradeMonitor()) return;

    	// on the server the order goes through the basket server, otherwise it is executed directly
    	if (propFile.isServer()) {
    	    executeOrderInBasketServer(order, customer, account, strategy);
    	} else {
    	    Basket.executeOrder(order, customer, account, strategy);
    	}
        }

    /**
     * Uses the first user shared with this login's sub ID. Any Throwable, such as an empty array's
     * index error, falls back to the login's own sub ID.
     */
    private static void initClientID() {
	clientID = new HashMap();
	ZConnection zconn = ZConnection.getInstance();
	try {
	    String[] users = SessionFactory.getUserSession().getSharedUsers(zconn.getUserProfile().getSubId());
	    clientID.put("subid", users[0]);
	} catch (Throwable t) {
	    clientID.put("subid", zconn.getUserProfile().getSubId());
	}
	clientID.put("compid", ZConnection.getInstance().getUserProfile().getCompId());
    }

    /**
     * For example, prefix "BASKET" and SenderSubID "jd" give "BASKET-JD-" plus the unique ID. A
     * long prefix can push the result past createBasket's 50-character limit.
     */
    private static String makeBasketName(ZOrder order) throws Exception {
	return basketPrefix + delim + order.SenderSubID.toUpperCase() + delim +
	    ClorderID.getInstance().getUniqueId((short) 1);
    }

    private static void executeOrderInBasketServer(ZOrder order, String customer, String account, String strategy) throws Exception {

	// Building the map here is what lets createBasket read clientID.get("subid").
	if (clientID == null) initClientID();

	Basket userSidedBasket = findSingleTickerBasket(order.Side, customer, order.getSymbolWithSuffix(), strategy);

	if (userSidedBasket != null) {

	    if (userSidedBasket.containsSymbol(order.getSymbolWithSuffix())) {

		BasketSymbolStatus oldBSS = userSidedBasket.getSymbol(order.getSymbolWithSuffix());
		EditBSS editBSS = new EditBSS(order.getSymbolWithSuffix());
		// Shares add up; for example, a line holding 200 that receives an order for 300 is edited
		// to 500.
		editBSS.setShares(oldBSS.getTotalShares() + order.getOrderQty());
		editBSS.setUserGroup(order.SenderSubID);

		ServerSideProcessor.getInstance().basketSymbolEdited(clientID, userSidedBasket.getID(), editBSS);
	    } else {

		// The new line takes the found basket's type, converted from its string form.
		BasketSymbolStatus newBSS =
		    BasketSymbolStatus.createBasketSymbolStatus(order.getSymbolWithSuffix(),
								order.getOrderQty(),
								order.getPrice(),
								Integer.parseInt(userSidedBasket.getBasketType() ));
		newBSS.setUserGroup(order.SenderSubID);
		ServerSideProcessor.getInstance().basketSymbolAdded(clientID, userSidedBasket.getID(), newBSS);
	    }


	    // The wave is sent only after the basket line has been updated or added.
	    executeWave(clientID, userSidedBasket, order);

	} else {

	    // No basket matched, so a new one is named with the current basketPrefix and given a
	    // single type-1 line.
	    String basketID = makeBasketName(order);
	    BasketSymbolStatus[] symbols = new BasketSymbolStatus[1];
	    symbols[0] = BasketSymbolStatus.createBasketSymbolStatus(order.getSymbolWithSuffix(),
							       order.getOrderQty() ,
							       order.getPrice(), 1);
	    symbols[0].setUserGroup(order.SenderSubID);

	    Basket b = createBasket(basketID, symbols, customer, account, strategy, order.getSide());

	    // The basket is sent before the wave that refers to its ID.
	    ServerSideProcessor.getInstance().sendBasket(clientID, b);

	    executeWave(clientID, b, order);
	}

    }

    /**
     * Puts the order alone in a list and sets its wave and basket IDs before the MessageBean is
     * built and sent.
     */
    private static void executeWave(Map clientID, Basket b, ZOrder order) throws Exception {
	List orders = new ArrayList();
	orders.add(order);

	String waveID = b.getNewWaveID();
	order.setWaveID(waveID);
	order.setBasketID(b.getID());

	MessageBean messageBean =  new MessageBean(b.getID(), waveID, (short)1, orders, 1, 1);
        ServerSideProcessor.getInstance().sendOutboundMessages(clientID, messageBean);
    }

    /**
     * Walks the basket store under its lock and returns the first basket that passes every test,
     * or null if none does.
     */
    private static Basket findSingleTickerBasket(String orderSide, String customer, String symbol, String strategy) {

	Log.notice("UnsolicitedFillHandler_JD", "findsingleTickerBakset:", "Cust:"+customer+"|" +"symbol:"+symbol+"!strat:"+strategy);

	Basket b = null;
	BasketCollection baskets = ZConnection.getBasketStore();

        synchronized (baskets) {
	    Iterator basketIterator = baskets.keySet().iterator();

	    while(basketIterator.hasNext()) {

		String basketID = (String)basketIterator.next();
		b = (Basket)baskets.get(basketID);
	        // Baskets named under an earlier prefix stop being found once basketPrefix changes.
	        if(!b.getID().startsWith(basketPrefix)) continue;

		boolean sameSide = false;
		String basketSide = b.getSide();

		// side codes: 1 buy, 2 sell, 3 buy minus, 4 sell plus, 5 sell short, 6 sell short exempt
		if (b.isBuySide()) {
		    // Only the first matching branch applies. For example, a side-"4" basket accepts
		    // orders of side 2, 4 or 5, while a sell-short basket accepts only 5 or 6.
		    if (orderSide.equals("1") ||
			orderSide.equals("3")){
			sameSide = true;
		    }
		}
		else if (basketSide.equals("2") ||
			 basketSide.equals("4")){
		    if (orderSide.equals("2") ||
			orderSide.equals("4")||
			orderSide.equals("5")){
			sameSide = true;
		    }
		}
		else if (Fields.isSellShort(basketSide)){
		    if (orderSide.equals("5") ||
			orderSide.equals("6")){
			sameSide = true;
		    }
		}

		String bookStr = "Checking with basket:"+b.getID()+"|for symbol:"+symbol+"Custo:"+b.getCustomerName()+"|strategy:"+b.getStrategy()+"|side:"+b.getSide();
		Log.notice("", "", bookStr);

		// All four tests must hold; customer and strategy ignore case.
		if (
		    b.getCustomerName().equalsIgnoreCase(customer) &&
		    b.getStrategy().equalsIgnoreCase(strategy) &&
		    sameSide &&
		    b.containsSymbol(symbol)) {
		    return b;
		}
	    }
	    return null;
	}
    }

    /**
     * Depends on clientID already being built.
     */
    private static Basket createBasket(String basketID, BasketSymbolStatus[] symbols, String customer,
				       String account, String strategy, String side)
    	throws Exception {

      ZConnection zconn = ZConnection.getInstance();

        // IDs longer than 50 characters fail here, before any basket is created.
        if (basketID.length() > 50)
            throw new BasketException(BasketError.name_length_error,
                                      new Object[]{basketID,
                                      50});
        // A null or empty customer, strategy or account is stored as a single space.
        if (customer == null || customer.length() == 0) customer = " ";
        if (strategy == null || strategy.length() == 0) strategy = " ";
        if (account == null || account.length() == 0) account = " ";
        if (side == null)
            throw new BasketException(BasketError.invalid_parameter_side_error,
                                      new Object[]{side, basketID});

        if (basketID == null || "".equals(basketID))
            throw new BasketException(BasketError.basket_name_is_a_required_field,
                                      new Object[]{
                                      });

	Basket basket = new Basket();

	basket.setID(basketID);
	basket.setSide(side);
	basket.setCustomerName(customer);
	basket.setAccountNO(account);
	basket.setStrategy(strategy);
	basket.setUserID(zconn.getUserProfile().getSubId());
	basket.setCompID(zconn.getUserProfile().getCompId());
	basket.setSubID(zconn.getUserProfile().getSubId());
	basket.setBasketType("1");

        // A false result from isValidBasketID is reported as the basket already existing.
        if (!zconn.getTradeStore().isValidBasketID(basketID)) {
            throw new BasketException(BasketError.basket_already_exists_error, new Object[]{basketID});
	}

	BasketSymbolStatus bss;
        for (int i = 0; i < symbols.length; i++) {
	    bss = symbols[i];
	    if (bss== null)
		throw new BasketException(BasketError.pairData_is_null_error, new Object[]{basketID});

	    // Each line takes on the basket's ID, customer, account, strategy and side.
	    bss.setBasketID(basket.getID());
	    bss.setCustomer(basket.getCustomerName());
	    bss.setAccount(basket.getAccountNO());
	    bss.setStrategy(basket.getStrategy());
	    bss.setSide(basket.getSide());

	    /* check for valid symbol */
	    if (StringUtils.isNullOrWhitespace(bss.getSymbol()))
		throw new BasketException(BasketError.invalid_symbol_error, new Object[]{});

	    // Shares are compared as an exact zero. A zero line rejects the whole basket.
	    if (bss.getTotalShares() == 0) {
		throw new BasketException(BasketError.invalid_order_qty_for_symbol_error,
					  new Object[]{bss.getTotalShares(), bss.getSymbol(), basketID});
	    }

	    basket.addSymbol(bss, true);

	    // The user ID becomes clientID's sub ID, which may be a shared user rather than the
	    // profile's own.
	    basket.setUserID((String)clientID.get("subid"));

	}

	// Runs only once every symbol line has been checked and added.
	basket.validate();

	basket.createInboundTickets();
        return basket;
    }

}
