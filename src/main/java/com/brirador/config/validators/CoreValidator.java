/*
 * Checks outbound new orders, cancels and replaces before they are sent, and blocks changes to
 * baskets whose ID starts with "ARC_". Each message passes, in order, the archive-basket check,
 * the user-restriction check and, for orders and replaces, the price check. The first failure
 * records an invalid entry with a reason ID and stops further checks. Messages that pass are added
 * as valid: orders and replaces after being decorated for broker algos, and new orders also after
 * getting a price breach threshold. The basket methods throw an Exception with a caller-specific
 * message instead of returning a result.
 */
package com.brirador.config.validators;

import com.brirador.base.Basket;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.EditBasket;
import com.brirador.base.Quant;
import com.brirador.message.Message;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderReplace;
import com.brirador.message.SymbolMessage;
import com.brirador.message.ZOrder;
import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.executionmanagement.ExecutionReportUtils;
import com.aldavio.utils.validators.DefaultValidatorMethods;
import com.aldavio.utils.validators.UserRestrictionsUtil;
import com.aldavio.utils.validators.ValidatorMethods;

import java.util.Collection;
import java.util.Iterator;

public class CoreValidator extends AbstractValidator {
  /**
   * Shared DefaultValidatorMethods instance, used here only to decorate orders and replaces that
   * pass.
   */
  protected ValidatorMethods validatorMethods = DefaultValidatorMethods.getInstance();
  private final static int OUTBOUND_MESSAGE_NOT_ALLOWED_FOR_UNARCHIVEDBASK_ID = 10000;
  private ValidatorResult.Reason OUTBOUND_MESSAGE_NOT_ALLOWED_FOR_UNARCHIVEDBASK_REASON =
    new ValidatorResult.Reason(OUTBOUND_MESSAGE_NOT_ALLOWED_FOR_UNARCHIVEDBASK_ID,
    "orders cannot be send out from unarchived basket.basketID = {0}");

  private final static int OB_MSG_FROM_RESTRICTED_UDER = 10001;

  private ValidatorResult.Reason OB_MSG_FROM_RESTRICTED_USER =
    new ValidatorResult.Reason(OB_MSG_FROM_RESTRICTED_UDER,
                               "User: {0} is not allowed to send order/replace/cancel of Symbol: {1}");

  public final static int OUTBOUND_REPLACE_MESSAGE_NOT_ALLOWED_FOR_EDITBSS_ID = -10002;
  private ValidatorResult.Reason OUTBOUND_REPLACE_MESSAGE_NOT_ALLOWED_FOR_EDITBSS_REASON =
    new ValidatorResult.Reason(OUTBOUND_REPLACE_MESSAGE_NOT_ALLOWED_FOR_EDITBSS_ID,
    "Replace for ticket {0} can not be sent out as validator rejected increase in quantity on the parent order.");

  private final static int OUTBOUND_MSG_NEGATIVE_PRICE_NOT_ALLOWED_ID = -10003;
  /**
   * The placeholders line up with the array built in isValidPrice: {0} is the ClOrdID, {1} the
   * field label, {2} the symbol and {3} the offending price.
   */
  private ValidatorResult.Reason OUTBOUND_MSG_NEGATIVE_PRICE_NOT_ALLOWED_REASON =
    new ValidatorResult.Reason(OUTBOUND_MSG_NEGATIVE_PRICE_NOT_ALLOWED_ID,
    "Negative {1} not allowed for symbol : {2} : {3} (CliOrdID : {0})");

  /**
   * Property key for the flag below, read once at class load with a default of true. Turning it
   * off lets messages from ARC_ baskets through, but the basket create, edit and delete checks
   * still apply.
   */
  public static final String ARCHIVED_BASKET_VALIDATION = "BasketServer_ARCHIVED_BASKET_VALIDATION";
  /** Indicates if basket validation is required in BasketServer.*/
  private static final boolean IS_ARCHIVED_BASKET_VALIDATION_TRUE =
    PropertyFile.getInstance().getBoolean(ARCHIVED_BASKET_VALIDATION, true);

