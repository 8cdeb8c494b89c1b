package com.aldavio.library.util;

import com.brirador.utils.properties.PropertyFile;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * One JMS topic looked up through JNDI ("ConnectionFactory" and the topic name), with a session to
 * publish on and subscribe to it. Messages arrive after start().
 */
public class JMSTopic {
	private final TopicConnection connection;
	private final TopicSession session;
	private final Topic topic;
	private TopicPublisher publisher;
	private boolean noLocal;

	/**
	 * jndiProperties may be null: the JNDI factory is then java.naming.factory.initial of the
	 * property file (by default the application server's remote naming client), and namingProvider
	 * is the provider URL.
	 */
	public JMSTopic(String topicName, String namingProvider, Properties jndiProperties) throws NamingException, JMSException {
		Properties environment = new Properties();
		if (jndiProperties != null) {
			environment.putAll(jndiProperties);
		} else {
			environment.setProperty(Context.INITIAL_CONTEXT_FACTORY, PropertyFile.getInstance().getProperty(Context.INITIAL_CONTEXT_FACTORY,
					"org.jboss.naming.remote.client.InitialContextFactory"));
		}
		if (namingProvider != null) {
			environment.setProperty(Context.PROVIDER_URL, namingProvider);
		}
		InitialContext context = new InitialContext(environment);
		try {
			TopicConnectionFactory factory = (TopicConnectionFactory) context.lookup("ConnectionFactory");
			topic = (Topic) context.lookup(topicName);
			connection = factory.createTopicConnection();
			session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		} finally {
			context.close();
		}
	}

	public TopicSession getTopicSession() {
		return session;
	}

	/**
	 * Whether subscribe() leaves out the messages this connection publishes.
	 */
	public void setNoLocal(boolean noLocal) {
		this.noLocal = noLocal;
	}

	public void subscribe(MessageListener listener) throws JMSException {
		TopicSubscriber subscriber = session.createSubscriber(topic, null, noLocal);
		subscriber.setMessageListener(listener);
	}

	public synchronized void publish(Message message) throws JMSException {
		if (publisher == null) {
			publisher = session.createPublisher(topic);
		}
		publisher.publish(message);
	}

	/**
	 * Publishes a reply on the topic, correlated to the request by the request's message ID.
	 */
	public void publishReply(Message reply, Message request) throws JMSException {
		reply.setJMSCorrelationID(request.getJMSMessageID());
		publish(reply);
	}

	public void start() throws JMSException {
		connection.start();
	}

	public void stop() throws JMSException {
		connection.close();
	}
}
