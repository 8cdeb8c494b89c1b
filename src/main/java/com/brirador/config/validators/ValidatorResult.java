package com.brirador.config.validators;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a validator made of the messages it was given, sent on to the client that sent them:
 * <ul>
 * <li>valid: the messages that passed unchanged;</li>
 * <li>invalid: message to {Reason, description} for those refused;</li>
 * <li>modified: message to {Reason[], String[] descriptions} for those the validator changed;</li>
 * <li>new: message to {Reason, description} for those the validator added.</li>
 * </ul>
 */
public class ValidatorResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Why a message was refused, changed or added: an id and a MessageFormat text. Creating a
	 * Reason registers its text under its id, replacing any text registered before. The reasons
	 * defined here are built in; all others are user defined and can be cleared when the
	 * validators are reloaded.
	 */
	public static class Reason implements Serializable {

		private static final long serialVersionUID = 1L;

		private static final Map<Integer, Reason> REASONS = new LinkedHashMap<Integer, Reason>();

		public static final Reason PRICE_CHANGE = new Reason(1, "Price changed from {0} to {1}", false);
		public static final Reason QUANTITY_CHANGE = new Reason(2, "Quantity changed from {0} to {1}", false);

		private final int descID;
		private final String desc;
		private final boolean userDefined;

		public Reason(int descID, String desc) {
			this(descID, desc, true);
		}

		private Reason(int descID, String desc, boolean userDefined) {
			this.descID = descID;
			this.desc = desc;
			this.userDefined = userDefined;
			synchronized (REASONS) {
				REASONS.put(descID, this);
			}
		}

		public int getDescID() {
			return descID;
		}

		public String getDesc() {
			return desc;
		}

		public String getFormattedDesc(Object[] args) {
			return MessageFormat.format(desc, args);
		}

		static Reason getReason(int descID) {
			synchronized (REASONS) {
				return REASONS.get(descID);
			}
		}

		/** Unregisters the user-defined reasons and returns them. */
		public static Set<Reason> clearUserDefinedReasons() {
			Set<Reason> cleared = new HashSet<Reason>();
			synchronized (REASONS) {
				for (Iterator<Reason> it = REASONS.values().iterator(); it.hasNext();) {
					Reason reason = it.next();
					if (reason.userDefined) {
						cleared.add(reason);
						it.remove();
					}
				}
			}
			return cleared;
		}

		public String toString() {
			return descID + ": " + desc;
		}
	}

	private final List valid = new ArrayList();
	private final Map invalid = new LinkedHashMap();
	private final Map modified = new LinkedHashMap();
	private final Map newMessages = new LinkedHashMap();

	public List getValid() {
		return valid;
	}

	public Map getInvalid() {
		return invalid;
	}

	public Map getModified() {
		return modified;
	}

	public Map getNew() {
		return newMessages;
	}

	public int getInvalidSize() {
		return invalid.size();
	}

	public int getModifiedSize() {
		return modified.size();
	}

	public int getNewSize() {
		return newMessages.size();
	}

	public void addValid(Object msg) {
		valid.add(msg);
	}

	/**
	 * Refuses the message for the reason registered under reasonId, its text formatted with args.
	 */
	public void addInvalid(Object msg, int reasonId, Object[] args) {
		Reason reason = Reason.getReason(reasonId);
		String desc = reason == null ? "Rejected by validator, reason " + reasonId : reason.getFormattedDesc(args);
		invalid.put(msg, new Object[] { reason, desc });
	}
}
