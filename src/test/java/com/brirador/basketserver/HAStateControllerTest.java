/*
 * Runs two HAStateControllers on loopback, each given the two free ports in opposite order, and
 * polls their Recorders for up to 20 s until a is PRIMARY and b is SECONDARY.
 */
package com.brirador.basketserver;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class HAStateControllerTest {

    /**
     * Keeps only the latest state of its own node; the field is volatile so the polling test
     * thread sees what stateChanged writes.
     */
    private static class Recorder implements HAStateControllerListener {
        volatile HAState state = HAState.UNKNOWN;

        public void stateChanged(HAState thisNodeState, HAState otherNodeState) {
            state = thisNodeState;
        }

        public void handleNotice(String message) {
        }

        public void handleNotice(Throwable t) {
        }
    }

    /**
     * Binds port 0 so the OS picks a free port, then releases it for the controller to use.
     */
    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    @Test
    public void twoControllersOnLoopbackElectOnePrimary() throws Exception {
        int portA = freePort();
        int portB = freePort();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        Recorder a = new Recorder();
        Recorder b = new Recorder();
        new HAStateController("127.0.0.1", portB, portA, loopback, 100, 5000, 1000, 120000, a);
        // Gives a a head start, so a is the controller that started first.
        Thread.sleep(20);
        new HAStateController("127.0.0.1", portA, portB, loopback, 100, 5000, 1000, 120000, b);

        long end = System.currentTimeMillis() + 20000;
        // The loop ends on the expected pair or at the deadline; the assertions below then show
        // which state was wrong.
        while ((a.state != HAState.PRIMARY || b.state != HAState.SECONDARY) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // the controller that started first wins
        assertEquals(HAState.PRIMARY, a.state);
        assertEquals(HAState.SECONDARY, b.state);
    }
}
