/*
 * Keeps a TCP link to a FIX engine open, reconnecting after failures, and turns the engine's
 * socket messages into incoming FIX data, request replies and session status. The reader thread
 * started by connect loops in run: verifyStreamsAvailable opens the socket and sends the connect
 * message, then processMessage reads one message at a time. It hands protocol messages to the
 * message processor and gives each reply to the callback registered under its ack ID. Outgoing
 * requests go through sendAsynchronousMessage, which pairs each with a Response and a 15 second
 * timeout on the shared timer. StatusTask runs on that same timer, polls session stats and
 * notifies listeners when fixConnectionStatus reports a change.
 */
package com.brirador.sahara.server.cameron;

import com.cameronsystems.fix.message.Message;
import com.cameronsystems.fix.socketadapter.advanced.SocketMessage;
import com.cameronsystems.util.text.table.Table;
import com.cameronsystems.util.text.table.TableSet;
import com.brirador.sahara.communicator.IMessageProcessor;
import com.brirador.server.CompIDPair;
import com.brirador.server.FixConnectionStatus;
import com.brirador.server.FixConnectionStatusType;
import com.brirador.server.IFixConnectionStatus;
import com.brirador.server.IFixConnectionStatusListener;
import com.brirador.server.MessageSequenceNumberTable;
import com.brirador.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Communicates with the fix engine.
 */
class SocketClient implements Runnable {

    /**
     * Runs on timeOutTimer, both on a fixed period and at once after a connect, a dropped
     * connection or an engine status message. It records the engine as up or down and, while
     * connected, asks for the stats of all sessions and records each session's state. Every
     * throwable is swallowed, including a send failing on a closed socket, because an exception
     * escaping a TimerTask ends the java.util.Timer thread and with it all timeouts and polling.
     */
    private class StatusTask extends TimerTask {
        public void run() {
            try {
                // The flag is cleared only when listeners are told, so a change waits for a report.
                fixConnectionStatus.setFixEngineStatus(connected
                        ? FixConnectionStatusType.UP
                        : FixConnectionStatusType.DOWN);
                if (connected) {
                    // The reply is read on the reader thread, so the per-session updates and any
                    // listener call below run there rather than on the timer thread.
                    sendCommand("s_stats all", new TableSetResponse() {
                        public void handleTableSet(final TableSet tableSet) {
                            if (tableSet != null) {
                                final Status[] statuses = convertTableSetToStatusArray(tableSet);
                                for (int i = 0; i < statuses.length; i++) {
                                    final Status status = statuses[i];
                                    fixConnectionStatus.setFixSessionStatus(
                                            status.getLocalCompID(),
                                            status.getRemoteCompID(),
                                            status.isUp() ? FixConnectionStatusType.UP
                                                    : FixConnectionStatusType.DOWN);
                                }
                                if (fixConnectionStatus.isChanged()) {
                                    fixConnectionStatus.resetChanged();
                                    onFixConnectionStatusChanged();
                                }
                            }
                        }

                        public void handleTimeOut() {
                            // Ignore.
                        }
                    });
                }
                else {
                    // No stats request can be sent while disconnected, so only the engine-down
                    // state recorded above can be reported here.
                    if (fixConnectionStatus.isChanged()) {
                        fixConnectionStatus.resetChanged();
                        onFixConnectionStatusChanged();
                    }
                }
            }
            catch (Throwable t) {
                // Ignore.
            }
        }
    }

    /**
     * Guards socket_ and both streams, so that opening in verifyStreamsAvailable, closing in
     * endConnection and picking up outStream_ in sendMessage never see a half-built or half-closed
     * connection.
     */
    private final Object SOCKET_CONNECT_MONITOR = new Object();

    /**
     * Guards socketReaderThread_, so repeated connect calls start only one reader thread and one
     * periodic StatusTask.
     */
    private final Object START_THREAD_MONITOR = new Object();

