package com.aldavio.message;

import com.brirador.message.Message;

/**
 * Receives the FIX messages read from a socket.
 */
public interface FixMessageListener {

	void fixMessageReceived(Message message);
}
