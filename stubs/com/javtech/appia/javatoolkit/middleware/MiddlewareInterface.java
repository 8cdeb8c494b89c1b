/*
 * Stand-in for the Appia FIX engine Java toolkit (middleware API), which cannot be had here:
 * a middleware connection to a FIX engine over TCP.
 *
 * Any local socket program can play the engine. Each posted raw FIX message goes to it as one
 * line (ISO-8859-1, ended by '\n'); each line it sends is a FIX message received on the session
 * whose local and remote firm IDs are the line's 56 and 49, and becomes a message event. The
 * sessions, their sequence numbers and connected flags are tracked here per engine address, so
 * they outlive a reconnect. The sessions are listed in the system property middleware.sessions as
 * SESSIONID:LOCALFIRMID:REMOTEFIRMID entries separated by commas. Session IDs match without
 * regard to case.
 */
package com.javtech.appia.javatoolkit.middleware;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class MiddlewareInterface {

    static final String SESSIONS_PROPERTY = "middleware.sessions";

    private static final List<String> ADMIN_MSG_TYPES = Arrays.asList("0", "1", "2", "3", "4",
            "5", "A");

    private static final Map<String, Engine> ENGINES = new HashMap<String, Engine>();

    /**
     * The state of the engine at one address, shared by all connections to it.
     */
    private static class Engine {
        final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
        final List<MiddlewareInterface> links = new ArrayList<MiddlewareInterface>();
    }

    private static class Session {
        final String id;
        final String local;
        final String remote;
        int inSeq = 1;
        int outSeq = 1;
        boolean enabled = true;
        int records;
        final Map<Integer, Integer> recordByMsgSeqNum = new HashMap<Integer, Integer>();
        final List<String> held = new ArrayList<String>();

        Session(String id, String local, String remote) {
            this.id = id;
            this.local = local;
            this.remote = remote;
        }
    }

    private final String host;
    private final int port;
    private final String connectionID;
    private final Engine engine;
    private volatile MiddlewareEventListener listener;
    private volatile MiddlewareConfig config = new MiddlewareConfig();
    private volatile Socket socket;
    private BufferedReader in;
    private Writer out;
    private Thread reader;
    private ExecutorService events;
    private volatile boolean started;
    private volatile boolean closed;
    private volatile boolean broken;

    MiddlewareInterface(String host, int port, String connectionID) {
        this.host = host;
        this.port = port;
        this.connectionID = connectionID;
        this.engine = engineAt(host, port);
    }

    private static synchronized Engine engineAt(String host, int port) {
        String key = host + ':' + port;
        Engine e = ENGINES.get(key);
        if (e == null) {
            e = new Engine();
            for (String entry : System.getProperty(SESSIONS_PROPERTY, "").split(",")) {
                if (entry.trim().length() == 0) {
                    continue;
                }
                String[] p = entry.trim().split(":");
                if (p.length != 3) {
                    throw new IllegalArgumentException("Bad " + SESSIONS_PROPERTY + " entry: " + entry);
                }
                e.sessions.put(p[0].toUpperCase(), new Session(p[0], p[1], p[2]));
            }
            ENGINES.put(key, e);
        }
        return e;
    }

    public void setMiddlewareEventListener(MiddlewareEventListener listener) {
        this.listener = listener;
    }

    /**
     * Connects to the engine. Events flow only after start().
     */
    public synchronized void open() throws IOException {
        if (socket != null || closed) {
            throw new IOException("Connection " + connectionID + " was already opened.");
        }
        Socket s = new Socket(host, port);
        in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1));
        events = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Middleware events " + connectionID);
            t.setDaemon(true);
            return t;
        });
        socket = s;
        synchronized (engine) {
            engine.links.add(this);
        }
    }

    /**
     * Starts reading the engine's lines and delivering events, beginning with connection opened.
     */
    public synchronized void start() throws IOException {
        checkOpen();
        started = true;
        deliver(new MiddlewareEvent(MiddlewareEvent.CONNECTION_OPENED, null, 0, null, null));
        if (reader == null) {
            reader = new Thread(this::readLines, "Middleware reader " + connectionID);
            reader.setDaemon(true);
            reader.start();
        }
    }

    /**
     * Stops delivering events.
     */
    public void stop() {
        started = false;
    }

    public void close() throws IOException {
        Socket s;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            started = false;
            s = socket;
        }
        detach();
        if (events != null) {
            events.shutdown();
        }
        if (s != null) {
            s.close();
        }
    }

    public MiddlewareConfig getMiddlewareConfig() {
        return config.copy();
    }

    public void setMiddlewareConfig(MiddlewareConfig middlewareConfig) {
        if (middlewareConfig.MessageValidatedEvents || middlewareConfig.MessageSentEvents
                || middlewareConfig.InMsgFormat != 0) {
            throw new IllegalArgumentException(
                    "The stand-in has no validated or sent events and only InMsgFormat 0.");
        }
        config = middlewareConfig.copy();
    }

    public SessionInfo[] getAllSessionInfo() throws IOException {
        checkOpen();
        synchronized (engine) {
            List<SessionInfo> list = new ArrayList<SessionInfo>();
            for (Session s : engine.sessions.values()) {
                list.add(info(s));
            }
            return list.toArray(new SessionInfo[list.size()]);
        }
    }

    public SessionInfo getSessionInfo(String sessionID) throws IOException {
        checkOpen();
        synchronized (engine) {
            return info(session(sessionID));
        }
    }

    /**
     * Sets the sequence number expected on the session's next inbound message.
     */
    public void setExpectedSequenceNum(String sessionID, int msgSeqNum) throws IOException {
        checkOpen();
        synchronized (engine) {
            session(sessionID).inSeq = msgSeqNum;
        }
    }

    /**
     * Sends a raw FIX message on a session. A message whose 35 differs from msgType, or whose 49
     * or 56 are not the session's firm IDs, is not sent: it comes back as a validation error
     * event. While the session is disconnected, the message is held until it connects again, or
     * refused if the session is in CheckRemote.
     */
    public void postRawString(String clOrdID, String sessionID, String format, int option,
            String msgType, String message) throws IOException {
        checkOpen();
        if (!"FIX".equals(format) || option != 0) {
            throw new IllegalArgumentException("The stand-in takes only FIX messages with option 0.");
        }
        String error;
        String id;
        synchronized (engine) {
            Session s = session(sessionID);
            id = s.id;
            error = validate(s, msgType, message);
            if (error == null) {
                if (!connected(s)) {
                    for (String checked : config.CheckRemote) {
                        if (checked.equalsIgnoreCase(s.id)) {
                            throw new IOException("Session " + s.id + " is not connected.");
                        }
                    }
                    s.held.add(message);
                    return;
                }
                s.outSeq++;
            }
        }
        if (error != null) {
            deliver(new MiddlewareEvent(MiddlewareEvent.OUTGOING_VALIDATION_ERROR, id, 0,
                    message.getBytes(StandardCharsets.ISO_8859_1),
                    clOrdID == null ? error : "ClOrdID " + clOrdID + ": " + error));
        }
        else {
            send(Arrays.asList(message));
        }
    }

    /**
     * Runs an operator command on the engine's session state and returns the reply text:
     * connect, disconnect and eod take a session ID; in_msg_seq_num and out_msg_seq_num a session
     * ID and a number; db_msg_by_msn a session ID, inbound and a sequence number, and replies
     * with the stored record number of that inbound message as RecordNumber="n".
     */
    public String operatorCommand(String command) throws IOException {
        checkOpen();
        String[] w = command.trim().split("\\s+");
        List<MiddlewareEvent> raised = new ArrayList<MiddlewareEvent>();
        List<String> released = new ArrayList<String>();
        String reply = "OK " + command;
        synchronized (engine) {
            Session s = w.length < 2 ? null : engine.sessions.get(w[1].toUpperCase());
            if (s == null) {
                return "ERROR Unknown session: " + command;
            }
            try {
                if (w[0].equals("connect")) {
                    if (!s.enabled) {
                        s.enabled = true;
                        raised.add(sessionEvent(MiddlewareEvent.SESSION_CONNECTED, s));
                        released.addAll(s.held);
                        s.outSeq += s.held.size();
                        s.held.clear();
                    }
                }
                else if (w[0].equals("disconnect")) {
                    if (s.enabled) {
                        s.enabled = false;
                        raised.add(sessionEvent(MiddlewareEvent.SESSION_DISCONNECTED, s));
                    }
                }
                else if (w[0].equals("eod")) {
                    raised.add(sessionEvent(MiddlewareEvent.END_OF_DAY_STARTED, s));
                    s.inSeq = 1;
                    s.outSeq = 1;
                    s.records = 0;
                    s.recordByMsgSeqNum.clear();
                    raised.add(sessionEvent(MiddlewareEvent.END_OF_DAY, s));
                }
                else if (w[0].equals("in_msg_seq_num")) {
                    s.inSeq = number(w, 2);
                }
                else if (w[0].equals("out_msg_seq_num")) {
                    s.outSeq = number(w, 2);
                }
                else if (w[0].equals("db_msg_by_msn") && w.length == 4 && w[2].equals("inbound")) {
                    int msgSeqNum = number(w, 3);
                    Integer record = s.recordByMsgSeqNum.get(msgSeqNum);
                    reply = record == null
                            ? "NOT FOUND " + command
                            : "Session=\"" + s.id + "\" Direction=\"inbound\" MsgSeqNum=\""
                                    + msgSeqNum + "\" RecordNumber=\"" + record + "\"";
                }
                else {
                    return "ERROR Unknown command: " + command;
                }
            }
            catch (IllegalArgumentException x) {
                return "ERROR " + x.getMessage() + ": " + command;
            }
            for (MiddlewareInterface link : engine.links) {
                for (MiddlewareEvent e : raised) {
                    link.deliver(e);
                }
            }
        }
        send(released);
        return reply;
    }

    private static int number(String[] w, int index) {
        if (w.length <= index) {
            throw new IllegalArgumentException("Missing number");
        }
        return Integer.parseInt(w[index]);
    }

    private MiddlewareEvent sessionEvent(int type, Session s) {
        return new MiddlewareEvent(type, s.id, s.inSeq - 1, null, null);
    }

    private Session session(String sessionID) {
        Session s = sessionID == null ? null : engine.sessions.get(sessionID.toUpperCase());
        if (s == null) {
            throw new IllegalArgumentException("Unknown session: " + sessionID);
        }
        return s;
    }

    private boolean connected(Session s) {
        return s.enabled && !engine.links.isEmpty();
    }

    private SessionInfo info(Session s) {
        return new SessionInfo(s.id, s.local, s.remote, s.inSeq, s.outSeq, connected(s));
    }

    private static String validate(Session s, String msgType, String message) {
        String type = field(message, "35");
        String sender = field(message, "49");
        String target = field(message, "56");
        if (type == null) {
            return "MsgType (35) missing";
        }
        if (msgType != null && !msgType.equals(type)) {
            return "MsgType (35) " + type + " is not " + msgType;
        }
        if (sender != null && !sender.equalsIgnoreCase(s.local)) {
            return "SenderCompID (49) " + sender + " is not the session's " + s.local;
        }
        if (target != null && !target.equalsIgnoreCase(s.remote)) {
            return "TargetCompID (56) " + target + " is not the session's " + s.remote;
        }
        return null;
    }

    /**
     * The value of the first field with the tag, or null.
     */
    private static String field(String message, String tag) {
        String key = tag + '=';
        int i = message.startsWith(key) ? 0 : message.indexOf('\u0001' + key);
        if (i < 0) {
            return null;
        }
        int start = message.indexOf('=', i) + 1;
        int end = message.indexOf('\u0001', start);
        return message.substring(start, end < 0 ? message.length() : end);
    }

    private void send(List<String> messages) throws IOException {
        if (messages.isEmpty()) {
            return;
        }
        synchronized (out) {
            for (String message : messages) {
                out.write(message);
                out.write('\n');
            }
            out.flush();
        }
    }

    private void checkOpen() throws IOException {
        if (socket == null || closed || broken) {
            throw new IOException("Connection " + connectionID + " to " + host + ':' + port
                    + " is not open.");
        }
    }

    private void detach() {
        broken = true;
        synchronized (engine) {
            engine.links.remove(this);
        }
    }

    private void readLines() {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.length() > 0) {
                    received(line);
                }
            }
        }
        catch (IOException x) {
            // The link is broken or was closed.
        }
        if (!closed) {
            detach();
            deliver(new MiddlewareEvent(MiddlewareEvent.CONNECTION_CLOSED, null, 0, null, null));
        }
    }

    /**
     * A line from the engine: a message received on the session of its 56 and 49. Its sequence
     * number is its 34, or else the one the session expects. Lines for unknown or disconnected
     * sessions are dropped.
     */
    private void received(String line) {
        String local = field(line, "56");
        String remote = field(line, "49");
        String type = field(line, "35");
        MiddlewareEvent event = null;
        synchronized (engine) {
            for (Session s : engine.sessions.values()) {
                if (s.local.equalsIgnoreCase(local) && s.remote.equalsIgnoreCase(remote)) {
                    if (!s.enabled) {
                        return;
                    }
                    int msgSeqNum = s.inSeq;
                    try {
                        msgSeqNum = Integer.parseInt(field(line, "34"));
                    }
                    catch (NumberFormatException x) {
                        // No usable 34: the expected number.
                    }
                    s.inSeq = msgSeqNum + 1;
                    s.recordByMsgSeqNum.put(msgSeqNum, ++s.records);
                    event = new MiddlewareEvent(ADMIN_MSG_TYPES.contains(type)
                            ? MiddlewareEvent.SESSION_MESSAGE
                            : MiddlewareEvent.APPLICATION_MESSAGE,
                            s.id, msgSeqNum, line.getBytes(StandardCharsets.ISO_8859_1), null);
                    break;
                }
            }
        }
        if (event != null) {
            deliver(event);
        }
    }

    /**
     * Queues the event for the listener if events flow and the config asks for its kind.
     */
    private void deliver(final MiddlewareEvent event) {
        MiddlewareConfig c = config;
        int type = event.getEventType();
        boolean wanted;
        if (type == MiddlewareEvent.APPLICATION_MESSAGE) {
            wanted = c.ApplicationMessages;
        }
        else if (type == MiddlewareEvent.SESSION_MESSAGE) {
            wanted = c.SessionMessages;
        }
        else if (type >= MiddlewareEvent.SESSION_CONNECTED) {
            wanted = c.SessionEvents;
        }
        else {
            wanted = true;
        }
        final MiddlewareEventListener l = listener;
        ExecutorService ex = events;
        if (!wanted || !started || l == null || ex == null) {
            return;
        }
        try {
            ex.execute(() -> {
                if (started) {
                    l.onMiddlewareEvent(event);
                }
            });
        }
        catch (RejectedExecutionException x) {
            // Closed meanwhile.
        }
    }
}
