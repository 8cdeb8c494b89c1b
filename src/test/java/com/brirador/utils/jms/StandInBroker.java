package com.brirador.utils.jms;

import com.brirador.utils.properties.PropertyFile;

import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.Properties;

import standin.appserver.AppServerStandIn;

/**
 * Runs the application-server stand-in in this JVM (surefire gives each test class its own) on a
 * free JMS port, and points the property file's naming provider at it.
 */
public class StandInBroker {

    public static void start(int jmxPort, Properties settings) throws Exception {
        int jmsPort = freePort();
        System.setProperty("standin.jms.port", Integer.toString(jmsPort));
        System.setProperty("standin.jmx.port", Integer.toString(jmxPort));
        // A one-element array lets the anonymous thread hand its exception back to this method.
        final Exception[] failure = new Exception[1];
        Thread thread = new Thread("stand-in") {
            public void run() {
                try {
                    AppServerStandIn.main(new String[0]);
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        // The JMX connector is bound last.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            // Checked on each pass, so a failed start is thrown at once instead of after the full
            // 60 seconds.
            if (failure[0] != null) {
                throw failure[0];
            }
            try {
                LocateRegistry.getRegistry("127.0.0.1", jmxPort).lookup("jmxrmi");
                break;
            } catch (Exception notYet) {
                // Past the deadline, the last lookup failure is thrown to the caller.
                if (System.currentTimeMillis() > end) {
                    throw notYet;
                }
            }
        }
        // Changes the caller's Properties object, which is then handed to PropertyFile.
        settings.setProperty("java.naming.provider.url", "remote://127.0.0.1:" + jmsPort);
        PropertyFile.getInstance().init(settings);
    }

    /**
     * Asks the system for a port, closes the socket and returns the port's number.
     */
    public static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
