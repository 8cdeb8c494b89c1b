/*
 * Stand-in for the Appia FIX engine Java toolkit (middleware API), which cannot be had here:
 * the factory of middleware connections. See MiddlewareInterface for what the stand-in does.
 */
package com.javtech.appia.javatoolkit.middleware;

public class MiddlewareInterfaceFactory {

    /**
     * Returns an unopened connection to the engine at host:port; open() connects. The stand-in
     * has no use for a true last argument and refuses it.
     */
    public static MiddlewareInterface getSocketMiddlewareInterface(String host, int port,
            String connectionID, boolean option) {
        if (option) {
            throw new IllegalArgumentException("Only false is supported by the stand-in.");
        }
        return new MiddlewareInterface(host, port, connectionID);
    }
}