    /**
     * getMessageSequenceNumbers waits on this monitor; its reply callbacks set the done flag and
     * notify under the same lock.
     */
    private final Object GET_SEQUENCE_NUMBERS_MONITOR = new Object();

    static final Integer STATUS_UP = 1;

    static final Integer STATUS_DOWN = 0;

    static final Integer STATUS_UNKNOWN = -1;

    private InputStream inputStream_;

    private OutputStream outStream_;

    /**
     * Null whenever no connection is open; endConnection resets it and both streams to null, and
     * verifyStreamsAvailable connects again only when it is null.
     */
    private Socket socket_;

    private String ip_;

    private int port_;

    private String name_;

    private Thread socketReaderThread_;

    /**
     * Cleared only by disconnect; both loops in run test it, so the reader thread ends once its
     * current read returns or fails.
     */
    private volatile boolean running = true;

    /**
     * Incremented only under the asyncAckIDToResponseMap lock, so each request gets a distinct ack
     * ID string: the first is "1", the next "2".
     */
    private int asyncAckIDCounter;

    /**
     * Pending requests by ack ID. An entry is taken by whichever comes first: the reply in
     * processMessage, its timeout task, or endConnection. Code that must check, iterate or insert
     * as one step also locks explicitly on the map.
     */
    private Map<String, Response> asyncAckIDToResponseMap = Collections
            .synchronizedMap(new HashMap());

    /**
     * One timer thread runs the request timeouts and every StatusTask, so a slow callback delays
     * the rest; disconnect cancels it, after which java.util.Timer rejects new tasks with
     * IllegalStateException.
     */
    private Timer timeOutTimer = new Timer();

    private MessageSequenceNumberTable messageSequenceNumberTable;

    private IMessageProcessor messageProcessor;

    /**
     * Becomes true only when the engine answers the connect message with type 65, not when the
     * socket opens; endConnection clears it.
     */
    private volatile boolean connected;

    /**
     * The list belongs to the caller; notification locks on it, so code that changes the list
     * should lock on it too.
     */
    private List<IFixConnectionStatusListener> statusListeners;

    private FixConnectionStatus fixConnectionStatus = new FixConnectionStatus();

    /**
     * Engine session ID for each local/remote comp ID pair, filled from the stats read after each
     * connect; the target and sequence number commands address sessions by this ID.
     */
    private Map<CompIDPair, String> sessionIDMap = Collections.synchronizedMap(new HashMap());

    /**
     * Creates and initializes a FixAdapter connection.
     */
    public SocketClient(String name, String ip, int port,
                            IMessageProcessor messageProcessor,
                            List<IFixConnectionStatusListener> statusListeners) throws Exception {
        // Nothing connects here; connect must be called to start the reader thread and status
        // polling.
        ip_ = ip;
        port_ = port;
        name_ = name;
        this.messageProcessor = messageProcessor;
        this.statusListeners = statusListeners;
        messageSequenceNumberTable = MessageSequenceNumberTable.getInstance();
    }