  public void init() {
    Log.notice("CoreValidator", "init", "Version-3.0_02-18-2013");
  }

  /**
   * Adds to valid or invalid map depending upon validity of the message.
   *
   * @param Collection - msgs - map of messages to be validated.
   * @param short Type - Internal message type
   * @return ValidatorResult - Object holding lists of valid and invalid messages
   */

  public ValidatorResult validate(Collection msgs, short msgType) {
    ValidatorResult result = new ValidatorResult();
    // msgType fixes one cast for the whole collection: 1 casts each element to ZOrder, 3 to
    // OrderCancel and 7 to OrderReplace, so a mixed collection fails with ClassCastException.
    switch (msgType) {
      case 1: {
        Iterator iter = msgs.iterator();
        while (iter.hasNext()) {
          ZOrder order = (ZOrder) iter.next();
          if (!isArchiveBasket(order, result)) {
            // && short-circuits, so a message that fails the user check never reaches the price
            // check and gets only one invalid reason.
            if (isValid(order, result) && isValidPrice(order, result)) {
              decorateMessageForBrokerAlgos(order);
              setPriceBreachThreshold(order);
              result.addValid(order);
            }
          }
        }
      }
      break;
      case 3: {
        Iterator iter = msgs.iterator();
        while (iter.hasNext()) {
          OrderCancel orderCancel = (OrderCancel) iter.next();
          // Cancels skip the price check; only the archive and user checks apply.
          if (!isArchiveBasket(orderCancel, result)) {
            if (isValid(orderCancel, result))
              result.addValid(orderCancel);
          }
        }
      }
      break;
      case 7: {
        Iterator iter = msgs.iterator();
        while (iter.hasNext()) {
          OrderReplace replace = (OrderReplace) iter.next();
          if (!isArchiveBasket(replace, result)) {
            if (isValid(replace, result) && isValidPrice(replace, result)) {
              decorateMessageForBrokerAlgos(replace);
              result.addValid(replace);
            }
          }
        }
      }
      break;
      default:
        // Any other type bypasses every check and decoration.
        result.getValid().addAll(msgs);
        break;
    }
    return result;
  }

  private void setPriceBreachThreshold(ZOrder order) {
    ExecutionReportUtils.setPriceBreachThreshold(order);
  }

  public ValidatorResult validate(Message msg) {
    ValidatorResult result = new ValidatorResult();
    // Applies the same rules as the collection form to one message, returning a result that holds
    // only that message.
    switch (msg.getType()) {
      case 1: {
        ZOrder order = (ZOrder) msg;
        if (!isArchiveBasket(order, result)) {
          if (isValid(order, result) && isValidPrice(order, result)) {
            setPriceBreachThreshold(order);
            decorateMessageForBrokerAlgos(order);
            result.addValid(order);
          }
        }
      }
      break;
      case 3: {
        OrderCancel orderCancel = (OrderCancel) msg;
        if (!isArchiveBasket(orderCancel, result)) {
          if (isValid(orderCancel, result))
            result.addValid(orderCancel);
        }
      }
      break;
      case 7: {
        OrderReplace replace = (OrderReplace) msg;
        if (!isArchiveBasket(replace, result)) {
          if (isValid(replace, result) && isValidPrice(replace, result)) {
            decorateMessageForBrokerAlgos(replace);
            result.addValid(replace);
          }
        }
      }
      break;
      default:
        result.addValid(msg);
    }
    return result;
  }

  /**
   * Validated basket creation
   *
   * @param basket Basket
   * @throws Exception
   */
  public void validate(Basket basket) throws Exception {
    // Throws when the new basket's ID starts with "ARC_". The other basket overloads below apply
    // the same test and differ only in the message text.
    this.validateBasket(basket.getID(), "Creating a basket with name starting with \"" +
                        "ARC_" + "\" is not allowed. BasketID: " + basket.getID());
  }

