/*
 * Reads the client IDs of durable subscriptions on the fixed topic serverPublishTopic from the
 * application server over JMX. Each getClientIDs call runs initialize to open a fresh connector
 * and create a TopicControl proxy. It then lists the subscriptions, and in finally it calls
 * closeConnector, which clears every static field again. The connection state lives in static
 * fields, so getClientIDs is synchronized on the class to keep concurrent calls from overwriting
 * each other's connector.
 */
package com.brirador.basketserver;

import com.brirador.utils.Log;
import com.brirador.utils.StringUtils;
import com.brirador.utils.jms.JMSJNDIPropertiesUtil;
import com.brirador.utils.properties.PropertyFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.hornetq.api.core.management.ObjectNameBuilder;
import org.hornetq.api.jms.management.TopicControl;

/**
 * Get the JMS client IDs from the Application server using JMX
 * 
 */
public class JMSMetricsUtility
{
	private static final String className="com.brirador.basketserver.JMSMetricsUtility";

	private static ObjectName on;
	private static JMXConnector connector;
	private static MBeanServerConnection mbsc;
	private static TopicControl topicControl;

	private static final String topicName="serverPublishTopic";
	private static final String JMX_URL_PREFIX="service:jmx:remoting-jmx://";
	private static final String JMX_URL_SUFFIX=":9999";

	/**
	 * Errors from close are swallowed. The finally block nulls all four static fields, so the next
	 * initialize starts from nothing even if close failed.
	 */
	private static void closeConnector()
	{
		if(connector!=null) try
		{
			connector.close();
		}
		catch (Throwable e)
		{
			//ignored, the connector is dropped anyway
		}
		finally
		{
			connector=null;
			mbsc=null;
			on=null;
			topicControl=null;
		}
	}

	private static void initialize() throws Exception
	{
		on=ObjectNameBuilder.DEFAULT.getJMSTopicObjectName(topicName);

		PropertyFile props=PropertyFile.getInstance();

		String namingProviderURL=props.getProperty("java.naming.provider.url","localhost");
		String url=JMSJNDIPropertiesUtil.extractIpFromNamingProviderURL(namingProviderURL);

		String jmxURL=JMX_URL_PREFIX+url+JMX_URL_SUFFIX;

		connector=JMXConnectorFactory.connect(new JMXServiceURL(jmxURL),new HashMap());
		mbsc=connector.getMBeanServerConnection();
		// The proxy forwards each TopicControl method call to the topic MBean named by on, through
		// this connection. The final false means it is not treated as a notification broadcaster.
		topicControl=MBeanServerInvocationHandler.newProxyInstance(mbsc,on,TopicControl.class,false);

		if(topicControl!=null)
		{
			Log.notice(className,"initialize()","Successfully established connection to application server.");
		}
		else
		{
			Log.notice(className,"initialize()","Not able to make connection to application server.");

			throw new Exception("Not able to make connection to application server.");
		}
	}

	/**
	 * The third element of a subscription row is taken as the client ID. A row with fewer than
	 * three elements, or a null third element, yields "", which getClientIDs then discards.
	 */
	private static String getClientID(Object [] subscription) throws Exception
	{
		String returnValue=""; //empty string

		if(subscription.length>2&&subscription[2]!=null) // clientid
		{
			returnValue=(subscription[2]).toString();
		}

		return returnValue;
	}

	public synchronized static List<String> getClientIDs() throws Exception
	{
		List<String> clientIDs=new ArrayList<String>();

		try
		{
			// Any exception from connecting or listing propagates to the caller after finally has
			// closed the connector.
			initialize();

			if(topicControl!=null)
			{
				Object [] durableSubscriptions=topicControl.listDurableSubscriptions();

				for(int i=0;i<durableSubscriptions.length;i++)
				{
					// Each entry of the listing is itself an Object array describing one durable
					// subscription.
					Object [] subscription=(Object [])(Object [])durableSubscriptions[i];

					String clientID=getClientID(subscription);

					// Null, empty and whitespace-only IDs are skipped, so the result may be
					// shorter than the subscription list.
					if(!StringUtils.isNullOrWhitespace(clientID))
					{
						clientIDs.add(clientID);
					}
				}
			}
		}
		finally
		{
			closeConnector();
		}

		return clientIDs;
	}
}