    /**
     * Called before each read in run and does nothing while a socket exists. Otherwise it opens
     * the socket and streams and sends the connect message carrying each known session's next
     * expected sequence number. It returns without waiting, so the acknowledgement is read by the
     * next processMessage call. A failure to open the socket propagates to run, which retries
     * after a one second pause.
     */
    private void verifyStreamsAvailable() throws Throwable {
        synchronized (SOCKET_CONNECT_MONITOR) {
            if (socket_ == null) {
                Log.debug("SocketClient", "verifyStreamsAvailable",
                        "Attempting to establish socket connection to Cameron engine.");
                socket_ = new Socket(ip_, port_);
                outStream_ = new BufferedOutputStream(socket_.getOutputStream());
                inputStream_ = new BufferedInputStream(socket_.getInputStream());
                Log.notice("SocketClient", "verifyStreamsAvailable",
                        "Socket connection to Cameron engine established.");
                Log.debug("SocketClient", "verifyStreamsAvailable",
                        "Sending SocketMessage.CONNECT");
                SocketMessage connectMsg = new SocketMessage((byte) 56,
                        createConnectSequenceNumberString(), name_);
                sendAsynchronousMessage(connectMsg, new Response() {
                    public void handleResponse(SocketMessage message) {
                        // Any reply type other than 65, the one the log text calls CONNECT_ACK,
                        // closes the connection so that the reader thread connects again.
                        if (message.type_ == 65) {
                            Log
                                    .debug("SocketClient", "verifyStreamsAvailable",
                                            "SocketMessage.CONNECT resulted in SocketMessage.CONNECT_ACK");

                            connectionEstablished();
                        }
                        else {
                            Log
                                    .debug("SocketClient", "verifyStreamsAvailable",
                                            "SocketMessage.CONNECT did not result in SocketMessage.CONNECT_ACK");

                            endConnection();
                        }
                    }

                    public void handleTimeOut() {
                        Log.debug("SocketClient", "verifyStreamsAvailable",
                                "SocketMessage.CONNECT attempt timed out.");

                        endConnection();
                    }
                });
            }
        }
    }

    /**
     * Creates a String that can be passed as data to a connect command. (The data contains information
     * that tells the engine the sequence number of each of the sessions.)
     *
     * @return a String that can be passed as data to a connect command
     */
    private String createConnectSequenceNumberString() {
        TableSet sessionTable = new TableSet();
        String[] sessionHeader = {"Session", "SeqNumber"};
        sessionTable.header(sessionHeader);
        for (Iterator it = messageSequenceNumberTable.iterator(); it.hasNext();) {
            final MessageSequenceNumberTable.Row row = (MessageSequenceNumberTable.Row)it.next();
            final String pairID = row.getRemoteCompID() + '/' + row.getLocalCompID();
            // The table holds the last number received, so the engine is given the next one: a row
            // for remote B, local A holding 41 becomes key "B/A" with value "42". With no rows
            // only the header is encoded.
            sessionTable.add(pairID, true, new String[] {Long.toString(row.getMsgSeqNo()+1)});
        }
        return sessionTable.encode();
    }

    /**
     * Runs on the reader thread inside the connect reply. It marks the link connected and
     * schedules an immediate StatusTask so listeners hear the engine is up. It then fetches stats
     * for all sessions to fill sessionIDMap and look for resets; a failed or timed out stats
     * request closes the connection again.
     */
    private void connectionEstablished() {
        Log.debug("SocketClient", "connectionEstablished", "Requesting stats.");

        connected = true;
        try {
            timeOutTimer.schedule(new StatusTask(), 0);
            sendCommand("s_stats all", new TableSetResponse() {
                public void handleTableSet(TableSet tableSet) {
                    if (tableSet == null) {
                        Log.debug("SocketClient", "connectionEstablished",
                                "Failed to obtain stats.");

                        endConnection();
                    }
                    else {
                        Log.debug("SocketClient", "connectionEstablished", "Stats obtained.");
                        final Status[] statuses = convertTableSetToStatusArray(tableSet);
                        checkForSessionResets(statuses);
                    }
                }

                public void handleTimeOut() {
                    Log.debug("SocketClient", "connectionEstablished",
                            "Request for stats timed out.");

                    endConnection();
                }
            });
        }
        catch (Throwable t) {
            endConnection();
        }
    }

