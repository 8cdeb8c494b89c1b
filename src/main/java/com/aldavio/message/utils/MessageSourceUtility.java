package com.aldavio.message.utils;

import com.brirador.message.Message;
import com.aldavio.base.AldavioProcess;

/**
 * Marks messages with the program that made them.
 */
public final class MessageSourceUtility {

	/** The system's own field holding the program that made the message. */
	public static final int INITIATOR_TAG = -971;

	private MessageSourceUtility() {
	}

	/** Marks the message with this process's program, unless it is marked already. */
	public static void setMessageInitiator(Message message) {
		AldavioProcess.ProcessCode processCode = AldavioProcess.getInstance().getProcessCode();
		if (message != null && processCode != null && message.getUserDefinedField(INITIATOR_TAG).length() == 0) {
			message.setUserDefinedField(INITIATOR_TAG, processCode.name());
		}
	}
}
