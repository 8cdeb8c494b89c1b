/*
 * Stand-in for the Appia FIX engine Java toolkit (middleware API), which cannot be had here:
 * the settings of a middleware connection, read by MiddlewareInterface.
 */
package com.javtech.appia.javatoolkit.middleware;

import java.util.ArrayList;
import java.util.List;

public class MiddlewareConfig {

    /** Deliver session events (connected, disconnected, end of day). */
    public boolean SessionEvents = true;

    /** Deliver inbound application messages. */
    public boolean ApplicationMessages = true;

    /** Deliver inbound session-level (administrative) messages. */
    public boolean SessionMessages = false;

    /** Events for validated messages; the stand-in has none, so it refuses true. */
    public boolean MessageValidatedEvents = false;

    /** Events for sent messages; the stand-in has none, so it refuses true. */
    public boolean MessageSentEvents = false;

    /** Format of inbound message data; the stand-in has only 0, raw FIX bytes. */
    public int InMsgFormat = 0;

    /**
     * Session IDs whose messages are refused while the session is disconnected; messages for
     * other sessions are held by the engine and sent when the session connects again.
     */
    public List<String> CheckRemote = new ArrayList<String>();

    MiddlewareConfig copy() {
        MiddlewareConfig c = new MiddlewareConfig();
        c.SessionEvents = SessionEvents;
        c.ApplicationMessages = ApplicationMessages;
        c.SessionMessages = SessionMessages;
        c.MessageValidatedEvents = MessageValidatedEvents;
        c.MessageSentEvents = MessageSentEvents;
        c.InMsgFormat = InMsgFormat;
        c.CheckRemote = new ArrayList<String>(CheckRemote == null ? new ArrayList<String>() : CheckRemote);
        return c;
    }
}
