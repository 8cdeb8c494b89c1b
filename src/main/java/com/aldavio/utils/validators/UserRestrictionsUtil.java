package com.aldavio.utils.validators;

import com.brirador.message.SymbolMessage;

/**
 * Which user sends a message, and whether that user may send it. No restriction is kept anywhere
 * in the system, so every user may send orders, replaces and cancels of every symbol.
 */
public class UserRestrictionsUtil {
	/** The system tag the server stamps with the sub ID of the user who sent a message. */
	private static final int USER_SUBID_TAG = -970;

	/** The user of the message: the sub ID stamped on it, else its SenderSubID. */
	public static String getUser(SymbolMessage message) {
		String user = message.getUserDefinedField(USER_SUBID_TAG);
		return user.length() == 0 ? message.SenderSubID : user;
	}

	public static boolean isValid(SymbolMessage message) {
		return true;
	}
}
