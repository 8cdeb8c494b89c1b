package com.aldavio.killswitch.core;

import com.brirador.config.validators.AbstractValidator;
import com.brirador.config.validators.ValidatorResult;
import com.brirador.message.Message;
import com.brirador.message.OrderMessage;
import com.brirador.utils.Log;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;

/**
 * 
 * KillSwitchValidator. Rejects new and replace orders while the Kill Switch is enabled.
 *
 */
public class KillSwitchValidator  extends AbstractValidator {


    private static final String OUT_BOUND_ACTIVITY_DISABLED = "{0} order for symbol {1} in BasketID {2} is not allowed as Kill Switch is enabled";
    private static final int REASON_DESC_ID =373;
    private static final String VERSION="20121120183700-V.001";
    private static final String CLASS_NAME = KillSwitchValidator.class.getName();

    static
    {
        KillSwitchManagerFactory.initialize();
    }

    private boolean allowOutboundActivity()
    {
        return KillSwitchServer.getInstance().allowOutboundActivity();
    }
    /**
     * <p>Logs the validator version.</p>
     * 
     * @see com.brirador.config.validators.AbstractValidator#init()
     */
    @Override
    public void init() {
        // Registered on each load: a reload clears the reasons of the validators it replaces.
        new ValidatorResult.Reason(REASON_DESC_ID, OUT_BOUND_ACTIVITY_DISABLED);
        Log.notice(CLASS_NAME, "init", VERSION);
    }

    /**
     * <p>This default implementation of the destroy() method does nothing</p>
     * 
     * @see com.brirador.config.validators.AbstractValidator#destroy()
     */
    @Override
    public void destroy() {
    }


    /**
     * <p>Validates each Message from the provided Collection and adds it to the
     * "valid" or "invalid" collection of the result.</p>
     * 
     * @see com.brirador.config.validators.AbstractValidator#validate(java.util.Collection, short)
     */
    @Override
    public ValidatorResult validate(Collection msgColl, short msgType) {

        ValidatorResult vr = new ValidatorResult();

        Iterator iter = msgColl.iterator();
        while (iter.hasNext())
        {
            Message msg = (Message) iter.next();
            doValidate(msg, vr);
        }

        return vr;
    }

    @Override
    public ValidatorResult validate(Message msg) {
        ValidatorResult vr = new ValidatorResult();
        doValidate(msg, vr);
        return vr;
    }

    private void doValidate(Message msg,ValidatorResult vr)
    {
        String type = null;
        // message type 1 is a new order, 7 a replace
        if(msg.getType()==1)
        {
            type="New";
        }
        else if(msg.getType()==7)
        {
            type="Replace";
        }
        
        boolean isNewOrReplaceOrder = type!=null;

        if(!allowOutboundActivity() && isNewOrReplaceOrder)
        {
            OrderMessage orderMsg=(OrderMessage)msg;
            Log.notice(CLASS_NAME, "doValidate", MessageFormat.format(OUT_BOUND_ACTIVITY_DISABLED,
                    type,
                    orderMsg.getSymbol(),
                    orderMsg.getBasketID()));

            vr.addInvalid(msg, REASON_DESC_ID, new Object[]{type, orderMsg.getSymbol(), orderMsg.getBasketID()});
        }
        else
        {
            vr.addValid(msg);
        }
    }
}
