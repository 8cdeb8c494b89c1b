/*
 * Stand-in for the JBoss remote naming client (JNDI factory for remote://host:port provider URLs).
 * The context it returns serves the names the code looks up: "ConnectionFactory" and "topic/NAME",
 * as HornetQ client objects reaching, over Netty, the broker at the host and port of the provider URL
 * (standin.appserver.AppServerStandIn listens there; default port 4447). list("") asks the broker for
 * its topics. Everything else is not supported.
 */
package org.jboss.naming.remote.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueRequestor;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.core.management.ResourceNames;
import org.hornetq.api.jms.HornetQJMSClient;
import org.hornetq.api.jms.JMSFactoryType;
import org.hornetq.api.jms.management.JMSManagementHelper;
import org.hornetq.core.remoting.impl.netty.NettyConnectorFactory;
import org.hornetq.core.remoting.impl.netty.TransportConstants;
import org.hornetq.jms.client.HornetQConnectionFactory;
import org.hornetq.jms.client.HornetQTopic;

public class InitialContextFactory implements javax.naming.spi.InitialContextFactory
{
    private static final String CONNECTION_FACTORY = "ConnectionFactory";
    private static final String TOPIC_PREFIX = "topic/";

    public Context getInitialContext(final Hashtable<?, ?> environment) throws NamingException
    {
        Object url = environment == null ? null : environment.get(Context.PROVIDER_URL);
        if (url == null)
        {
            throw new NamingException(Context.PROVIDER_URL + " not set");
        }
        // remote://host:port; of a comma list only the first is used
        String address = url.toString().split(",")[0].trim();
        if (address.startsWith("remote://"))
        {
            address = address.substring("remote://".length());
        }
        int colon = address.lastIndexOf(':');
        Map<String, Object> transport = new HashMap<String, Object>();
        transport.put(TransportConstants.HOST_PROP_NAME, colon < 0 ? address : address.substring(0, colon));
        transport.put(TransportConstants.PORT_PROP_NAME, colon < 0 ? 4447 : Integer.parseInt(address.substring(colon + 1)));
        final TransportConfiguration connector = new TransportConfiguration(NettyConnectorFactory.class.getName(), transport);

        InvocationHandler handler = new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                String name = method.getName();
                if (name.equals("lookup"))
                {
                    return lookup(connector, args[0].toString());
                }
                if (name.equals("list") && args[0].toString().isEmpty())
                {
                    return list(connector);
                }
                if (name.equals("getEnvironment"))
                {
                    return new Hashtable<Object, Object>(environment);
                }
                if (name.equals("close"))
                {
                    return null;
                }
                throw new OperationNotSupportedException(name);
            }
        };
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class }, handler);
    }

    private static Object lookup(TransportConfiguration connector, String name) throws NamingException
    {
        if (name.equals(CONNECTION_FACTORY))
        {
            return HornetQJMSClient.createConnectionFactoryWithoutHA(JMSFactoryType.CF, connector);
        }
        // Any non-empty name after topic/ yields a topic object built on the client without asking
        // the broker whether it exists, unlike the JBoss remote naming client, which looks each
        // name up on the server and throws NameNotFoundException for a name not bound there.
        if (name.startsWith(TOPIC_PREFIX) && name.length() > TOPIC_PREFIX.length())
        {
            return HornetQJMSClient.createTopic(name.substring(TOPIC_PREFIX.length()));
        }
        throw new NameNotFoundException(name);
    }

    /** The connection factory and the topics the broker has, asked through its management queue. */
    private static NamingEnumeration<NameClassPair> list(TransportConfiguration connector) throws NamingException
    {
        List<NameClassPair> names = new ArrayList<NameClassPair>();
        names.add(new NameClassPair(CONNECTION_FACTORY, HornetQConnectionFactory.class.getName()));
        try
        {
            QueueConnection connection = HornetQJMSClient.createConnectionFactoryWithoutHA(JMSFactoryType.CF, connector)
                .createQueueConnection();
            try
            {
                QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                QueueRequestor requestor = new QueueRequestor(session, HornetQJMSClient.createQueue("hornetq.management"));
                connection.start();
                Message request = session.createMessage();
                JMSManagementHelper.putAttribute(request, ResourceNames.JMS_SERVER, "topicNames");
                for (Object topic : (Object[]) JMSManagementHelper.getResult(requestor.request(request)))
                {
                    names.add(new NameClassPair(TOPIC_PREFIX + topic, HornetQTopic.class.getName()));
                }
            }
            finally
            {
                connection.close();
            }
        }
        catch (Exception e)
        {
            NamingException ne = new NamingException("Cannot list: " + e.getMessage());
            ne.setRootCause(e);
            throw ne;
        }
        final Iterator<NameClassPair> iterator = names.iterator();
        return new NamingEnumeration<NameClassPair>()
        {
            public boolean hasMore()
            {
                return iterator.hasNext();
            }

            public boolean hasMoreElements()
            {
                return iterator.hasNext();
            }

            public NameClassPair next()
            {
                return iterator.next();
            }

            public NameClassPair nextElement()
            {
                return iterator.next();
            }

            public void close()
            {
            }
        };
    }
}
