/*
 * Lets an authorized client stop the Basket Server and publishes a property map as a JMS object
 * message on a configuration topic. shutdown checks isClientAllowed, then starts a background
 * thread that waits one second and runs ShutdownProcess.shutdown; it returns null when the stop is
 * scheduled and an error string when the client is refused. publishShutDownMessage builds the
 * JMSTopic and session on its first call through initJMSTopic, and later calls reuse the
 * jmsTopicObject and session fields.
 */
package com.aldavio.shutdown.service;

import com.brirador.basketserver.ShutdownProcess;
import com.brirador.utils.Log;
import com.brirador.utils.jms.JMSJNDIPropertiesUtil;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.library.util.JMSTopic;
import com.aldavio.library.util.StringUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;

import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class BasketServerShutdownProcess extends AbstractShutdownProcess {

	private Topic topic;
	private TopicConnection conn;
	private JMSTopic jmsTopicObject = null;
	private TopicSession session;
	/**
	 * The same name is used to build the JMSTopic and in the publish log line.
	 */
	private static final String topicName = "topic/configTopic";
	/**
	 * createObjectMessage first sets this string as the message body, but publishShutDownMessage
	 * then replaces it with the property map through setObject.
	 */
	public static String PUBLISHER_ID = "BasketServerShutdownProcess";

	public BasketServerShutdownProcess() {
	}

	@Override
	public String shutdown() throws Exception {
		Log.notice(this.getClass().getName(), "shutdown", "Recieved Signal to shutdown Basket Server");

		if (isClientAllowed()) {

			// shutdown returns at once while this thread waits one second before stopping the
			// server, so the caller gets its null result first.
			new Thread() {
				@Override
				public void run() {
					try {
						sleep(1000);
					} catch (InterruptedException ie) {
					}
					ShutdownProcess shutdownProcess = new ShutdownProcess();
					Log.notice(getClass().getName(), "shutdown", "Shutting down Basket Server...");
					shutdownProcess.shutdown();
				}
			}.start();
		} else {
			String error = "Client is not Authorized to Intiate Shutdown Process";
			Log.notice(this.getClass().getName(), "shutdown", error);
			return error;// Shutdown Client not listed in allowed Client List.
		}

		/** We return null value unless there are error to display to customer **/
		return null;
	}

	/**
	 * The first call runs initJMSTopic, and later calls reuse the same JMSTopic and session. The
	 * map must be Serializable at runtime, or the cast throws ClassCastException.
	 */
	public void publishShutDownMessage(Map<String, Object> properties) throws Exception {
		// session stays null until initJMSTopic finishes, so a failed initialization is tried
		// again on the next publish.
		if (session == null) {
			initJMSTopic();
		}
		ObjectMessage om = session.createObjectMessage(PUBLISHER_ID);
		om.setObject((Serializable) properties);
		jmsTopicObject.publish(om);
		Log.debug("BasketServerShutdownProcess", "publishShutDownMessage",
				"Published shut down message to topic :" + topicName);

	}

	private void initJMSTopic() throws Exception {
		String configuredNamingProvider = PropertyFile.getInstance().getNamingProvider();
		
		// A null or empty naming provider ends initialization with an exception before any JMS
		// object is created.
		if (StringUtils.nullOrEmpty(configuredNamingProvider)) {
			Log.error("BasketServerShutdownProcess", "initJMSTopic()", "Naming Provider not available ");
			throw new Exception("Can not initialize JMS Topic in BasketServerShutdownProcess."
					+ "Naming provider url not available");
		}
		String convertedNamingProvider = JMSJNDIPropertiesUtil.convertNamingProviderURL(configuredNamingProvider);

		Properties props = new Properties();
		props.setProperty("java.naming.factory.initial", "org.jboss.naming.remote.client.InitialContextFactory");
		props.setProperty("java.naming.provider.url", (StringUtils.nullOrEmpty(convertedNamingProvider)) ? JMSJNDIPropertiesUtil
				.convertNamingProviderURL(configuredNamingProvider) : convertedNamingProvider);

		// The converted provider URL is the one handed to JMSTopic, and the session it returns is
		// kept for all later messages.
		jmsTopicObject = new JMSTopic(topicName, convertedNamingProvider, null);
		session = jmsTopicObject.getTopicSession();
	}

}