  /**
   * Validated basket and BasketSymbolStatus's creation
   *
   * @param basket Basket
   * @param bss BasketSymbolStatus[]
   * @throws Exception
   */
  public void validate(Basket basket, BasketSymbolStatus[] bss) throws Exception {
    this.validateBasket(basket.getID(),
                        "Adding Symbols in unarchived basket is not allowed. BasketID: " +
                        basket.getID());
  }

  /**
   * Validated basket edit
   *
   * @param basket Basket
   * @param editBasket EditBasket
   * @throws Exception
   */
  public void validate(Basket basket, EditBasket editBasket) throws Exception {
    this.validateBasket(basket.getID(), "Editing of unarchived basket is not allowed. BasketID: " +
                        basket.getID());
  }

  /**
   * Validated basket and EditBSS's creation
   *
   * @param basket Basket
   * @param bss EditBSS[]
   * @throws Exception
   */
  public void validate(Basket basket, EditBSS[] bss) throws Exception {
    this.validateBasket(basket.getID(),
                        "Editing BSS from unarchived basket is not allowed. BasketID: " +
                        basket.getID());
  }

  /**
   * Validate the basketDeletion
   *
   * @param basket Basket
   * @throws Exception
   */
  public void validateBasketDeletion(Basket basket) throws Exception {
    this.validateBasket(basket.getID(), "Deleting an unarchived basket is not allowed. BasketID: " + basket.getID());
  }

  /**
   * Validate the BasketSymbolStatus's Deletion.
   *
   * @param basket Basket
   * @param bss BasketSymbolStatus[]
   * @throws Exception
   */
  public void validateBSSDeletion(Basket basket, BasketSymbolStatus[] bss) throws Exception{
    this.validateBasket(basket.getID(),
                        "Deleting BSS from unarchived basket is not allowed. BasketID: " +
                        basket.getID());

  }

  /**
   * Validates basket.
   *
   * @param basketId String - Basket ID
   * @param errorMsg String - Error message if basket is of ARC type.
   * @throws Exception- Throwns exception if ARC basket
   */
  private void validateBasket(String basketId, String errorMsg) throws Exception {
    // Calls the ID-only test directly, not the flag-checking overload, so these basket checks hold
    // even when the property is off.
    if (isArchiveBasket(basketId))
    throw new Exception(errorMsg);
  }

  protected void decorateMessageForBrokerAlgos(Message message) {
    validatorMethods.decorateMessageForBrokerAlgos(message);
  }

  private boolean isArchiveBasket(SymbolMessage ord, ValidatorResult result) {
    // With the property off, no message is treated as coming from an archive basket.
    if (!IS_ARCHIVED_BASKET_VALIDATION_TRUE) {
      return false;
    }
    if (isArchiveBasket(ord.getBasketID())) {
      // The invalid entry carries the basket ID as its only argument.
      result.addInvalid(ord, OUTBOUND_MESSAGE_NOT_ALLOWED_FOR_UNARCHIVEDBASK_ID,
                        new Object[] {ord.getBasketID()});
      return true;
    }
    return false;
  }

  /**
   * Returns true if ARC basket else false.
   *
   * @param basketId String
   * @return boolean
   */
  private boolean isArchiveBasket(String basketId) {
    // The prefix match is case-sensitive: "arc_x" passes. An order of no basket (one on an
    // inbound order) is of no archive basket.
    return basketId != null && basketId.startsWith("ARC_");
  }

  /**
   * is valid user for trading order, repalce , cancel
   *
   * @param symbolMessage SymbolMessage
   * @param result ValidatorResult
   * @return boolean
   */
  private boolean isValid(SymbolMessage symbolMessage,
      ValidatorResult result) {
    // The restriction rule lives in UserRestrictionsUtil; the reason arguments are the user it
    // reports and the symbol with suffix.
    if(!UserRestrictionsUtil.isValid(symbolMessage) ) {
      result.addInvalid(symbolMessage, OB_MSG_FROM_RESTRICTED_UDER,
                        new Object[] {UserRestrictionsUtil.getUser(symbolMessage),
                        symbolMessage.getSymbolWithSuffix()});
      return false;
    }
    return true;
  }