    /**
     * Records each engine session's ID and compares the inbound number stored locally with the
     * engine's. A larger local number means the engine's count restarted, so that session is asked
     * to replay from 1: local 120 against engine 3 adds "B/A" with "1", while 3 against 120, or
     * equal numbers, add nothing. The type 66 request is sent only if at least one reset was
     * found; a reply other than 67, or a timeout, closes the connection.
     */
    private void checkForSessionResets(Status[] statuses) {
        try {
            final TableSet sessionTable = new TableSet();
            String[] sessionHeader = {"Session", "SeqNumber"};
            sessionTable.header(sessionHeader);
            boolean discoveredResets = false;
            for (int i = 0; i < statuses.length; i++) {
                final Status status = statuses[i];
                // Entries are only added or overwritten here, never removed, so a session the
                // engine stops reporting keeps its last ID.
                sessionIDMap.put(
                        new CompIDPair(status.getLocalCompID(), status.getRemoteCompID()),
                        status.getSessionID());
                long inboundSequenceNumber = messageSequenceNumberTable.getMessageSequenceNumber(
                        status.getLocalCompID(), status.getRemoteCompID());
                Log.notice("SocketClient", "checkForSessionResets",
                        status.getRemoteCompID() + '/' + status.getLocalCompID() + ": Last="
                                + inboundSequenceNumber + ", Engine="
                                + status.getInboundSequenceNumber());
                if (inboundSequenceNumber > status.getInboundSequenceNumber()) {
                    sessionTable.add(status.getRemoteCompID() + '/' + status.getLocalCompID(), true,
                            new String[] {"1"});
                    discoveredResets = true;
                    Log.notice("SocketClient", "checkForSessionResets",
                            "Discovered reset for " + status.getRemoteCompID() + '/'
                                    + status.getLocalCompID());
                }
            }
            if (discoveredResets) {
                Log.notice("SocketClient", "checkForSessionResets",
                        "Requesting SocketMessage.GET_MESSAGES_FROM 1 for " + sessionTable.size()
                                + " target(s).");
                sendAsynchronousMessage(new SocketMessage((byte) 66,
                        sessionTable.encode(), name_), new Response() {
                    public void handleResponse(SocketMessage message) {
                        if (message.type_ != 67) {
                            Log
                                    .debug("SocketClient", "checkForSessionResets",
                                            "SocketMessage.GET_MESSAGES_FROM request did not return SocketMessage.GET_MESSAGES_FROM_ACK");

                            endConnection();
                        }
                        else {
                            Log.debug("SocketClient", "checkForSessionResets",
                                    "Received SocketMessage.GET_MESSAGES_FROM_ACK");
                        }
                    }

                    public void handleTimeOut() {
                        Log.debug("SocketClient", "checkForSessionResets",
                                "SocketMessage.GET_MESSAGES_FROM request timed out.");

                        endConnection();
                    }
                });
            }
        }
        catch (Throwable t) {
            endConnection();
        }
    }

    /**
     * Finds each column by its header name, not by position, so a table may order columns freely
     * or leave some out; a missing column leaves that field at null, false or 0. Tables are walked
     * from last to first and rows in order, so the last table's rows come first in the result. A
     * sequence number that is not a number stays 0.
     */
    private Status[] convertTableSetToStatusArray(TableSet tableSet) {
        String[] HEADERS = {"#", "TargetCompId", "SenderCompId", "Status", "Blocked", "InSeqNo",
                "OutSeqNo"};
        ArrayList<Status> list = new ArrayList();
        for (int t = tableSet.size() - 1; t >= 0; --t) {
            final Table table = tableSet.get(t);
            final String[] headers = table.getHeader().data;
            // index[j] is the column of HEADERS[j] in this table, or -1 when the table lacks it;
            // its size matches HEADERS.
            final int[] index = new int[7];
            Arrays.fill(index, -1);
            for (int i = 0; i < headers.length; ++i) {
                for (int j = 0; j < HEADERS.length; ++j) {
                    if (HEADERS[j].equals(headers[i])) {
                        index[j] = i;
                        break;
                    }
                }
            }
            final String[][] rowData = table.getData();
            for (int r = 0; r < rowData.length; ++r) {
                final String[] data = rowData[r];
                final Status status = new Status();
                if (index[0] >= 0) {
                    try {
                        status.setSessionID(data[index[0]]);
                    }
                    catch (NumberFormatException x) {
                        // Ignore.
                    }
                }
                if (index[1] >= 0) {
                    status.setRemoteCompID(data[index[1]]);
                }
                if (index[2] >= 0) {
                    status.setLocalCompID(data[index[2]]);
                }
                if (index[3] >= 0) {
                    // Any status text other than exactly "UP" counts as down.
                    status.setUp("UP".equals(data[index[3]]));
                }
                if (index[5] >= 0) {
                    try {
                        status.setInboundSequenceNumber(Long.parseLong(data[index[5]]));
                    }
                    catch (NumberFormatException x) {
                        // Ignore.
                    }
                }
                if (index[6] >= 0) {
                    try {
                        status.setOutboundSequenceNumber(Long.parseLong(data[index[6]]));
                    }
                    catch (NumberFormatException x) {
                        // Ignore.
                    }
                }
                list.add(status);
            }
        }
        Status[] statuses = new Status[list.size()];
        list.toArray(statuses);
        return statuses;
    }

