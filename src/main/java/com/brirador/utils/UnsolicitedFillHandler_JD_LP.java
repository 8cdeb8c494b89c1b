/*
 * Routes an unsolicited fill order into a basket, unless the process is a trade monitor, in which
 * case nothing happens. A server process goes through executeOrderInBasketServer, and any other
 * process hands the order to Basket.executeOrder. On the server path, findSingleTickerBasket looks
 * for an existing prefixed basket with the same customer, strategy, side and symbol. If one is
 * found, that symbol is edited to its old total plus the order quantity. Otherwise createBasket
 * builds a one-symbol basket, which sendBasket registers. Either way executeWave then sends the
 * single order as a new wave, and the static clientID map is filled once on first server use and
 * shared by later calls.
 */
package com.brirador.utils;

import com.brirador.base.Basket;
import com.brirador.base.BasketException;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.MessageBean;
import com.brirador.base.Quant;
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

public class UnsolicitedFillHandler_JD_LP {

    /**
     * Identity map passed to every ServerSideProcessor call and read by createBasket, holding keys
     * "subid" and "compid"; it stays null until the first server-path call fills it through
     * initClientID.
     */
    private static Map clientID = null;
    /**
     * Every basket this class creates begins with this prefix, and findSingleTickerBasket skips
     * any basket whose ID does not, so only such baskets are reused.
     */
    private final static String BASKET_PREFIX = "Liquidpoint";
    /**
     * Only read by the constructor's log line.
     */
    private final String version = "10/29/2008";
    /**
     * Separator placed between prefix, upper-cased sender sub ID and unique ID in makeBasketName.
     */
    private final static String delim = "-";

    /**
     * The trade-monitor test comes first, so a process flagged both as trade monitor and as server
     * drops the order.
     */
    public static void handleOrderOfUnsolicitedFill(ZOrder order, String customer, String account, String strategy) throws Exception {

        PropertyFile propFile = PropertyFile.getInstance();
        if (propFile.isTradeMonitor()) {
            return;
        }
        if (propFile.isServer()) {
            executeOrderInBasketServer(order, customer, account, strategy);
        } else {
            Basket.executeOrder(order, customer, account, strategy);
        }
    }

    /**
     * The sub ID is the first user returned by getSharedUsers for this profile's sub ID; if that
     * lookup throws anything, including an index error on an empty array, the profile's own sub ID
     * is used. The comp ID always comes from the profile.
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

    private static String makeBasketName(ZOrder order) throws Exception {
        // For SenderSubID "abc" this gives "Liquidpoint-ABC-" followed by a unique ID from
        // ClorderID; a null SenderSubID throws, and a name over 50 characters is later rejected by
        // createBasket.
        return BASKET_PREFIX + delim + order.SenderSubID.toUpperCase() + delim + ClorderID.getInstance().getUniqueId((short)1);
    }

    private static void executeOrderInBasketServer(ZOrder order, String customer, String account, String strategy) throws Exception {
        // clientID must be filled before any server call below, and createBasket also reads it.
        if (clientID == null) {
            initClientID();
        }

        // The lookup only returns a basket that already holds this symbol with matching customer,
        // strategy and side.
        Basket userSidedBasket = findSingleTickerBasket(order.Side, customer, (order.getSymbolWithSuffix()), strategy);

        if (userSidedBasket != null) {   // userSidedBasket:: yes
            if (userSidedBasket.containsSymbol(order.getSymbolWithSuffix())) {
                // userSidedBasket:: yes && userSidedBasket contains this ticker
                BasketSymbolStatus oldBSS = userSidedBasket.getSymbol(order.getSymbolWithSuffix());
                EditBSS editBSS = new EditBSS(order.getSymbolWithSuffix());
                // The edit carries an absolute total rather than a delta: 300 already held plus a
                // 200 fill sends a quantity of 500.
                editBSS.setQuantity(oldBSS.getTotalQuantity() + order.getOrderQuantity());
                // Both the edited and the added symbol carry the order's SenderSubID as user
                // group.
                editBSS.setUserGroup(order.SenderSubID);
                ServerSideProcessor.getInstance().basketSymbolEdited(clientID, userSidedBasket.getID(), editBSS);
            } else {
                // userSidedBasket:: yes && userSidedBasket does NOT contain this ticker
                BasketSymbolStatus newBSS = BasketSymbolStatus.createBasketSymbolStatus(order.getSymbolWithSuffix(), order.getOrderQuantity(), order.getPrice(), Integer.parseInt(userSidedBasket.getBasketType()));
                // The added symbol takes the found basket's type parsed as an int, so a
                // non-numeric type throws NumberFormatException.
                newBSS.setUserGroup(order.SenderSubID);
                ServerSideProcessor.getInstance().basketSymbolAdded(clientID, userSidedBasket.getID(), newBSS);
            }

            // userSidedBasket:: yes
            executeWave(clientID, userSidedBasket, order);
        } else {     // userSidedBasket::no
            // No match: build a fresh one-symbol basket of type 1, register it with sendBasket,
            // then send the wave against it.
            String basketID = makeBasketName(order);
            BasketSymbolStatus[] symbols = new BasketSymbolStatus[1];
            symbols[0] = BasketSymbolStatus.createBasketSymbolStatus(order.getSymbolWithSuffix(), order.getOrderQuantity(), order.getPrice(), 1);
            symbols[0].setUserGroup(order.SenderSubID);
            Basket b = createBasket(basketID, symbols, customer, account, strategy, order.getSide());
            ServerSideProcessor.getInstance().sendBasket(clientID, b);

            // userSidedBasket::created
            executeWave(clientID, b, order);
        }
    }

    /**
     * Wraps the one order in a MessageBean for a newly drawn wave of basket b, after stamping the
     * order with that wave ID and the basket ID.
     */
    private static void executeWave(Map clientID, Basket b, ZOrder order) throws Exception {
        List orders = new ArrayList();
        orders.add(order);
        String waveID = b.getNewWaveID();
        order.setWaveID(waveID);
        order.setBasketID(b.getID());
        MessageBean messageBean = new MessageBean(b.getID(), waveID, (short) 1, orders, 1, 1);

        ServerSideProcessor.getInstance().sendOutboundMessages(clientID, messageBean);

    }

