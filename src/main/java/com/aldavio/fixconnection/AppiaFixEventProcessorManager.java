package com.aldavio.fixconnection;

import com.brirador.message.Message;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderReplace;
import com.brirador.message.ZOrder;
import com.brirador.utils.Log;
import com.brirador.utils.StringUtils;
import com.javtech.appia.javatoolkit.middleware.MiddlewareEvent;

import java.io.UnsupportedEncodingException;

/**
 * Performs pre-dealt processing on MiddlewareEvents that are delivered from the Fix Engine. When an outgoing message
 * validation error event is encountered (the Fix Engine rejected an outgoing order, replace or cancel), it rejects the
 * message back to the Trader end.
 * 
 */
public class AppiaFixEventProcessorManager extends AbstractFixEventProcessorManager<MiddlewareEvent>
{
	/**
	 * getMessageType skips this delimiter plus "35=" with a fixed offset of 4, so it must stay one
	 * character long.
	 */
	public static final String FIX_DELIM = "\001";

	/**
	 * @param middlewareEvent
	 *            MiddlewareEvent
	 * 
	 * @throws Exception
	 *             If any exception occurs
	 */
	@Override
	public void process(MiddlewareEvent middlewareEvent) throws Exception
	{
		// The event is logged before processing, so it shows up in the log even if processing
		// throws.
		Log.notice(this.getClass().getName(), "onMiddlewareEvent()", "Received Middleware Event from Fix Engine: " + middlewareEvent.toInfoString());
		this.processMiddlewareEvent(middlewareEvent);
	}

	/**
	 * To process MiddlewareEvent.
	 * 
	 * @param me
	 *            MiddlewareEvent The MiddlewareEvent Object
	 * 
	 * @throws Exception
	 *             If any exception occurs
	 * @return boolean A boolean value positive if the MiddlewareEvent is properly processed, else otherwise.
	 */
	protected boolean processMiddlewareEvent(final MiddlewareEvent me) throws Exception
	{
		boolean returnValue = false;
		// Only event type 23011 is acted on. Every other event returns false without side effects.
		switch(me.getEventType())
		{
		case 23011:
			returnValue = this.processMessageValidationError(me);
			break;
		default:
			break;
		}
		return returnValue;
	}

	/**
	 * @param me
	 *            MiddlewareEvent
	 * 
	 * @return String
	 */
	protected String getMessageRawString(final MiddlewareEvent me)
	{
		String message = null;
		try
		{
			// ISO-8859-1 maps each byte to exactly one char, so the SOH bytes and field offsets
			// survive decoding. Every JVM must support this charset.
			message = new String((byte[]) me.getEventData(), "ISO-8859-1");
		}
		catch(UnsupportedEncodingException e)
		{
			Log.error(this.getClass().getName(), "getMessageRawString", e);
		}
		return message;
	}

	/**
	 * To generate Message according to different raw string passed in.
	 * 
	 * @param rawString
	 *            String
	 * 
	 * @return A Message object
	 */
	protected Message getMessage(final String rawString)
	{
		Message returnValue = null;

		// Fields are separated by the SOH delimiter
		String msgType = FixEventProcessorUtility.getMessageType(rawString, FIX_DELIM);
		// Any type other than D, G or F yields null, which rejectMessage turns into false.
		if(msgType.equals("D"))
		{
			returnValue = FixEventProcessorUtility.getZOrder(rawString, FIX_DELIM);
		}
		else if(msgType.equals("G"))
		{
			returnValue = FixEventProcessorUtility.getOrderReplace(rawString, FIX_DELIM);
		}
		else if(msgType.equals("F"))
		{
			returnValue = FixEventProcessorUtility.getOrderCancel(rawString, FIX_DELIM);
		}
		return returnValue;
	}

	/**
	 * To process "Message Validation Error" types of MiddlewareEvent.
	 * 
	 * @param me
	 *            MiddlewareEvent The MiddlewareEvent Object
	 * 
	 * @throws Exception
	 *             If any exception occurs
	 * @return boolean A boolean value positive if the processing is successful, else otherwise.
	 */
	protected boolean processMessageValidationError(MiddlewareEvent me) throws Exception
	{
		boolean returnValue = false;
		String rawString = this.getMessageRawString(me);
		// Blank or undecodable event data skips the reject entirely.
		if(!StringUtils.isNullOrWhitespace(rawString))
		{
			com.brirador.message.Message message = this.getMessage(rawString);
			returnValue = rejectMessage(message, this.getRejectReason(me));
		}

		return returnValue;
	}

	/**
	 * @param message
	 *            Message
	 * @param rejectReason
	 *            String
	 * 
	 * @throws Exception
	 *             If any exception occurs
	 * 
	 * @return boolean
	 */
	protected boolean rejectMessage(Message message, String rejectReason) throws Exception
	{
		boolean returnValue = false;
		if(message != null)
		{
			// The type code must agree with the class built in getMessage: 1 is ZOrder, 7 is
			// OrderReplace and 3 is OrderCancel. Otherwise the cast fails.
			switch(message.getType())
			{
			case 1:
				returnValue = FixEventProcessorUtility.rejectOrder((ZOrder) message, rejectReason);
				break;
			case 7:
				returnValue = FixEventProcessorUtility.rejectOrderReplace((OrderReplace) message, rejectReason);
				break;
			case 3:
				returnValue = FixEventProcessorUtility.rejectOrderCancel((OrderCancel) message, rejectReason);
				break;
			default:
				break;
			}
		}
		return returnValue;
	}

	/**
	 * @param me
	 *            MiddlewareEvent
	 * 
	 * @return String
	 */
	protected String getRejectReason(final MiddlewareEvent me)
	{
		StringBuilder returnValue = new StringBuilder("Internal Reject ");
		// Example: a null metadata gives "Internal Reject Null MetaData".
		returnValue.append(me.getMetaData() == null ? "Null MetaData" : me.getMetaData());
		return returnValue.toString();
	}
}