    /**
     * Runs in its own thread constantly reading the socket input stream. This method is automatically
     * called when the thread is started.
     */
    public void run() {
        Log.debug("SocketClient", "run", "Socket reader thread started.");

        // The outer loop starts over after any failure; the inner loop keeps connecting if needed
        // and reading until something throws.
        while (running) {
            boolean wasConnected = false;
            try {
                while (running) {
                    verifyStreamsAvailable();
                    processMessage();
                }
            }
            catch (Throwable t) {
                // Read before endConnection clears it, so a StatusTask is scheduled only when a
                // live connection dropped, reporting it once rather than on every failed reconnect
                // attempt.
                wasConnected = connected;
                endConnection();
                if (wasConnected) {
                    timeOutTimer.schedule(new StatusTask(), 0);
                }
                // One second pause between reconnect attempts.
                delay(1000);
            }
        }
        // Reached once disconnect has cleared running.
        endConnection();
    }

    private void delay(long duration) {
        try {
            Thread.sleep(duration);
        }
        catch (InterruptedException x) {
            // Ignore.
        }
    }

    /**
     * Returns at once when no socket is open, so repeated calls from callbacks, the reader thread
     * and disconnect add nothing. Otherwise it closes both streams and the socket, setting each to
     * null even if closing throws, and fails every pending request by cancelling its timer and
     * calling handleTimeOut. Closing the socket also breaks a read blocked in processMessage, and
     * run treats that exception as a dropped connection.
     */
    private void endConnection() {
        try {
            synchronized (SOCKET_CONNECT_MONITOR) {
                if (socket_ == null) {
                    return;
                }
                Log.debug("SocketClient", "endConnection", "Breaking socket to Cameron engine.");

                connected = false;
                if (outStream_ != null) {
                    try {
                        outStream_.close();
                    }
                    catch (Throwable t) {
                        // Ignore.
                    }
                    finally {
                        outStream_ = null;
                    }
                }
                if (inputStream_ != null) {
                    try {
                        inputStream_.close();
                    }
                    catch (Throwable t) {
                        // Ignore.
                    }
                    finally {
                        inputStream_ = null;
                    }
                }
                if (socket_ != null) {
                    try {
                        socket_.close();
                    }
                    catch (Throwable t) {
                        // Ignore.
                    }
                    finally {
                        socket_ = null;
                    }
                }
                // Holding the map lock keeps sendAsynchronousMessage from registering a request
                // while the map is walked and cleared.
                synchronized (asyncAckIDToResponseMap) {
                    for (Iterator i = asyncAckIDToResponseMap.entrySet().iterator(); i.hasNext();) {
                        final Map.Entry entry = (Map.Entry)i.next();
                        final Response response = (Response)entry.getValue();
                        response.getTimerTask().cancel();
                        response.handleTimeOut();
                    }
                    asyncAckIDToResponseMap.clear();
                }
            }
        }
        catch (Throwable x) {
            // Ignore.
        }
    }

