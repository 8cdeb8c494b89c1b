/*
 * Routes an unsolicited fill order into a single-ticker basket, matching baskets through a
 * user-defined field carried on their orders. A trade-monitor process ignores the order, a server
 * process goes through executeOrderInBasketServer, and any other process calls
 * Basket.executeOrder. On the server path, findSingleTickerBasket(ZOrder) looks for an "STB"
 * basket that holds just the order's symbol on its side and whose first ticketed order has the
 * same UDF_TAG value. A match has the symbol's quantity raised or the symbol added. Otherwise
 * createBasket builds a new one-symbol basket that sendBasket registers. executeWave then sends
 * the order as a new wave, and the static clientID map is filled on first server use and shared
 * afterwards.
 */
package com.brirador.utils;

import com.brirador.base.Basket;
import com.brirador.base.BasketException;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.MessageBean;
import com.brirador.base.Quant;
import com.brirador.base.Ticket;
import com.brirador.basketserver.ServerSideProcessor;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.db.SessionFactory;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.exception.BasketError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UnsolicitedFillHandler_U extends UnsolicitedFillHandler {
    /**
     * Tag of the user-defined field compared between the incoming order and the first order found
     * among a basket's tickets.
     */
    static final int UDF_TAG = 5037;
    /**
     * Static identity map with keys "subid" and "compid", filled by this class's initClientID,
     * passed to every server call and read by createBasket.
     */
    private static Map clientID = null;

    /**
     * Creates a new instance of UnsolicitedFillHandler_U
     */
    public UnsolicitedFillHandler_U() {
    }

    /**
     * The trade-monitor check runs first, so a process flagged as both trade monitor and server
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
     * Uses the first shared user of the profile's sub ID, falling back to the profile's own sub ID
     * when the lookup throws anything, such as an index error on an empty array.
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

    private static void executeOrderInBasketServer(ZOrder order, String customer, String account, String strategy) throws Exception {
        // Filled before any server call, since executeWave, the edit and add calls, and
        // createBasket all use it.
        if (clientID == null) {
            initClientID();
        }

        // Matching here is by symbol, side and UDF value only; customer, account and strategy are
        // not compared.
        Basket singleTickerBasket = findSingleTickerBasket(order);

        if (singleTickerBasket != null) {   // singleTickerBasket:: yes
            if (singleTickerBasket.containsSymbol(order.getSymbolWithSuffix())) {
                // singleTickerBasket:: yes && singleTickerBasket contains this ticker
                BasketSymbolStatus oldBSS = singleTickerBasket.getSymbol(order.getSymbolWithSuffix());
                EditBSS editBSS = new EditBSS(order.getSymbolWithSuffix());
                // The edit sends an absolute total: 100 already held plus a 50 fill sends 150.
                editBSS.setQuantity(oldBSS.getTotalQuantity() + order.getOrderQuantity());
                ServerSideProcessor.getInstance().basketSymbolEdited(clientID, singleTickerBasket.getID(), editBSS);
            } else {
                // singleTickerBasket:: yes && singleTickerBasket does NOT contain this ticker
                BasketSymbolStatus newBSS = BasketSymbolStatus.createBasketSymbolStatus(order.getSymbolWithSuffix(), order.getOrderQuantity(), order.getPrice(), Integer.parseInt(singleTickerBasket.getBasketType()));
                // The added symbol takes the found basket's type parsed as an int, so a
                // non-numeric type throws NumberFormatException.
                ServerSideProcessor.getInstance().basketSymbolAdded(clientID, singleTickerBasket.getID(), newBSS);
            }

            // singleTickerBasket:: yes
            executeWave(clientID, singleTickerBasket, order);
        } else {     // singleTickerBasket::no
            // For customer "C1" and ClOrdID "42" the ID is "STB-C1.42", and its "STB" start is
            // what both lookups require. A null customer gives "STB-null." here before
            // createBasket swaps the customer for a space, and an ID over 50 characters makes
            // createBasket throw.
            String basketID = "STB-" + customer + "." + order.getClOrdID();
            BasketSymbolStatus[] symbols = new BasketSymbolStatus[1];
            symbols[0] = BasketSymbolStatus.createBasketSymbolStatus(order.getSymbolWithSuffix(), order.getOrderQuantity(), order.getPrice(), 1);
            Basket b = createBasket(basketID, symbols, customer, account, strategy, order.getSide());
            // Registering the basket before executeWave means the wave ID is drawn from a basket
            // the server already holds.
            ServerSideProcessor.getInstance().sendBasket(clientID, b);

            // singleTickerBasket::created
            executeWave(clientID, b, order);
        }
    }

    /**
     * The MessageBean carries exactly one order for a newly drawn wave of basket b.
     */
    private static void executeWave(Map clientID, Basket b, ZOrder order) throws Exception {
        List orders = new ArrayList();
        orders.add(order);
        // The order is stamped with the new wave ID and the basket ID, as the validators need them.
        String waveID = b.getNewWaveID();
        order.setWaveID(waveID);
        order.setBasketID(b.getID());
        ServerSideProcessor.getInstance().sendOutboundMessages(clientID, new MessageBean(b.getID(), waveID, (short) 1, orders, 1, 1));

    }

    /**
     * Builds and validates a one-symbol Basket without sending it. basketID is dereferenced by the
     * length check before the null check, so it must be non-null.
     */
    private static Basket createBasket(String basketID,
                                       BasketSymbolStatus symbols[],
                                       String customer,
                                       String account,
                                       String strategy,
                                       String side) throws Exception {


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

        // A false result from isValidBasketID is reported as an existing basket, so no symbol is
        // added.
        if (!zconn.getTradeStore().isValidBasketID(basketID)) {
            throw new BasketException(BasketError.basket_already_exists_error, new Object[]{basketID});
        }

        BasketSymbolStatus bss;
        // Each symbol takes the basket's ID, customer, account, strategy and side. It must also
        // have a non-blank symbol and a nonzero quantity, or the whole basket is rejected.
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
            // Replaces the profile sub ID set earlier with clientID's sub ID, relying on
            // executeOrderInBasketServer having filled clientID.
            basket.setUserID((String) clientID.get("subid"));
        }

        // Validation and inbound ticket creation both happen before the basket goes back to be
        // sent.
        basket.validate();
        basket.createInboundTickets();
        return basket;
    }

    /**
     * Scans "STB" baskets under the store's lock and returns the first match in key-set order, or
     * null. Side matching: a buy-side basket accepts order sides "1" and "3"; a basket of side "2"
     * or "4" accepts "2", "4" and "5"; a basket Fields.isSellShort accepts takes "6" and "5"; any
     * other basket side never matches.
     */
    private static Basket findSingleTickerBasket(String orderSide, String customer, String account, String strategy, ZOrder fakedOrder) {
        boolean sameSide;

        BasketCollection baskets = ZConnection.getBasketStore();

        synchronized (baskets) {
            Iterator i = baskets.keySet().iterator();
            while (i.hasNext()) {
                String basketID = (String) i.next();
                Basket b = baskets.get(basketID);
                if (!b.getID().startsWith("STB")) {
                    continue;
                }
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

                // The UDF test comes first, so a basket can match on the same UDF, account,
                // strategy and side even when its customer differs. The second test then matches
                // on customer, account and strategy alone.
                String origOrderID = findFirstUdfInOrders(b);
                if ((origOrderID != null) && b.getAccountNO().equalsIgnoreCase(account) && b.getStrategy().equalsIgnoreCase(strategy) && origOrderID.equals(fakedOrder.getUserDefinedField(UDF_TAG)) && sameSide) {
                    return b;
                }
                if (b.getCustomerName().equalsIgnoreCase(customer) && b.getAccountNO().equalsIgnoreCase(account) && b.getStrategy().equalsIgnoreCase(strategy) && sameSide) {
                    return b;
                }
            }
            return null;
        }
    }

    /**
     * Scan under the store's lock: an "STB" basket matches when containsSingleSymbol accepts the
     * order's symbol and side and the order's UDF_TAG value equals findFirstUdfInOrders(b). The
     * order's value is the receiver of equals, so a null value on the order throws
     * NullPointerException, while a null from the basket simply never matches.
     */
    private static Basket findSingleTickerBasket(ZOrder fakedOrder) {

        BasketCollection baskets = ZConnection.getBasketStore();

        synchronized (baskets) {
            Iterator i = baskets.keySet().iterator();
            while (i.hasNext()) {
                String basketID = (String) i.next();
                Basket b = baskets.get(basketID);
                if (b.getID().startsWith("STB")) {
                    if (b.containsSingleSymbol(fakedOrder.getSymbolWithSuffix(), fakedOrder.getSide())) {
                        if (fakedOrder.getUserDefinedField(UDF_TAG).equals(findFirstUdfInOrders(b))) {
                            return b;
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Returns the UDF_TAG value of the order on the first ticket, in iteration order, that has an
     * order, even if that value is null. It returns null when the basket has no tickets or none
     * carries an order.
     */
    private static String findFirstUdfInOrders(Basket b) {
        String origOrderID = null;
        Iterator ticketIt = b.getTickets().iterator();
        while (ticketIt.hasNext()) {
            Ticket t = (Ticket) ticketIt.next();
            ZOrder firstOrd = t.getOrder();
            if (firstOrd != null) {
                return firstOrd.getUserDefinedField(UDF_TAG);
            }
        }
        return origOrderID;
    }

}
