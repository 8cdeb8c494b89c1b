package com.aldavio.socket.server;

import static org.junit.Assert.assertEquals;

import com.aldavio.message.FixMessageListener;
import com.aldavio.message.OperationMessageListener;
import com.brirador.message.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SocketServerTest {

    private static final String CANCEL = "8=FIX.4.2\u000135=F\u000149=CLIENT\u000156=ACME\u000111=C1\u000141=ORD1\u0001";
    private static final String ORDER = "8=FIX.4.2\u000135=D\u000149=CLIENT\u000156=ACME\u000111=ORD2\u0001";

    @Test(timeout = 20000)
    public void linesReachTheirListenersAndPublishedTextReachesClient() throws Exception {
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        SocketServer server = new SocketServer(port);
        server.addFixMessageListener(new FixMessageListener() {
            public void fixMessageReceived(Message message) {
                received.add(message);
            }
        });
        server.addOperationListener(new OperationMessageListener() {
            public void operationReceived(String operation) {
                received.add(operation);
            }
        });
        server.publish("HELLO");
        server.start();
        Socket client = null;
        try {
            while (client == null) {
                try {
                    client = new Socket("127.0.0.1", port);
                } catch (java.net.ConnectException e) {
                    Thread.sleep(50);
                }
            }
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            // two messages on one line, then an operation
            out.println(CANCEL + ORDER);
            out.println("STATUS");
            assertEquals("C1", ((Message) received.poll(10, TimeUnit.SECONDS)).getClOrdID());
            assertEquals("ORD2", ((Message) received.poll(10, TimeUnit.SECONDS)).getClOrdID());
            assertEquals("STATUS", received.poll(10, TimeUnit.SECONDS));
            assertEquals("HELLO", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
        } finally {
            server.stop();
            if (client != null) {
                client.close();
            }
        }
    }
}
