/*
 * Plain holder that pairs a client ID with one durable subscription's broker counters. Every value
 * is kept as a string exactly as it was set, with no parsing or validation. Each field is null
 * until its setter is called.
 */
package com.brirador.utils.jms;

/**
 * The message counters of one durable subscription, as the broker's message counter reports
 * them, and the client they belong to.
 */
public class ClientData {

    private String clientID;
    /**
     * Counters stay strings, so callers that need arithmetic must parse them and deal with null or
     * non-numeric values.
     */
    private String count;
    private String countDelta;
    private String depth;
    private String depthDelta;
    private String lastAdd;

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getCountDelta() {
        return countDelta;
    }

    public void setCountDelta(String countDelta) {
        this.countDelta = countDelta;
    }

    public String getDepth() {
        return depth;
    }

    public void setDepth(String depth) {
        this.depth = depth;
    }

    public String getDepthDelta() {
        return depthDelta;
    }

    public void setDepthDelta(String depthDelta) {
        this.depthDelta = depthDelta;
    }

    public String getLastAdd() {
        return lastAdd;
    }

    public void setLastAdd(String lastAdd) {
        this.lastAdd = lastAdd;
    }
}