    /**
     * Linear scan of the shared basket store that returns the first match in key-set order, or
     * null. Side matching: a buy-side basket accepts order sides "1" and "3"; a basket of side "2"
     * or "4" accepts "2", "4" and "5"; a basket Fields.isSellShort accepts takes "6" and "5"; any
     * other basket side never matches.
     */
    private static Basket findSingleTickerBasket(String orderSide, String customer, String symbol, String strategy) {

        Log.notice("UnsolicitedFillHandler_JD", "findsingleTickerBakset:", "Cust:" + customer + "|symbol:" + symbol + "!strat:" + strategy);

        boolean sameSide;
        BasketCollection baskets = ZConnection.getBasketStore();

        // Iteration runs under the store's own lock so that code locking the same object cannot
        // change it mid-scan.
        synchronized (baskets) {
            Iterator i = baskets.keySet().iterator();
            while (i.hasNext()) {
                String basketID = (String) i.next();
                Basket b = baskets.get(basketID);


                if (!b.getID().startsWith(BASKET_PREFIX)) {
                    continue;
                }

                // Reset for each basket so a previous basket's result cannot carry over.
                sameSide = false;

                String basketSide = b.getSide();

                if (b.isBuySide()) {
                    if (orderSide.equals("1") || orderSide.equals("3")) {
                        sameSide = true;
                    }
                } else if (basketSide.equals("2") || basketSide.equals("4")) {
                    if (orderSide.equals("2") || orderSide.equals("4") || orderSide.equals("5")) {
                        sameSide = true;
                    }
                } else if (Fields.isSellShort(basketSide)) {
                    if (orderSide.equals("6") || orderSide.equals("5")) {
                        sameSide = true;
                    }
                }


                Log.notice("", "", "Checking with basket:" + b.getID() + "|for symbol:" + symbol + "Custo:" + b.getCustomerName() + "|strategy:" + b.getStrategy() + "|side:" + b.getSide());

                // Customer and strategy compare ignoring case, and account is not compared.
                // Example: order side "5" matches a side "2" basket for the same customer and
                // strategy that contains the symbol.
                if (b.getCustomerName().equalsIgnoreCase(customer) &&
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
     * Builds and validates a Basket without sending it. basketID is dereferenced by the length
     * check first, so it must be non-null there.
     */
    private static Basket createBasket(String basketID, BasketSymbolStatus symbols[], String customer, String account, String strategy, String side) throws Exception {


        ZConnection zconn = ZConnection.getInstance();


        if (basketID.length() > 50) {
            throw new BasketException(BasketError.name_length_error, new Object[]{basketID, 50});
        }

        // A null or empty customer, strategy or account becomes a single space instead of failing.
        if (customer == null || customer.length() == 0) {
            customer = " ";
        }

        if (strategy == null || strategy.length() == 0) {
            strategy = " ";
        }

        if (account == null || account.length() == 0) {
            account = " ";
        }

        if (side == null) {
            throw new BasketException(BasketError.invalid_parameter_side_error, new Object[]{side, basketID});
        }

        if (null == basketID || "".equals(basketID)) {
            throw new BasketException(BasketError.basket_name_is_a_required_field, new Object[]{});
        }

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

        // A false result from isValidBasketID is reported as an existing basket, and creation
        // stops before any symbol is added.
        if (!zconn.getTradeStore().isValidBasketID(basketID)) {
            throw new BasketException(BasketError.basket_already_exists_error, new Object[]{basketID});
        }

        BasketSymbolStatus bss;
        // Each symbol is stamped with the basket's ID, customer, account, strategy and side. It
        // then must have a non-blank symbol and a nonzero quantity, or the whole basket is
        // rejected.
        for (int i = 0; i < symbols.length; i++) {
            bss = symbols[i];
            if (bss == null) {
                throw new BasketException(BasketError.pairData_is_null_error, new Object[]{basketID});
            }

            bss.setBasketID(basket.getID());
            bss.setCustomer(basket.getCustomerName());
            bss.setAccount(basket.getAccountNO());
            bss.setStrategy(basket.getStrategy());
            bss.setSide(basket.getSide());

            if (StringUtils.isNullOrWhitespace(bss.getSymbol())) {
                throw new BasketException(BasketError.invalid_symbol_error, new Object[]{});
            }
            if (Quant.equals(bss.getTotalQuantity(), 0.0)) {
                throw new BasketException(BasketError.invalid_order_qty_for_symbol_error, new Object[]{bss.getTotalQuantity(), bss.getSymbol(), basketID});
            }
            basket.addSymbol(bss, true);
            // Replaces the profile sub ID set above with clientID's sub ID, which depends on
            // executeOrderInBasketServer having filled clientID.
            basket.setUserID((String) clientID.get("subid"));
        }

        // Validation and inbound ticket creation both run before the basket is returned for
        // sendBasket.
        basket.validate();
        basket.createInboundTickets();
        return basket;
    }

    /**
     * Creates a new instance of UnsolicitedFillHandler_JD_LP
     */
    public UnsolicitedFillHandler_JD_LP() {
        // Only this constructor logs the version; every other member is static.
        Log.info(getClass().getName(), "", "version =" + version);
    }

}
