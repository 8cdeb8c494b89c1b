/*
 * Holds one session's row from the engine's stats table: session ID, both comp IDs, up flag and
 * inbound and outbound sequence numbers. SocketClient fills it column by column and reads it for
 * status reports, reset checks and sequence number queries; fields whose column was absent keep
 * null, false or 0.
 */
package com.brirador.sahara.server.cameron;

public class Status {

    private String sessionID;

    private String remoteCompID;

    private String localCompID;

    private boolean up;

    /**
     * 0 when the engine's column was missing or not a number.
     */
    private long inboundSequenceNumber;

    private long outboundSequenceNumber;

    public long getInboundSequenceNumber() {
        return inboundSequenceNumber;
    }

    public void setInboundSequenceNumber(long inboundSequenceNumber) {
        this.inboundSequenceNumber = inboundSequenceNumber;
    }

    public String getLocalCompID() {
        return localCompID;
    }

    public void setLocalCompID(String localCompID) {
        this.localCompID = localCompID;
    }

    public long getOutboundSequenceNumber() {
        return outboundSequenceNumber;
    }

    public void setOutboundSequenceNumber(long outboundSequenceNumber) {
        this.outboundSequenceNumber = outboundSequenceNumber;
    }

    public String getRemoteCompID() {
        return remoteCompID;
    }

    public void setRemoteCompID(String remoteCompID) {
        this.remoteCompID = remoteCompID;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public boolean isUp() {
        return up;
    }

    public void setUp(boolean up) {
        this.up = up;
    }
}
