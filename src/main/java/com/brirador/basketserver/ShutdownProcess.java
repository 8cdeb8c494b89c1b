package com.brirador.basketserver;

import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.IFixConnection;
import com.brirador.utils.Log;
import com.brirador.utils.jms.JMSSource;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.tools.support.NetworkTester;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 *  Listens to socket connection for shutdown event and 
 * performs shutdown.
 */
public class ShutdownProcess {
    private ListenerThread listenerThread;
    private boolean shutdownInProgress = false;
    private String className = "ShutdownProcess";
    
    /**
     * Constructor
     */
    public ShutdownProcess() {
        init();
    }
    
    // Initializes instance fields.
    private void init() {
        Log.notice(className, "init", "Starting listener(shutdown) thread..");
        listenerThread = new ListenerThread();
        listenerThread.start();
    }
    
    /**
     * Does the shutdown process like shutting down fix, JMS, RMI,
     * processing queued messages, locking baskets etc. in order to make a clean shutdown.
     * Always exits the VM afterwards.
     */
    public void shutdown() {
        try {
            ZConnection zconn = ZConnection.getInstance();
            Log.notice(className, "shutdown", "shutting down...");

          // lock all baskets
          Log.notice(className, "shutdown", "Locking all baskets...");
          ServerSideProcessor.getInstance().lockAll();

            // shut down RMI
            Log.notice(className, "shutdown", "shutting down RMI driver...");
            ServerSideConnection.getProtocolDriver().shutDownRMI();

            // shut down FIX
            Log.notice(className, "shutdown", "shutting down fix connection...");
            IFixConnection fixConnection = zconn.getFixConnection();
            if (fixConnection != null) {
                fixConnection.shutdown();
            }

            // process all messages in the queue
            Log.notice(className, "shutdown", "messages in queue:" + zconn.getNotifier().messageCount());
            Log.notice(className, "shutdown", "processing messages in queue...");
            zconn.getNotifier().processAll();
            Log.notice(className, "shutdown", "messages in queue:" + zconn.getNotifier().messageCount());

            //shut down JMS
            Log.notice(className, "shutdown", "shutting down JMS driver...");
            ServerSideConnection.getProtocolDriver().shutDownJMS();

            Log.notice(className, "shutdown", "disposing JMS source...");
            JMSSource.getInstance().dispose();

            NetworkTester.stopListeners();
            

            //Stop listening for further shutdown messages
            Log.notice(className, "shutdown", "killing listener thread");
            if (listenerThread != null) {
            listenerThread.kill();
            }

            Log.notice(className, "shutdown", "shut down complete");
        } catch (Throwable t) {
          Log.notice(className, "shutdown", "IMPROPER SHUTDOWN");
          Log.error(className, "shutdown", t);
        } finally {
          System.exit(0);
        }
    }
    
    // Invoked by listener thread, performs shutdown.
    private void onMessage(String message) {
        Log.notice(className, "onMessage", "Message received:" + message);
        if (message.equals(ShutdownSocketClient.shutdownMessage) && !shutdownInProgress) {
            shutdownInProgress = true;
            shutdown();
        }
    }
    
    /**
     * Listener thread that accepts connection and listens for shutdown message. 
     * Also obtains the port to listen from the property file.
     */    
    class ListenerThread extends Thread {
        private ServerSocket serverSocket;
        private Socket socket;
        private volatile boolean isAlive;
        
        public void run() {
            isAlive = true;
            
            try {
                final int port = 
                    PropertyFile.getInstance().getBasketServerShutdownPort(7777);
                // Only this machine may send the shutdown, unless BasketServer_SHUTDOWN_HOST names
                // another address of it to listen on.
                serverSocket = new ServerSocket(port, 50,
                    InetAddress.getByName(PropertyFile.getInstance().getString("BasketServer_SHUTDOWN_HOST", "localhost")));
                Log.notice(className, "run", "Shutdown process is listening on port:" + port);
                while (isAlive) {
                    socket = serverSocket.accept();
                    try {
                        InputStream is = socket.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        String inputString = null;
                        while ((inputString = br.readLine()) != null) {
                            onMessage(inputString);
                        }
                        is.close();
                    } catch (IOException ex) {
                        Log.error(className, "run", ex);
                    } finally {
                        try {
                            socket.close();
                        } catch (IOException ex) {}
                    }
                }
            } catch (IOException ie) {
                if (isAlive) {
                    Log.error(className, "run", ie);
                }
            }
        }
        
        //Stops the listener thread.
        public void kill() {
            isAlive = false;
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException ex) {}
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {}
            }
        }
    }
}
