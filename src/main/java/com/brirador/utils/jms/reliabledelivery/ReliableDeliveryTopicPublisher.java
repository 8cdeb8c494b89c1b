package com.brirador.utils.jms.reliabledelivery;

import com.brirador.utils.properties.PropertyFile;

import java.io.File;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * Publishes ReliableDeliveryMessages through a reliable delivery Server, which numbers, stores and
 * sends them to the connected clients. Property "filter" = "N" sends a message to every client
 * but its "originator"; a property named after a client with value "Y" sends it to that client
 * (as the server's JMS selector does).
 */
public class ReliableDeliveryTopicPublisher implements TopicPublisher {
	private Server server;

	/**
	 * Starts the server on the first port of RELIABLE_MESSAGING_PORT, keeping up to
	 * RELIABLE_MESSAGING_MAX_MESSAGES (default 10000) messages in memory and all of the last hours
	 * in RELIABLE_MESSAGING_DIR (default &lt;data dir&gt;/reliabledelivery).
	 */
	public synchronized void initServer() throws Throwable {
		PropertyFile propertyFile = PropertyFile.getInstance();
		int port = Integer.parseInt(propertyFile.getProperty("RELIABLE_MESSAGING_PORT").split(",")[0].trim());
		String path = propertyFile.getProperty("RELIABLE_MESSAGING_DIR", propertyFile.getDataDir() + File.separator + "reliabledelivery");
		int maxMessageCount = Integer.parseInt(propertyFile.getProperty("RELIABLE_MESSAGING_MAX_MESSAGES", "10000"));
		server = new Server(port, path, maxMessageCount);
		server.start();
	}

	public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		ReliableDeliveryMessage reliableDeliveryMessage = (ReliableDeliveryMessage) message;
		CachedMessage cachedMessage = new CachedMessage(reliableDeliveryMessage.toByteArray(),
				"N".equals(reliableDeliveryMessage.getStringProperty("filter")),
				reliableDeliveryMessage.getStringProperty("originator"), reliableDeliveryMessage.getTargets());
		try {
			server.publishMessage(cachedMessage);
		} catch (Throwable t) {
			JMSException exception = new JMSException("Failed to publish: " + t);
			if (t instanceof Exception) {
				exception.setLinkedException((Exception) t);
			}
			throw exception;
		}
	}

	public void publish(Message message) throws JMSException {
		publish(message, 0, 0, 0);
	}

	public void publish(Topic topic, Message message) throws JMSException {
		publish(message, 0, 0, 0);
	}

	public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		publish(message, deliveryMode, priority, timeToLive);
	}

	public void send(Message message) throws JMSException {
		publish(message, 0, 0, 0);
	}

	public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		publish(message, deliveryMode, priority, timeToLive);
	}

	public void send(Destination destination, Message message) throws JMSException {
		publish(message, 0, 0, 0);
	}

	public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		publish(message, deliveryMode, priority, timeToLive);
	}

	public Topic getTopic() throws JMSException {
		return null;
	}

	public Destination getDestination() throws JMSException {
		return null;
	}

	public void setDisableMessageID(boolean value) throws JMSException {
	}

	public boolean getDisableMessageID() throws JMSException {
		return false;
	}

	public void setDisableMessageTimestamp(boolean value) throws JMSException {
	}

	public boolean getDisableMessageTimestamp() throws JMSException {
		return false;
	}

	public void setDeliveryMode(int deliveryMode) throws JMSException {
	}

	public int getDeliveryMode() throws JMSException {
		return 0;
	}

	public void setPriority(int priority) throws JMSException {
	}

	public int getPriority() throws JMSException {
		return 0;
	}

	public void setTimeToLive(long timeToLive) throws JMSException {
	}

	public long getTimeToLive() throws JMSException {
		return 0;
	}

	public void close() throws JMSException {
	}
}