    /**
     * Blocks until one message is read. Type 48 is parsed as a FIX message; types 50, 51, 64, 65
     * and 67 are replies matched to their pending request by ack ID; types 52, 53 and 54 start an
     * immediate status poll. Any other type throws, which run treats like a broken connection and
     * reconnects.
     */
    private void processMessage() throws Throwable {
        SocketMessage msg = SocketMessage.readMessage(inputStream_);
        switch (msg.type_) {
            case 48: {
                processProtocolMessage(msg);
                break;
            }
            case 50:
            case 51:
            case 64:
            case 65:
            case 67: {
                final Response response = (Response)asyncAckIDToResponseMap.remove(msg.ackId_);
                // The response may already have been removed by its timeout.
                if (response != null) {
                    response.cancelTimerTaskAndHandleResponse(msg);
                }
                break;
            }
            case 52:
            case 53:
            case 54: {
                timeOutTimer.schedule(new StatusTask(), 0);
                break;
            }
            default: {
                Log.error("SocketClient", "processMessage",
                        "Received unknown message type: " + msg.type_);
                throw new Exception(name_ + ": Unknown SocketMessage type " + msg.type_);
            }
        }
    }

    /**
     * Stores the message's sequence number before handing it on, then acknowledges it under the
     * engine's ack ID. Errors from the processor are only logged, so the ack is sent whether or
     * not handling succeeded.
     */
    private void processProtocolMessage(SocketMessage message) throws Throwable {
        Message fixMsg = new Message(message.data_);
        final long messageSequenceNumber = fixMsg.getMessageSeq();
        final String senderCompID = fixMsg.getValue(49);
        final String targetCompID = fixMsg.getValue(56);
        // An incoming message's target is the local side and its sender the remote side, passed in
        // the same local-then-remote order that checkForSessionResets reads back.
        messageSequenceNumberTable.setMessageSequenceNumber(targetCompID, senderCompID,
                messageSequenceNumber);
        try {
            // ISO-8859-1 maps each byte to exactly one char, so the FIX text reaches the processor
            // byte for byte.
            messageProcessor.handleIncomingMessageObject(new String(message.data_, "ISO8859-1"));
        }
        catch (Throwable t) {
            Log.error("SocketClient", "processProtocolMessage", t);
        }
        SocketMessage ack = new SocketMessage((byte) 50, null, message.ackId_);
        sendMessage(ack);
    }

    /**
     * Start the socket reader thread.
     */
    public void connect() {
        synchronized (START_THREAD_MONITOR) {
            if (socketReaderThread_ == null) {
                Log.debug("SocketClient", "connect", "Starting socket reader thread.");

                socketReaderThread_ = new Thread(this);
                socketReaderThread_.setName("Cameron Socket Reader Thread");
                socketReaderThread_.start();
                // Polling starts 3 seconds after the first connect and repeats every 10 seconds
                // until disconnect cancels the timer.
                timeOutTimer.schedule(new StatusTask(), 3000, 10000);
            }
        }
    }

    /**
     * Closes the connection to the Fix Engine
     */
    public void disconnect() {
        Log.debug("SocketClient", "disconnect", "Terminating connection.");

        // running is cleared first so the exception the reader thread gets from the closed socket
        // ends its loop instead of starting a reconnect.
        running = false;
        endConnection();
        timeOutTimer.cancel();
    }

    /**
     * Sends a text command encoded as ISO-8859-1. The reply reaches response through the ack ID,
     * and a TableSetResponse turns it into a decoded table or null. Throws when no connection is
     * open.
     */
    public void sendCommand(String command, TableSetResponse response) throws Throwable {
        SocketMessage commandMessage = new SocketMessage((byte) 57, command
                .getBytes("ISO8859-1"));
        sendAsynchronousMessage(commandMessage, response);
    }

