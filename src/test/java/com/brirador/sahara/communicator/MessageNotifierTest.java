package com.brirador.sahara.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class MessageNotifierTest {

    @Test(timeout = 10000)
    public void blockedPartWaitsAndBusyPartCannotBeBlocked() throws Exception {
        final MessageNotifier notifier = new MessageNotifier();
        final List<String> delivered = new CopyOnWriteArrayList<String>();
        final CountDownLatch inDelivery = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        notifier.start();

        assertTrue(notifier.blockInboxMessages());
        assertFalse(notifier.blockInboxMessages());
        notifier.addMessage(MessageNotifier.Kind.INBOX, null, new Runnable() {
            public void run() {
                delivered.add("inbox");
            }
        });
        Thread.sleep(200);
        assertEquals(1, notifier.messageCount());
        notifier.unblockInboxMessages();

        notifier.addMessage(MessageNotifier.Kind.BASKET, "B1", new Runnable() {
            public void run() {
                inDelivery.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
                delivered.add("B1");
            }
        });
        inDelivery.await();
        assertEquals("[inbox]", delivered.toString());
        assertFalse(notifier.blockBasketMessages("B1"));
        assertTrue(notifier.blockBasketMessages("B2"));
        release.countDown();
        while (!notifier.blockBasketMessages("B1")) {
            Thread.sleep(10);
        }
        assertEquals("[inbox, B1]", delivered.toString());
    }
}
