package com.brirador.sahara.server.buffered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirador.message.Message;
import com.brirador.message.ZOrder;
import com.brirador.server.CompIDPair;
import com.brirador.server.FixConnectionConfig;
import com.brirador.server.IFixConnection;
import com.brirador.server.IFixEventListener;
import com.brirador.server.IFixStatusController;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

public class BufferedFixConnectionTest {

    private static final String ORDER = "8=FIX.4.2\u000135=D\u000149=ACME\u000156=BROKER\u000111=ORD1\u000155=IBM\u000154=1\u000138=100\u000140=1\u0001";

    /** The wrapped driver: the engine refuses the first send and takes the later ones. */
    public static class FlakyFixConnection implements IFixConnection {
        static final List<String> attempts = new CopyOnWriteArrayList<String>();
        static final List<Message> sent = new CopyOnWriteArrayList<Message>();

        public boolean sendMessage(Message message) {
            attempts.add(message.isPossResend() ? "resend" : "send");
            if (attempts.size() == 1) {
                return false;
            }
            sent.add(message);
            return true;
        }

        public void init(FixConnectionConfig fixConnectionConfig) {
        }

        public void shutdown() {
        }

        public void connectTarget(String localCompID, String remoteCompID) {
        }

        public void disconnectTarget(String localCompID, String remoteCompID) {
        }

        public void endOfDay(String localCompID, String remoteCompID) {
        }

        public void getMessageSeqNo(String localCompID, String remoteCompID, int[] msgseqno) {
        }

        public void setInboundMessageSeqNo(String localCompID, String remoteCompID, int inbound) {
        }

        public void setOutboundMessageSeqNo(String localCompID, String remoteCompID, int outbound) {
        }

        public void requestStatusUpdate() {
        }

        public void setFixEventListener(IFixEventListener fixEventListener) {
        }

        public void addStatusController(CompIDPair compIDPair, IFixStatusController statusController) {
        }

        public void removeStatusController(CompIDPair compIDPair) {
        }
    }

    private BufferedFixConnection connection;

    @Before
    public void setUp() {
        FlakyFixConnection.attempts.clear();
        FlakyFixConnection.sent.clear();
        FixConnectionConfig config = new FixConnectionConfig();
        Properties properties = new Properties();
        properties.setProperty("BUFFERED_FIX_CON_CLASSNAME", FlakyFixConnection.class.getName());
        config.setProperties(properties);
        connection = new BufferedFixConnection();
        connection.init(config);
    }

    @Test(timeout = 20000)
    public void failedSendIsResentAsPossResend() throws Exception {
        assertTrue(connection.sendMessage(new ZOrder(ORDER, "\u0001")));
        while (FlakyFixConnection.sent.isEmpty()) {
            Thread.sleep(50);
        }
        assertEquals("[send, resend]", FlakyFixConnection.attempts.toString());
        assertEquals("ORD1", FlakyFixConnection.sent.get(0).getClOrdID());
    }

    @Test(timeout = 20000)
    public void shutdownPublishesQueuedMessagesAndReturns() throws Exception {
        connection.sendMessage(new ZOrder(ORDER, "\u0001"));
        while (FlakyFixConnection.attempts.isEmpty()) {
            Thread.sleep(10);
        }
        connection.shutdown();
        assertEquals(1, FlakyFixConnection.sent.size());
    }

    /** Two sessions, their queue threads idle: shutdown ends both and returns. */
    @Test(timeout = 20000)
    public void shutdownReturnsWithTwoIdleSessions() throws Exception {
        connection.sendMessage(new ZOrder(ORDER, "\u0001"));
        connection.sendMessage(new ZOrder(ORDER.replace("56=BROKER", "56=OTHER"), "\u0001"));
        while (FlakyFixConnection.sent.size() < 2) {
            Thread.sleep(50);
        }
        connection.shutdown();
    }
}
