package com.brirador.message;

import com.brirador.base.EditMessage;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.Log;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A FIX message: its tag=value fields, kept in the order they were read or set, parsed from a
 * raw string and written back to one.
 * <p>
 * The fields callers read and write directly (SenderCompID, Price, ExecID, ...) are public
 * fields of the subclasses. They are read from the tags when the message is parsed and written
 * back to the tags when the message is written; they have no initializers, since the parsing
 * constructor sets them before a subclass's initializers would run. Tags below zero are the system's own fields
 * (for example -30, the record number of an inbound message, and -970, the user's subid); they
 * are kept by {@link #toPersistString()} and left out of {@link #toRawString()}.
 * The ticket, basket, wave and destination a message belongs to are not FIX fields.
 */
public abstract class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String SOH = "\u0001";

	static final int BEGIN_STRING = 8;
	static final int BODY_LENGTH = 9;
	static final int CHECK_SUM = 10;
	static final int MSG_TYPE = 35;
	static final int RECORD_NUMBER = -30;

	/** Tags of the public fields, by field name. */
	private static final Map<String, Integer> FIELD_TAGS = new HashMap<String, Integer>();

	static {
		Object[][] tags = {
			{"Account", 1}, {"AvgPx", 6}, {"ClOrdID", 11}, {"Commission", 12}, {"CommType", 13},
			{"Currency", 15}, {"ExecID", 17}, {"ExecInst", 18}, {"ExecRefID", 19},
			{"ExecTransType", 20}, {"IDSource", 22}, {"IOIID", 23}, {"LastPx", 31},
			{"OrderID", 37}, {"OrdStatus", 39}, {"OrdType", 40}, {"OrigClOrdID", 41},
			{"Price", 44}, {"Rule80A", 47}, {"SecurityID", 48}, {"SenderCompID", 49},
			{"SenderSubID", 50}, {"SendingTime", 52}, {"Side", 54}, {"TargetCompID", 56},
			{"TargetSubID", 57}, {"Text", 58}, {"TimeInForce", 59}, {"SettlmntTyp", 63},
			{"FutSettDate", 64}, {"StopPx", 99}, {"CxlRejReason", 102}, {"Issuer", 106},
			{"SecurityDesc", 107}, {"ClientID", 109}, {"SettlCurrency", 120},
			{"ExpireTime", 126}, {"ExecType", 150}, {"MaturityMonthYear", 200},
			{"MaturityDay", 205}};
		for (Object[] tag : tags) {
			FIELD_TAGS.put((String) tag[0], (Integer) tag[1]);
		}
	}

	/** One tag=value pair. */
	private static final class TagValue implements Serializable {
		private static final long serialVersionUID = 1L;
		final int tag;
		String value;

		TagValue(int tag, String value) {
			this.tag = tag;
			this.value = value;
		}
	}

	private final List<TagValue> fields = new ArrayList<TagValue>();

	public String SenderCompID;
	public String TargetCompID;
	public String SenderSubID;
	public String TargetSubID;
	public String SendingTime;

	private String basketID;
	private String waveID;
	private String destinationName;

	/**
	 * A new message of the given FIX MsgType.
	 */
	protected Message(String msgType) {
		setField(MSG_TYPE, msgType);
	}

	/**
	 * A message parsed from a raw string of tag=value fields separated by delim. A token without
	 * a numeric tag is skipped; an empty delim reads the string as one field.
	 */
	protected Message(String raw, String delim) {
		int start = 0;
		while (start < raw.length()) {
			int end = delim.length() == 0 ? -1 : raw.indexOf(delim, start);
			if (end < 0) {
				end = raw.length();
			}
			String token = raw.substring(start, end);
			int eq = token.indexOf('=');
			if (eq > 0) {
				try {
					fields.add(new TagValue(Integer.parseInt(token.substring(0, eq).trim()), token.substring(eq + 1)));
				} catch (NumberFormatException e) {
					// not a tag=value field
				}
			}
			start = end + delim.length();
		}
		readFields();
	}

	/**
	 * The system's code for the kind of message (1 order, 2 execution, 3 order cancel, ...).
	 */
	public abstract short getType();

	/**
	 * The ID that tells this message apart from other messages of its kind.
	 */
	public String getUniqueID() {
		return getClOrdID();
	}

	/** The value of a tag, or null if the message does not have it. */
	protected String getField(int tag) {
		for (TagValue field : fields) {
			if (field.tag == tag) {
				return field.value;
			}
		}
		return null;
	}

	/**
	 * Sets the first occurrence of a tag; a null value removes it. A new header tag goes after
	 * the header fields the message has, any other new tag at the end.
	 */
	protected void setField(int tag, String value) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).tag == tag) {
				if (value == null) {
					fields.remove(i);
				} else {
					fields.get(i).value = value;
				}
				return;
			}
		}
		if (value == null) {
			return;
		}
		int at = fields.size();
		if (isHeader(tag)) {
			at = 0;
			while (at < fields.size() && isHeader(fields.get(at).tag)) {
				at++;
			}
		}
		fields.add(at, new TagValue(tag, value));
	}

	/** Appends a tag even if the message has it already, as in a repeating group. */
	protected void addField(int tag, String value) {
		fields.add(new TagValue(tag, value));
	}

	protected double getDoubleField(int tag) {
		String value = getField(tag);
		return (value == null || value.length() == 0) ? 0 : Double.parseDouble(value);
	}

	protected void setDoubleField(int tag, double value) {
		setField(tag, format(value));
	}

	static String format(double value) {
		if (value == Math.rint(value) && !Double.isInfinite(value)) {
			return Long.toString((long) value);
		}
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	public String getMsgType() {
		return getField(MSG_TYPE);
	}

	public String getClOrdID() {
		return getField(11);
	}

	public void setClOrdID(String clOrdID) {
		setField(11, clOrdID);
	}

	public String getOrderID() {
		return getField(37);
	}

	public String getSenderCompID() {
		return SenderCompID;
	}

	public String getTargetCompID() {
		return TargetCompID;
	}

	public void setSendingTime(String sendingTime) {
		SendingTime = sendingTime;
	}

	public boolean isPossDuplicate() {
		return "Y".equals(getField(43));
	}

	public boolean isPossResend() {
		return "Y".equals(getField(97));
	}

	public void setPossResend(String possResend) {
		setField(97, possResend);
	}

	/**
	 * The record number the FIX engine gave an inbound message, 0 if it has none.
	 */
	public int getMsgRecordNumber() {
		String value = getField(RECORD_NUMBER);
		return value == null ? 0 : Integer.parseInt(value.trim());
	}

	/**
	 * The value of any tag, the public fields' tags included, or "" if the message has none (the
	 * server trims and compares it to "", e.g. the list ID of an order cancelled).
	 */
	public String getUserDefinedField(int tag) {
		writeFields();
		String value = getField(tag);
		return value == null ? "" : value;
	}

	/** Sets any tag; a public field of the tag takes the value too. */
	public void setUserDefinedField(int tag, String value) {
		writeFields();
		setField(tag, value);
		readFields();
	}

	public String getBasketID() {
		return basketID;
	}

	public void setBasketID(String basketID) {
		this.basketID = basketID;
	}

	public String getWaveID() {
		return waveID;
	}

	public void setWaveID(String waveID) {
		this.waveID = waveID;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	/** Sends the message to the FIX engine through the connection. */
	public void send(ZConnection connection) throws Exception {
		connection.processOutgoingMessage(this);
	}

	/**
	 * Changes stored messages through the basket server this process is connected to, which
	 * tells its clients; a failure is logged.
	 */
	public static void edit(EditMessage[] editMessages) {
		try {
			ZConnection.getInstance().getClientSideConnection().editMessages(editMessages);
		} catch (Throwable t) {
			Log.error("Message", "edit", t);
		}
	}

	/**
	 * The message as it goes to a FIX engine: SOH-delimited, without the system's own tags. When
	 * the message has a BeginString, BodyLength and CheckSum are computed anew.
	 */
	public String toRawString() {
		return write(false);
	}

	/**
	 * The message with all its tags, the system's own included, as it is stored and published;
	 * the (raw, delim) constructor reads it back.
	 */
	public String toPersistString() {
		return write(true);
	}

	public String toString() {
		return toRawString().replace(SOH, "|");
	}

	private String write(boolean ownTags) {
		writeFields();
		StringBuilder body = new StringBuilder();
		String beginString = null;
		for (TagValue field : fields) {
			if (field.tag == BEGIN_STRING) {
				beginString = field.value;
			} else if (field.tag != BODY_LENGTH && field.tag != CHECK_SUM && (ownTags || field.tag >= 0)) {
				body.append(field.tag).append('=').append(field.value).append(SOH);
			}
		}
		if (beginString == null) {
			return body.toString();
		}
		StringBuilder out = new StringBuilder();
		out.append(BEGIN_STRING).append('=').append(beginString).append(SOH);
		out.append(BODY_LENGTH).append('=').append(body.toString().getBytes(StandardCharsets.ISO_8859_1).length).append(SOH);
		out.append(body);
		int sum = 0;
		for (byte b : out.toString().getBytes(StandardCharsets.ISO_8859_1)) {
			sum += b & 0xff;
		}
		out.append(CHECK_SUM).append('=').append(String.format("%03d", sum % 256)).append(SOH);
		return out.toString();
	}

	/** The tags of the standard header. */
	private static final int[] HEADER_TAGS = {8, 9, 35, 34, 43, 49, 50, 52, 56, 57, 97, 115, 122, 128};

	private static boolean isHeader(int tag) {
		for (int header : HEADER_TAGS) {
			if (tag == header) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends this message's body fields to another message: all but the header, the trailer,
	 * the ClOrdID and the system's own tags.
	 */
	void copyBodyTo(Message target) {
		writeFields();
		for (TagValue field : fields) {
			if (field.tag >= 0 && !isHeader(field.tag) && field.tag != CHECK_SUM && field.tag != 11) {
				target.addField(field.tag, field.value);
			}
		}
	}

	/** Sets the public fields from their tags. */
	private void readFields() {
		try {
			for (Field field : getClass().getFields()) {
				Integer tag = tagOf(field);
				if (tag == null) {
					continue;
				}
				String value = getField(tag);
				if (field.getType() == String.class) {
					field.set(this, value);
				} else if (value != null && value.length() > 0 && field.getType() == double.class) {
					field.setDouble(this, Double.parseDouble(value));
				} else if (value != null && value.length() > 0 && field.getType() == int.class) {
					field.setInt(this, Integer.parseInt(value.trim()));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the public fields back to their tags. A null string removes its tag; a number of 0
	 * is written only if the message had the tag.
	 */
	private void writeFields() {
		try {
			for (Field field : getClass().getFields()) {
				Integer tag = tagOf(field);
				if (tag == null) {
					continue;
				}
				Object value = field.get(this);
				if (value instanceof String || value == null) {
					setField(tag, (String) value);
				} else if (((Number) value).doubleValue() != 0 || getField(tag) != null) {
					setField(tag, format(((Number) value).doubleValue()));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Integer tagOf(Field field) {
		if (Modifier.isStatic(field.getModifiers())) {
			return null;
		}
		return FIELD_TAGS.get(field.getName());
	}
}
