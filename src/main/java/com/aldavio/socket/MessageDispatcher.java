package com.aldavio.socket;

import com.aldavio.message.FixMessageListener;
import com.aldavio.message.OperationMessageListener;
import com.aldavio.message.ParsingResult;
import com.brirador.message.FixDataFactory;
import com.brirador.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns the lines read from a socket into what they hold and hands it to the listeners. A line
 * with SOH-delimited fields holds FIX messages, one or more, each from its 8= on; any other line
 * is an operation.
 */
public class MessageDispatcher {

	private static final String SOH = Message.SOH;

	private final FixDataFactory factory;
	private final List<FixMessageListener> fixListeners = new CopyOnWriteArrayList<FixMessageListener>();
	private final List<OperationMessageListener> operationListeners = new CopyOnWriteArrayList<OperationMessageListener>();

	public MessageDispatcher(FixDataFactory factory) {
		this.factory = factory;
	}

	public void addFixListener(FixMessageListener listener) {
		fixListeners.add(listener);
	}

	public void addOperationListener(OperationMessageListener listener) {
		operationListeners.add(listener);
	}

	/**
	 * One result per message or operation of the line. A message that cannot be parsed, or whose
	 * type the system does not handle, gives a result with its error and reaches no listener.
	 */
	public ParsingResult<?>[] dispatch(String line) {
		if (line.indexOf(SOH) < 0) {
			for (OperationMessageListener listener : operationListeners) {
				listener.operationReceived(line);
			}
			return new ParsingResult<?>[] {new ParsingResult<String>(line, line)};
		}
		List<ParsingResult<?>> results = new ArrayList<ParsingResult<?>>();
		int start = 0;
		while (start < line.length()) {
			int next = line.indexOf(SOH + "8=", start);
			int end = next < 0 ? line.length() : next + 1;
			results.add(dispatchMessage(line.substring(start, end)));
			start = end;
		}
		return results.toArray(new ParsingResult<?>[results.size()]);
	}

	private ParsingResult<?> dispatchMessage(String raw) {
		Message message;
		try {
			message = factory.createMessage(raw, SOH);
		} catch (RuntimeException e) {
			return ParsingResult.withError(raw, e.toString());
		}
		if (message == null) {
			return ParsingResult.withError(raw, "Unknown message type");
		}
		for (FixMessageListener listener : fixListeners) {
			listener.fixMessageReceived(message);
		}
		return new ParsingResult<Message>(raw, message);
	}
}
