package com.brirador.sahara.server.cameron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.brirador.message.Message;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.IMessageProcessor;
import com.brirador.server.FixConnectionConfig;
import com.brirador.server.FixEngineException;
import com.brirador.server.IFixConnectionStatus;
import com.brirador.server.IFixConnectionStatusListener;
import com.brirador.server.MessageSequenceNumberTable;
import com.cameronsystems.fix.socketadapter.advanced.SocketMessage;
import com.cameronsystems.util.text.table.TableSet;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CameronFixConnectionTest {

    private static final String ORDER = "8=FIX.4.2\u000135=D\u000149=ACME\u000156=BROKER\u000111=ORD1\u000155=IBM\u000154=1\u000138=100\u000140=1\u0001";
    private static final String EXECUTION = "8=FIX.4.2\u00019=60\u000135=8\u000134=7\u000149=BROKER\u000156=ACME\u000111=ORD1\u000117=E1\u000139=0\u000110=000\u0001";

    private static class Processor implements IMessageProcessor {
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        final BlockingQueue<Message> rejected = new LinkedBlockingQueue<Message>();

        public void handleIncomingMessageObject(String message) {
            received.add(message);
        }

        public void rejectMessage(Message message) {
            rejected.add(message);
        }
    }

    private static FixConnectionConfig config(int port, Processor processor) {
        FixConnectionConfig config = new FixConnectionConfig();
        config.setConnectionID("CONN1");
        config.setHost("127.0.0.1");
        config.setPort(port);
        config.setMessageProcessor(processor);
        config.setConnectionStatusListener(new IFixConnectionStatusListener() {
            public void statusChanged(IFixConnectionStatus fixConnectionStatus) {
            }
        });
        return config;
    }

    /** Plays the engine: acknowledges the connect, answers stats, and hands on the FIX it gets. */
    private static void playEngine(Socket socket, BlockingQueue<SocketMessage> fromClient) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        while (true) {
            SocketMessage message = SocketMessage.readMessage(in);
            if (message.type_ == 56) {
                new SocketMessage((byte) 65, (String) null, message.ackId_).writeMessage(out);
            } else if (message.type_ == 57) {
                TableSet stats = new TableSet();
                stats.header(new String[] {"#", "TargetCompId", "SenderCompId", "Status", "Blocked", "InSeqNo", "OutSeqNo"});
                stats.add("1", true, new String[] {"BROKER", "ACME", "UP", "N", "8", "2"});
                new SocketMessage((byte) 64, stats.encode(), message.ackId_).writeMessage(out);
            } else {
                fromClient.add(message);
            }
        }
    }

    @Test(timeout = 30000)
    public void orderReachesEngineAndExecutionReachesProcessor() throws Exception {
        final ServerSocket engine = new ServerSocket(0);
        final BlockingQueue<SocketMessage> fromClient = new LinkedBlockingQueue<SocketMessage>();
        final Socket[] peer = new Socket[1];
        Thread engineThread = new Thread() {
            public void run() {
                try {
                    peer[0] = engine.accept();
                    playEngine(peer[0], fromClient);
                } catch (Exception e) {
                    // connection closed
                }
            }
        };
        engineThread.start();
        Processor processor = new Processor();
        CameronFixConnection connection = new CameronFixConnection();
        connection.init(config(engine.getLocalPort(), processor));
        try {
            // the session is known once the engine has answered the stats asked for on connect
            int[] seqNos = new int[2];
            for (int tries = 0; ; tries++) {
                try {
                    connection.getMessageSeqNo("ACME", "BROKER", seqNos);
                    break;
                } catch (FixEngineException e) {
                    if (tries == 100) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            assertEquals(8, seqNos[0]);
            assertEquals(2, seqNos[1]);

            connection.sendMessage(new ZOrder(ORDER, "\u0001"));
            SocketMessage order = fromClient.poll(10, TimeUnit.SECONDS);
            assertEquals(48, order.type_);
            assertEquals("ORD1", order.ackId_);
            assertEquals("ORD1", new ZOrder(new String(order.data_, "ISO-8859-1"), "\u0001").getClOrdID());

            new SocketMessage((byte) 48, EXECUTION, "A7").writeMessage(peer[0].getOutputStream());
            assertEquals(EXECUTION, processor.received.poll(10, TimeUnit.SECONDS));
            SocketMessage ack = fromClient.poll(10, TimeUnit.SECONDS);
            assertEquals(50, ack.type_);
            assertEquals("A7", ack.ackId_);
            assertEquals(7, MessageSequenceNumberTable.getInstance().getMessageSequenceNumber("ACME", "BROKER"));
        } finally {
            connection.shutdown();
            engine.close();
        }
    }

    @Test(timeout = 30000)
    public void orderSentWhileEngineIsDownIsRejected() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        Processor processor = new Processor();
        CameronFixConnection connection = new CameronFixConnection();
        connection.init(config(port, processor));
        try {
            ZOrder order = new ZOrder(ORDER, "\u0001");
            connection.sendMessage(order);
            Message rejected = processor.rejected.poll(5, TimeUnit.SECONDS);
            assertNotNull(rejected);
            assertSame(order, rejected);
        } finally {
            connection.shutdown();
        }
    }
}
