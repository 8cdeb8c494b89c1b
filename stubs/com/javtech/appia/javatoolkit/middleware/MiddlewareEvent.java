/*
 * Stand-in for the Appia FIX engine Java toolkit (middleware API), which cannot be had here:
 * an event delivered to the MiddlewareEventListener.
 */
package com.javtech.appia.javatoolkit.middleware;

import java.nio.charset.StandardCharsets;

public class MiddlewareEvent {

    static final int CONNECTION_CLOSED = -2;
    static final int CONNECTION_OPENED = -3;
    static final int OUTGOING_VALIDATION_ERROR = 23011;
    static final int APPLICATION_MESSAGE = 23040;
    static final int SESSION_MESSAGE = 23041;
    static final int SESSION_CONNECTED = 23210;
    static final int SESSION_DISCONNECTED = 23211;
    static final int END_OF_DAY = 23212;
    static final int END_OF_DAY_STARTED = 23230;

    private final int eventType;
    private final String sessionID;
    private final int msgSeqNum;
    private final byte[] eventData;
    private final Object metaData;

    MiddlewareEvent(int eventType, String sessionID, int msgSeqNum, byte[] eventData,
            Object metaData) {
        this.eventType = eventType;
        this.sessionID = sessionID;
        this.msgSeqNum = msgSeqNum;
        this.eventData = eventData;
        this.metaData = metaData;
    }

    public int getEventType() {
        return eventType;
    }

    public String getSessionID() {
        return sessionID;
    }

    public int getMsgSeqNum() {
        return msgSeqNum;
    }

    /** The raw FIX message (byte[]) for message events; null for the others. */
    public Object getEventData() {
        return eventData;
    }

    /** The reason for a validation error; null for the other events. */
    public Object getMetaData() {
        return metaData;
    }

    public String toInfoString() {
        StringBuilder sb = new StringBuilder();
        sb.append("EventType=").append(eventType).append(" SessionID=").append(sessionID)
                .append(" MsgSeqNum=").append(msgSeqNum);
        if (eventData != null) {
            sb.append(" Data=").append(new String(eventData, StandardCharsets.ISO_8859_1)
                    .replace('\u0001', '|'));
        }
        if (metaData != null) {
            sb.append(" MetaData=").append(metaData);
        }
        return sb.toString();
    }
}
