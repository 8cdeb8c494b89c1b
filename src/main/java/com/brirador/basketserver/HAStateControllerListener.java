/*
 * Receives HA role changes for both nodes, plus text or exception notices from the controller's
 * threads.
 */
package com.brirador.basketserver;

public interface HAStateControllerListener {

    void stateChanged(HAState thisNodeState, HAState otherNodeState);

    void handleNotice(String message);

    void handleNotice(Throwable t);

}