  private boolean isValidPrice(SymbolMessage symbolMessage,
                               ValidatorResult result) {
    //Check Price Price2 and StopPx not less or equal to 0
    String symbol = symbolMessage.getSymbolWithSuffix();
    // A per-symbol property can allow zero and negative prices; when it does, this method always
    // returns true.
    boolean isAllowNegativePrice =
        PropertyFile.getInstance().allowZeroNegativePrice(symbol);
    boolean isLessThanZeroPx = false;
    boolean isLessThanZeroPx2 = false;
    boolean isLessThanZeroStopPx = false;
    double price = 0;
    if (1 == symbolMessage.getType()) {
      ZOrder order = (ZOrder) symbolMessage;
      // Quant.lessEquals includes zero, so a price of 0 fails too. Price and Price2 count only for
      // order types that take a price, and StopPx only for stop types.
      isLessThanZeroPx = Quant.lessEquals(order.getPrice(), 0) &&
          ZOrder.ordTypeWithPriceAllowed(order.getOrdType());
      isLessThanZeroPx2 = Quant.lessEquals(order.getPrice2(), 0) &&
          ZOrder.ordTypeWithPriceAllowed(order.getOrdType());
      isLessThanZeroStopPx = Quant.lessEquals(order.StopPx, 0) &&
          ZOrder.isStop(order.getOrdType());
      // price holds the first offending value in the order Price, Price2, StopPx, matching the
      // order of the checks below. Example: Price 0 and StopPx -1 on an order whose type passes
      // both type tests yields "Limit Price" with price 0.
      if (isLessThanZeroPx)
        price = order.getPrice();
      else if(isLessThanZeroPx2)
        price = order.getPrice2();
      else if(isLessThanZeroStopPx)
        price = order.StopPx;
    }
    else if (7 == symbolMessage.getType()) {
      OrderReplace orderReplace = (OrderReplace) symbolMessage;
      // Replaces have no Price2 check. Cancels and other types reach the end with every flag false
      // and pass.
      isLessThanZeroPx = Quant.lessEquals(orderReplace.getPrice(), 0) &&
          ZOrder.ordTypeWithPriceAllowed(orderReplace.getOrderType());
      isLessThanZeroStopPx = Quant.lessEquals(orderReplace.StopPx, 0) &&
          ZOrder.isStop(orderReplace.getOrderType());
      if (isLessThanZeroPx)
        price = orderReplace.getPrice();
      else if(isLessThanZeroStopPx)
        price = orderReplace.StopPx;
    }
    // Only one reason is recorded even if several prices are bad, and the label tells which field
    // failed.
    if(!isAllowNegativePrice && isLessThanZeroPx) {
      result.addInvalid(symbolMessage,
                        OUTBOUND_MSG_NEGATIVE_PRICE_NOT_ALLOWED_ID,
                        new Object[] {symbolMessage.
                                      getClOrdID(),"Limit Price", symbol, price});
      return false;
    }
    else if(!isAllowNegativePrice && isLessThanZeroPx2) {
      result.addInvalid(symbolMessage,
                        OUTBOUND_MSG_NEGATIVE_PRICE_NOT_ALLOWED_ID,
                        new Object[] {symbolMessage.
                                      getClOrdID(),"Limit Price2", symbol, price});
      return false;
    }
    else if(!isAllowNegativePrice && isLessThanZeroStopPx) {
      result.addInvalid(symbolMessage,
                        OUTBOUND_MSG_NEGATIVE_PRICE_NOT_ALLOWED_ID,
                        new Object[] {symbolMessage.
                                      getClOrdID(),"Stop Price", symbol, price});
      return false;
    }
      return true;
  }
}
