/*
 * Stand-in for the JBoss remoting-jmx client (the JMX connector for service:jmx:remoting-jmx://host:port
 * URLs). JMXConnectorFactory finds it through META-INF/services; it connects to the standard RMI JMX
 * connector that AppServerStandIn exports at the same host and port.
 */
package standin.appserver;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

public class RemotingJmxConnectorProvider implements JMXConnectorProvider
{
    public JMXConnector newJMXConnector(JMXServiceURL serviceURL, Map<String, ?> environment) throws IOException
    {
        if (!"remoting-jmx".equals(serviceURL.getProtocol()))
        {
            throw new MalformedURLException("Protocol not remoting-jmx: " + serviceURL.getProtocol());
        }
        String address = serviceURL.getHost() + ":" + serviceURL.getPort();
        return JMXConnectorFactory.newJMXConnector(
            new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + address + "/jmxrmi"), environment);
    }
}