    /**
     * Assigns the next ack ID to msg, registers response under it and schedules its 15 second
     * timeout, all under the map lock so endConnection cannot clear the map in between. The send
     * happens after the lock is released; if it throws, the request stays registered until its
     * timeout or endConnection fails it. Whichever of reply, timeout or endConnection takes the
     * entry first handles it, and the others find nothing.
     */
    void sendAsynchronousMessage(SocketMessage msg, Response response) throws Throwable {
        synchronized (asyncAckIDToResponseMap) {
            final String KEY = msg.ackId_ = Integer.toString(++asyncAckIDCounter);
            asyncAckIDToResponseMap.put(KEY, response);
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    final Response response = (Response)asyncAckIDToResponseMap.remove(KEY);
                    if (response != null) {
                        response.handleTimeOut();
                    }
                }
            };
            response.setTimerTask(timerTask);
            timeOutTimer.schedule(timerTask, 15000);
        }
        sendMessage(msg);
    }

    /**
     * Picks up the current stream under the connection monitor and writes outside it; a null
     * stream means no connection and throws IOException.
     */
    void sendMessage(SocketMessage msg) throws Throwable {
        OutputStream out = null;
        synchronized(SOCKET_CONNECT_MONITOR) {
            out = outStream_;
        }
        if (out == null) {
            throw new IOException("Connection is down.");
        }
        msg.writeMessage(out);
    }

    /**
     * An unknown comp ID pair throws without a command being sent.
     */
    void connectTarget(String localCompID, String remoteCompID) throws Throwable {
        final String sessionID = sessionIDMap.get(new CompIDPair(localCompID, remoteCompID));
        if (sessionID == null) {
            throw new RuntimeException("Unknown remote compID: " + remoteCompID);
        }
        Log.notice("SocketClient", "connectTarget", "Attempting to connect to " + remoteCompID
                + '/' + localCompID);
        // The reply and any timeout are ignored, so the caller learns nothing about whether the
        // session connected.
        sendCommand("s_connect #" + sessionID, new TableSetResponse() {
            public void handleTableSet(TableSet tableSet) {
                // Ignore.
            }

            public void handleTimeOut() {
                // Ignore.
            }
        });
    }

    /**
     * Unlike connectTarget, an unknown pair returns quietly. The reset command is sent only once
     * the disconnect command gets any reply, even an error reply that decodes to null; if the
     * disconnect times out, no reset is sent.
     */
    void resetTarget(String localCompID, String remoteCompID) throws Throwable {
        final String sessionID = sessionIDMap.get(new CompIDPair(localCompID, remoteCompID));
        if (sessionID == null) {
            return;
        }
        Log.notice("SocketClient", "resetTargets", "Disconnecting and resetting " + remoteCompID
                + '/' + localCompID);
        sendCommand("s_disconnect #" + sessionID, new TableSetResponse() {
            public void handleTableSet(TableSet tableSet) {
                try {
                    sendCommand("s_reset #" + sessionID, new TableSetResponse() {
                        public void handleTableSet(TableSet tableSet) {
                            // Ignore.
                        }

                        public void handleTimeOut() {
                            // Ignore.
                        }
                    });
                }
                catch (Throwable t) {
                    // Ignore.
                }
            }

            public void handleTimeOut() {
                // Ignore.
            }
        });
    }

    /**
     * Logs the request even for an unknown pair, but then sends nothing; the engine's reply is
     * ignored.
     */
    void setInboundMessageSequenceNumber(final String localCompID, final String remoteCompID, int inbound)
            throws Throwable {
        CompIDPair compIDPair = new CompIDPair(localCompID, remoteCompID);
        String sessionID = sessionIDMap.get(compIDPair);
        Log.notice("SocketClient", "setInboundMessageSequenceNumber",
                "Setting inbound message sequence number of " + compIDPair + " to " + inbound + '.');
        if (sessionID != null) {
            sendCommand("s_in_seq_number #" + sessionID + ' ' + inbound, new TableSetResponse() {
                public void handleTableSet(TableSet tableSet) {
                    // Ignore.
                }

                public void handleTimeOut() {
                    // Ignore.
                }
            });
        }
    }

    /**
     * Same flow as setInboundMessageSequenceNumber, for the outbound number.
     */
    void setOutboundMessageSequenceNumber(final String localCompID, final String remoteCompID, int outbound)
            throws Throwable {
        CompIDPair compIDPair = new CompIDPair(localCompID, remoteCompID);
        String sessionID = sessionIDMap.get(compIDPair);
        Log.notice("SocketClient", "setOutboundMessageSequenceNumber",
                "Setting outbound message sequence number of " + compIDPair + " to " + outbound + '.');
        if (sessionID != null) {
            sendCommand("s_out_seq_number #" + sessionID + ' ' + outbound, new TableSetResponse() {
                public void handleTableSet(TableSet tableSet) {
                    // Ignore.
                }

                public void handleTimeOut() {
                    // Ignore.
                }
            });
        }
    }

    /**
     * @param localCompID the local comp ID of the session
     * @param remoteCompID the remote comp ID of the session
     * @param messageSequenceNumbers An array to store the two sequence numbers with receiving first
     *            and sending second.
     */
    public void getMessageSequenceNumbers(String localCompID, final String remoteCompID,
            final int[] messageSequenceNumbers) throws Throwable {
        // Blocks the caller until the stats reply or its 15 second timeout arrives, so it must not
        // run on the reader thread, which is the thread that delivers the reply. Only the first
        // status row is used, and its numbers are narrowed to int. On a timeout, an error reply or
        // an empty table the array keeps its old values.
        CompIDPair compIDPair = new CompIDPair(localCompID, remoteCompID);
        final String sessionID = sessionIDMap.get(compIDPair);
        Log.notice("SocketClient", "getMessageSequenceNumbers", "Requesting sequence numbers for "
                + compIDPair + '.');
        if (sessionID == null) {
            throw new RuntimeException("Unknown remote compID: " + remoteCompID);
        }
        else {
            // A one-element array lets the callbacks set the flag, since a captured local must be
            // final.
            final boolean[] done = new boolean[1];
            // The monitor is held while sending, so a fast reply cannot set done and notify before
            // this thread waits; the callbacks need the same monitor, and wait releases it.
            synchronized (GET_SEQUENCE_NUMBERS_MONITOR) {
                sendCommand("s_stats #" + sessionID, new TableSetResponse() {
                    public void handleTableSet(TableSet tableSet) {
                        try {
                            if (tableSet != null) {
                                Status[] statuses = convertTableSetToStatusArray(tableSet);
                                if (statuses.length > 0) {
                                    final Status status = statuses[0];
                                    messageSequenceNumbers[0] = (int)status
                                            .getInboundSequenceNumber();
                                    messageSequenceNumbers[1] = (int)status
                                            .getOutboundSequenceNumber();
                                }
                            }
                        }
                        finally {
                            synchronized (GET_SEQUENCE_NUMBERS_MONITOR) {
                                done[0] = true;
                                GET_SEQUENCE_NUMBERS_MONITOR.notifyAll();
                            }
                        }
                    }

                    public void handleTimeOut() {
                        synchronized (GET_SEQUENCE_NUMBERS_MONITOR) {
                            done[0] = true;
                            GET_SEQUENCE_NUMBERS_MONITOR.notifyAll();
                        }
                    }
                });
                // Loops because a wakeup may be spurious or meant for another caller waiting on
                // the same monitor.
                while (!done[0]) {
                    GET_SEQUENCE_NUMBERS_MONITOR.wait();
                }
            }
        }
    }

    /**
     * Listeners are called in list order on the calling thread, the timer or the reader thread,
     * while holding the list lock, and all receive one status object built from
     * fixConnectionStatus.
     */
    public void onFixConnectionStatusChanged() {
        final IFixConnectionStatus status = new FixConnectionStatus(fixConnectionStatus);
        synchronized (statusListeners) {
            for (IFixConnectionStatusListener statusListener : statusListeners) {
                statusListener.statusChanged(status);
            }
        }
    }
}
