package com.brirador.sahara.server.socket;

import static org.junit.Assert.assertEquals;

import com.brirador.message.CancelReject;
import com.brirador.message.Execution;
import com.brirador.message.IOI;
import com.brirador.message.ListCancelRequest;
import com.brirador.message.ListStatusRequest;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderList;
import com.brirador.message.OrderReplace;
import com.brirador.message.OrderStatus;
import com.brirador.message.RejectMessage;
import com.brirador.message.ZOrder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SocketServerImplTest {

    private static final String ORDER = "8=FIX.4.2\u000135=D\u000149=CLIENT\u000156=ACME\u000111=ORD1\u000155=IBM\u000154=1\u000138=100\u000140=1\u0001";
    private static final String EXECUTION = "8=FIX.4.2\u000135=8\u000149=ACME\u000156=CLIENT\u000111=ORD1\u000117=E1\u000139=0\u0001";

    private static class Recorder implements AldavioMessageListener {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

        public void onOrderEvent(ZOrder order, String clientSocketID) {
            events.add(order);
        }

        public void onClientJoinedEvent(String clientSocketID) {
            events.add(clientSocketID);
        }

        public void onIOIEvent(IOI ioi, String clientSocketID) {
        }

        public void onOrderStatusEvent(OrderStatus orderStatus, String clientSocketID) {
        }

        public void onOrderCancelEvent(OrderCancel orderCancel, String clientSocketID) {
        }

        public void onExecutionEvent(Execution execution, String clientSocketID) {
        }

        public void onCancelRejectEvent(CancelReject cancelReject, String clientSocketID) {
        }

        public void onRejectEvent(RejectMessage reject, String clientSocketID) {
        }

        public void onOrderReplaceEvent(OrderReplace orderReplace, String clientSocketID) {
        }

        public void onOrderListEvent(OrderList orderList, String clientSocketID) {
        }

        public void onListCancelRequestEvent(ListCancelRequest listCancel, String clientSocketID) {
            events.add(listCancel);
        }

        public void onListStatusRequestEvent(ListStatusRequest listStatusRequest, String clientSocketID) {
        }

        public void onClientLeftEvent(String clientSocketID) {
        }
    }

    @Test(timeout = 20000)
    public void orderAndListCancelLinesReachListenerPastAnUnreadableOneAndReplyReachesClient() throws Exception {
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        SocketServer server = SocketServerFactory.getSocketServer();
        Recorder recorder = new Recorder();
        server.addAldavioMessageListener(recorder);
        server.setup(port);
        Socket client = null;
        try {
            while (client == null) {
                try {
                    client = new Socket("127.0.0.1", port);
                } catch (java.net.ConnectException e) {
                    Thread.sleep(50);
                }
            }
            String clientID = (String) recorder.events.poll(10, TimeUnit.SECONDS);
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            out.println(ORDER + "44=1O.5\u0001");
            out.println(ORDER);
            ZOrder order = (ZOrder) recorder.events.poll(10, TimeUnit.SECONDS);
            assertEquals("ORD1", order.getClOrdID());
            assertEquals("CLIENT", order.getSenderCompID());
            out.println("8=FIX.4.2\u000135=K\u000149=CLIENT\u000156=ACME\u000166=L1\u0001");
            ListCancelRequest listCancel = (ListCancelRequest) recorder.events.poll(10, TimeUnit.SECONDS);
            assertEquals("L1", listCancel.getListID());

            server.sendMessage(new Execution(EXECUTION, "\u0001"), clientID);
            String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
            assertEquals("E1", new Execution(line, "\u0001").ExecID);
        } finally {
            server.shutdown();
            if (client != null) {
                client.close();
            }
        }
    }
}
