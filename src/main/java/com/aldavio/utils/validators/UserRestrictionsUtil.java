package com.aldavio.utils.validators;

import com.brirador.message.SymbolMessage;
import com.brirador.utils.Log;
import com.aldavio.configuration.Config;

import java.util.List;

/**
 * The symbols users may not trade: configuration "/User Restrictions", one instance per user,
 * whose setting "Restricted Symbols" lists them.
 */
public class UserRestrictionsUtil {
	private static final String CLASSNAME = UserRestrictionsUtil.class.getName();
	/** The system tag the server stamps with the sub ID of the user who sent a message. */
	private static final int USER_SUBID_TAG = -970;

	private static final ConfigCache restrictions = new ConfigCache("/User Restrictions");

	/** The user of the message: the sub ID stamped on it, else its SenderSubID. */
	public static String getUser(SymbolMessage message) {
		String user = message.getUserDefinedField(USER_SUBID_TAG);
		return user == null ? message.SenderSubID : user;
	}

	/**
	 * False when the symbol is restricted for the message's user. A restriction that cannot be
	 * read is logged and lets the message through.
	 */
	public static boolean isValid(SymbolMessage message) {
		String user = getUser(message);
		if (user == null) {
			return true;
		}
		try {
			Config config = restrictions.get(user);
			Config symbols = config == null ? null : config.getChild("Restricted Symbols");
			return symbols == null || !(symbols.getValue() instanceof List) || !((List<?>) symbols.getValue()).contains(message.getSymbol());
		} catch (Exception e) {
			Log.error(CLASSNAME, "isValid", "Unable to read the restrictions of " + user, e);
			return true;
		}
	}
}
