/*
 * Stand-in for the Appia FIX engine Java toolkit (middleware API), which cannot be had here:
 * a snapshot of one engine session, as tracked by MiddlewareInterface.
 */
package com.javtech.appia.javatoolkit.middleware;

public class SessionInfo {

    private final String sessionID;
    private final String localFirmID;
    private final String remoteFirmID;
    private final int inMsgSeqNum;
    private final int outMsgSeqNum;
    private final boolean connected;

    SessionInfo(String sessionID, String localFirmID, String remoteFirmID, int inMsgSeqNum,
            int outMsgSeqNum, boolean connected) {
        this.sessionID = sessionID;
        this.localFirmID = localFirmID;
        this.remoteFirmID = remoteFirmID;
        this.inMsgSeqNum = inMsgSeqNum;
        this.outMsgSeqNum = outMsgSeqNum;
        this.connected = connected;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getLocalFirmID() {
        return localFirmID;
    }

    public String getRemoteFirmID() {
        return remoteFirmID;
    }

    /** The sequence number expected on the next inbound message. */
    public int getInMsgSeqNum() {
        return inMsgSeqNum;
    }

    /** The sequence number of the next outbound message. */
    public int getOutMsgSeqNum() {
        return outMsgSeqNum;
    }

    public boolean isConnected() {
        return connected;
    }
}
