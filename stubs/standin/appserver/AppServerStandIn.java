/*
 * Stand-in for the JBoss application server that hosts the JMS broker (HornetQ) in production.
 * It starts an embedded HornetQ JMS server with the topics the code names, a Netty acceptor where
 * the JNDI stand-in (org.jboss.naming.remote.client.InitialContextFactory) sends remote://host:port,
 * and an RMI JMX connector server where the remoting-jmx stand-in (RemotingJmxConnectorProvider)
 * sends service:jmx:remoting-jmx://host:port. It runs until the process is stopped.
 *
 * Settings (system properties): standin.host (default 127.0.0.1), standin.jms.port (default 4447,
 * the port of the naming provider URL), standin.jmx.port (default 9999). No persistence, no security.
 */
package standin.appserver;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.core.config.impl.ConfigurationImpl;
import org.hornetq.core.remoting.impl.netty.NettyAcceptorFactory;
import org.hornetq.core.remoting.impl.netty.NettyConnectorFactory;
import org.hornetq.core.remoting.impl.netty.TransportConstants;
import org.hornetq.jms.server.config.impl.ConnectionFactoryConfigurationImpl;
import org.hornetq.jms.server.config.impl.JMSConfigurationImpl;
import org.hornetq.jms.server.config.impl.TopicConfigurationImpl;
import org.hornetq.jms.server.embedded.EmbeddedJMS;

public class AppServerStandIn
{
    /** The topics the code looks up as topic/NAME. */
    private static final String[] TOPICS = { "serverPublishTopic", "secondaryTopic", "configTopic" };

    public static void main(String[] args) throws Exception
    {
        String host = System.getProperty("standin.host", "127.0.0.1");
        int jmsPort = Integer.getInteger("standin.jms.port", 4447);
        int jmxPort = Integer.getInteger("standin.jmx.port", 9999);

        Map<String, Object> transport = new HashMap<String, Object>();
        transport.put(TransportConstants.HOST_PROP_NAME, host);
        transport.put(TransportConstants.PORT_PROP_NAME, jmsPort);

        ConfigurationImpl config = new ConfigurationImpl();
        config.setPersistenceEnabled(false);
        // Its lock file, all that is written without persistence, goes to the temporary directory.
        config.setJournalDirectory(new File(System.getProperty("java.io.tmpdir"), "standin-journal").getPath());
        config.setSecurityEnabled(false);
        config.setJMXManagementEnabled(true);
        config.setMessageCounterEnabled(true);
        config.setAcceptorConfigurations(Collections.singleton(
            new TransportConfiguration(NettyAcceptorFactory.class.getName(), transport)));
        config.getConnectorConfigurations().put("netty",
            new TransportConfiguration(NettyConnectorFactory.class.getName(), transport));

        JMSConfigurationImpl jmsConfig = new JMSConfigurationImpl();
        jmsConfig.getConnectionFactoryConfigurations().add(new ConnectionFactoryConfigurationImpl(
            "ConnectionFactory", false, Arrays.asList("netty"), "ConnectionFactory"));
        for (String topic : TOPICS)
        {
            jmsConfig.getTopicConfigurations().add(new TopicConfigurationImpl(topic, "topic/" + topic));
        }

        MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
        final EmbeddedJMS broker = new EmbeddedJMS();
        broker.setConfiguration(config);
        broker.setJmsConfiguration(jmsConfig);
        broker.setMbeanServer(mbeanServer);
        broker.start();

        // The RMI stubs handed to JMX clients carry this host name.
        if (System.getProperty("java.rmi.server.hostname") == null)
        {
            System.setProperty("java.rmi.server.hostname", host);
        }
        // Registry and connector share the port and listen on the host only.
        final InetAddress bindAddress = InetAddress.getByName(host);
        RMIServerSocketFactory socketFactory = new RMIServerSocketFactory()
        {
            public ServerSocket createServerSocket(int port) throws IOException
            {
                return new ServerSocket(port, 50, bindAddress);
            }
        };
        LocateRegistry.createRegistry(jmxPort, null, socketFactory);
        JMXServiceURL jmxURL = new JMXServiceURL("service:jmx:rmi://" + host + ":" + jmxPort
            + "/jndi/rmi://" + host + ":" + jmxPort + "/jmxrmi");
        final JMXConnectorServer jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(jmxURL,
            Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, socketFactory), mbeanServer);
        jmxServer.start();

        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                try
                {
                    jmxServer.stop();
                    broker.stop();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        System.out.println("Application server stand-in running: JMS remote://" + host + ":" + jmsPort
            + ", JMX service:jmx:remoting-jmx://" + host + ":" + jmxPort + ", topics " + Arrays.toString(TOPICS));
        Thread.currentThread().join();
    }
}
