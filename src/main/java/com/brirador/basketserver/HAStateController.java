/*
 * Elects this node's HA role against one peer by trading heartbeats over TCP. Each open socket,
 * whether dialled out to the peer or accepted on listenPort, carries frames of startup time and
 * state code in both directions. Four endless threads share the work: sending heartbeats,
 * dialling, accepting, and a timed main loop that handles silence and network loss. STATE_MONITOR
 * guards the role fields, and every change is reported to the listener from whichever thread made
 * it. Ties are broken by the earlier startup time and then by comparing address strings.
 */
package com.brirador.basketserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class HAStateController {

    /**
     * Each worker thread re-runs its loop forever; a Throwable is passed to onNotice and the loop
     * restarts at once.
     */
    private class MainThread extends Thread {

        @Override
        public void run() {
            while (true) {
                try {
                    mainLoop();
                } catch (Throwable t) {
                    onNotice(t);
                }
            }
        }

    }

    private class ListenerThread extends Thread {

        @Override
        public void run() {
            while (true) {
                try {
                    listenerLoop();
                } catch (Throwable t) {
                    onNotice(t);
                }
            }
        }

    }

    private class ConnectThread extends Thread {

        @Override
        public void run() {
            while (true) {
                try {
                    connectLoop();
                } catch (Throwable t) {
                    onNotice(t);
                }
            }
        }

    }

    private class SendHeartbeatThread extends Thread {

        @Override
        public void run() {
            while (true) {
                try {
                    sendHeartbeatLoop();
                } catch (Throwable t) {
                    onNotice(t);
                }
            }
        }

    }

    /**
     * Guards state, otherNodeState, lastHeartbeatReceived, lostNetworkConnectivity and
     * unpluggedTime across the main, listener, connect and heartbeat threads.
     */
    private Object STATE_MONITOR = new Object();

    private HAState state;

    /**
     * The peer's last reported state. It is set to UNKNOWN when there are no streams or its
     * heartbeats are older than heartbeatsTimeout.
     */
    private HAState otherNodeState;

    private String localHost;

    private String stateControllerIP;

    private int stateControllerPort;

    private HAStateControllerListener listener;

    private long heartbeatDuration;

    private int pingTimeout;

    /**
     * Connectivity is judged only by whether this address answers isReachable within pingTimeout.
     */
    private InetAddress wellKnownIP;

    private int listenPort;

    /**
     * Sent in every heartbeat and compared with the peer's value; the earlier starter wins
     * promotion.
     */
    private long startUpTime;

    private long heartbeatsTimeout;

    private long lastHeartbeatReceived;

    /**
     * While unplugged this is reset on every failed ping, so after recovery it measures time since
     * the last failed ping.
     */
    private long lostNetworkConnectivity;

    private long unpluggedTimeout;

    /**
     * Set once when entering an unplugged state, so it measures the total time unplugged against
     * unpluggedTimeout.
     */
    private long unpluggedTime;

    /**
     * Holds one stream per live socket in either direction; an empty list means no peer connection
     * is known.
     */
    private List<DataOutputStream> outputStreams;

    public HAStateController(String stateControllerIP, int stateControllerPort, int listenPort, InetAddress wellKnownIP,
            long heartbeatDuration, long heartbeatsTimeout, int pingTimeout, long unpluggedTimeout,
            HAStateControllerListener listener) throws UnknownHostException {

        // Resolving to a numeric address makes the tie-break in startedEarlierThan compare two
        // address strings in the same form.
        this.stateControllerIP = InetAddress.getByName(stateControllerIP).getHostAddress();
        this.stateControllerPort = stateControllerPort;
        this.listenPort = listenPort;
        this.wellKnownIP = wellKnownIP;
        this.heartbeatDuration = heartbeatDuration;
        this.heartbeatsTimeout = heartbeatsTimeout;
        this.pingTimeout = pingTimeout;
        this.unpluggedTimeout = unpluggedTimeout;
        this.listener = listener;

        localHost = InetAddress.getLocalHost().getHostAddress();
        outputStreams = Collections.synchronizedList(new ArrayList<DataOutputStream>());
        state = HAState.DISCOVERY;
        otherNodeState = HAState.UNKNOWN;
        // The initial DISCOVERY state is reported from the constructor, before any thread starts.
        onStateChange(state, otherNodeState);
        // Both times start equal, so the main loop cannot promote this node until
        // heartbeatsTimeout has passed since startup.
        startUpTime = lastHeartbeatReceived = System.currentTimeMillis();

        new SendHeartbeatThread().start();

        new ConnectThread().start();

        new ListenerThread().start();

        new MainThread().start();

    }

    private void mainLoop() {
        // The loop sleeps first, so each check happens about every heartbeatDuration plus the time
        // spent pinging.
        delay(heartbeatDuration);
        synchronized (STATE_MONITOR) {
            long lastHeartbeatElapseTime = System.currentTimeMillis() - lastHeartbeatReceived;

            if (otherNodeState != HAState.UNKNOWN
                    && (outputStreams.size() == 0 || lastHeartbeatElapseTime > heartbeatsTimeout)) {
                otherNodeState = HAState.UNKNOWN;
                onStateChange(state, otherNodeState);
            }

            // With no peer, a node in DISCOVERY or SECONDARY becomes PRIMARY once it can ping.
            // Example: with 1000 ms heartbeats and a 15000 ms timeout, promotion comes on the
            // first check after 15 seconds of silence.
            if ((state == HAState.DISCOVERY || state == HAState.SECONDARY)
                    && outputStreams.size() == 0
                    && lastHeartbeatElapseTime > heartbeatsTimeout
                    && hasNetworkConnectivity()) {
                state = HAState.PRIMARY;
                onStateChange(state, otherNodeState);
            } else if ((state == HAState.PRIMARY || state == HAState.SECONDARY)
                    && outputStreams.size() == 0
                    && lastHeartbeatElapseTime > heartbeatsTimeout
                    && !hasNetworkConnectivity()) {
                if (state == HAState.PRIMARY) {
                    state = HAState.UNPLUGGED_PRIMARY;
                } else {
                    state = HAState.UNPLUGGED_SECONDARY;
                }
                lostNetworkConnectivity = System.currentTimeMillis();
                unpluggedTime = lostNetworkConnectivity;
                onStateChange(state, otherNodeState);
            } else if (state == HAState.UNPLUGGED_PRIMARY || state == HAState.UNPLUGGED_SECONDARY) {
                if (!hasNetworkConnectivity()) {
                    lostNetworkConnectivity = System.currentTimeMillis();

                    long unpluggedElapseTime = System.currentTimeMillis() - unpluggedTime;
                    // Example: with unpluggedTimeout 120000, a node that still cannot ping two
                    // minutes after being unplugged moves to TERMINATE. No branch here or in
                    // handleHeartbeat leaves TERMINATE.
                    if (unpluggedElapseTime > unpluggedTimeout) {
                        state = HAState.TERMINATE;
                        onStateChange(state, otherNodeState);
                    }
                } else {
                    long gainedNetworkConnectivityElapseTime = System.currentTimeMillis() - lostNetworkConnectivity;
                    // Recovery to PRIMARY needs pings that have succeeded for longer than
                    // heartbeatsTimeout, together with no peer stream and no recent heartbeat.
                    if (gainedNetworkConnectivityElapseTime > heartbeatsTimeout && outputStreams.size() == 0
                            && lastHeartbeatElapseTime > heartbeatsTimeout) {
                        state = HAState.PRIMARY;
                        onStateChange(state, otherNodeState);
                    }
                }

            }
        }
    }

    /**
     * processSocket blocks for the whole life of the connection. Connect failures are ignored, and
     * the loop redials after one second.
     */
    private void connectLoop() {
        try {
            Socket socket = new Socket(stateControllerIP, stateControllerPort);
            processSocket(socket);
        } catch (IOException ex) {
        }
        delay(1000);
    }

    /**
     * A new server socket is bound on each pass and stays bound while the accepted connection is
     * served, so only one inbound peer is handled at a time.
     */
    private void listenerLoop() {
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket(listenPort);
            processSocket(serverSocket.accept());
        } catch (IOException ex) {
        } finally {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
            }
        }
        delay(1000);
    }

    /**
     * Registers the socket's output stream for heartbeats, then reads frames until an IOException
     * or end of stream. The registered stream is removed only when a later write to it fails in
     * sendHeartbeatLoop.
     */
    private void processSocket(Socket socket) {
        if (socket == null) {
            return;
        }
        DataInputStream is = null;
        try {
            outputStreams.add(new DataOutputStream(socket.getOutputStream()));
            is = new DataInputStream(socket.getInputStream());
            while (true) {
                // Each frame is an 8-byte startup time followed by a 4-byte state code, in
                // DataInput byte order.
                long startUpTime = is.readLong();
                HAState state = HAState.fromInt(is.readInt());
                handleHeartbeat(startUpTime, state);
            }
        } catch (IOException e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private void sendHeartbeatLoop() {
        HAState state = null;
        // The state is copied under the monitor so that socket writes happen without holding
        // STATE_MONITOR.
        synchronized (STATE_MONITOR) {
            state = this.state;
        }
        // Iterating a synchronizedList requires holding its lock; this also keeps processSocket
        // from adding a stream during the pass.
        synchronized (outputStreams) {
            for (Iterator<DataOutputStream> i = outputStreams.iterator(); i.hasNext();) {
                DataOutputStream os = i.next();
                try {
                    os.writeLong(startUpTime);
                    os.writeInt(state.getValue());
                    os.flush();
                } catch (IOException e) {
                    try {
                        os.close();
                    } catch (IOException ex) {
                    }
                    // A stream whose write fails is closed and dropped; this is how outputStreams
                    // shrinks to zero after the peer goes away.
                    i.remove();
                }
            }
        }
        delay(heartbeatDuration);
    }

    /**
     * Records the peer's heartbeat and moves this node's state based on its own role and the
     * peer's reported role.
     */
    private void handleHeartbeat(long startUpTime, HAState state) {
        synchronized (STATE_MONITOR) {
            lastHeartbeatReceived = System.currentTimeMillis();
            if (otherNodeState != state) {
                otherNodeState = state;
                onStateChange(this.state, otherNodeState);
            }

            switch (this.state) {
            case PRIMARY:
                // When both nodes report PRIMARY, this node goes to TERMINATE; the peer does the
                // same on receiving this node's heartbeat.
                if (state == HAState.PRIMARY) {
                    onNotice("Invalid state: Multiple primaries.");
                    this.state = HAState.TERMINATE;
                    onStateChange(this.state, otherNodeState);
                }
                break;
            case SECONDARY:
                // A secondary takes over only if the peer is not primary in any form, this node
                // can ping, and it started first.
                if ((state != HAState.PRIMARY && state != HAState.UNPLUGGED_PRIMARY) && hasNetworkConnectivity()
                        && startedEarlierThan(startUpTime)) {
                    this.state = HAState.PRIMARY;
                    onStateChange(this.state, otherNodeState);
                }
                break;
            case DISCOVERY:
                // A discovering node follows a primary peer as SECONDARY and leads a secondary
                // peer as PRIMARY if it started first.
                switch (state) {
                case PRIMARY:
                case UNPLUGGED_PRIMARY:
                    if (hasNetworkConnectivity()) {
                        this.state = HAState.SECONDARY;
                        onStateChange(this.state, otherNodeState);
                    }
                    break;
                case SECONDARY:
                case UNPLUGGED_SECONDARY:
                    if (hasNetworkConnectivity() && startedEarlierThan(startUpTime)) {
                        this.state = HAState.PRIMARY;
                        onStateChange(this.state, otherNodeState);
                    }
                    break;
                // Example: if this node started at time 1000 and the peer at 2000, this node
                // becomes PRIMARY and the peer becomes SECONDARY.
                case DISCOVERY:
                    if (hasNetworkConnectivity()) {
                        if (startedEarlierThan(startUpTime)) {
                            this.state = HAState.PRIMARY;
                        } else {
                            this.state = HAState.SECONDARY;
                        }
                        onStateChange(this.state, otherNodeState);
                    }
                    break;
                }
                break;
            case UNPLUGGED_PRIMARY:
                // An unplugged primary that hears from a primary peer goes to TERMINATE; any other
                // listed peer state restores it to PRIMARY without a ping check.
                switch (state) {
                case SECONDARY:
                case UNPLUGGED_SECONDARY:
                case DISCOVERY:
                    this.state = HAState.PRIMARY;
                    onStateChange(this.state, otherNodeState);
                    break;
                case PRIMARY:
                    this.state = HAState.TERMINATE;
                    onStateChange(this.state, otherNodeState);
                    break;
                }
                break;
            case UNPLUGGED_SECONDARY:
                switch (state) {
                case PRIMARY:
                case UNPLUGGED_PRIMARY:
                    this.state = HAState.SECONDARY;
                    onStateChange(this.state, otherNodeState);
                    break;
                }
                break;
            }
        }
    }

    private boolean startedEarlierThan(long startUpTime) {
        // Ties on startup time compare the local address string with the configured peer address
        // lexicographically, so the two nodes reach opposite answers.
        return this.startUpTime < startUpTime || this.startUpTime == startUpTime && localHost.compareTo(stateControllerIP) < 0;
    }

    /**
     * An IOException counts as unreachable. Each call can block for up to pingTimeout while the
     * caller holds STATE_MONITOR.
     */
    private boolean hasNetworkConnectivity() {
        boolean connectivity = false;
        try {
            connectivity = wellKnownIP.isReachable(pingTimeout);
        } catch (IOException e) {
        }
        return connectivity;
    }

    /**
     * An interrupt only ends the current sleep early; the loop carries on.
     */
    private void delay(long duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
        }
    }

    private void onNotice(String message) {
        if (listener != null) {
            listener.handleNotice(message);
        }
    }

    private void onNotice(Throwable t) {
        if (listener != null) {
            listener.handleNotice(t);
        }
    }

    /**
     * Listener calls come from the constructor and from the worker threads, often while
     * STATE_MONITOR is held.
     */
    private void onStateChange(HAState thisNodeState, HAState otherNodeState) {
        if (listener != null) {
            listener.stateChanged(thisNodeState, otherNodeState);
        }
    }

    /**
     * Demo runner on localhost: args[0] is the port to dial and args[1] the port to listen on. Two
     * instances with swapped ports form a pair that uses 1000 ms heartbeats, 15000 ms timeout,
     * 5000 ms ping and 120000 ms unplugged limit.
     */
    public static void main(String[] args) throws Throwable {
        int connectPort = Integer.parseInt(args[0]);
        int listenPort = Integer.parseInt(args[1]);

        new HAStateController("localhost", connectPort, listenPort, InetAddress.getByName("localhost"), 1000, 15000, 5000, 120000, new HAStateControllerListener() {

            @Override
            public void stateChanged(HAState thisNodeState, HAState otherNodeState) {
                System.out.println("STATE CHANGED: " + thisNodeState + ", " + otherNodeState);
            }

            @Override
            public void handleNotice(String message) {
                System.out.println("MESSAGE: " + message);
            }

            @Override
            public void handleNotice(Throwable t) {
                System.out.println("ERROR:");
                t.printStackTrace();
            }

        });

    }
}
