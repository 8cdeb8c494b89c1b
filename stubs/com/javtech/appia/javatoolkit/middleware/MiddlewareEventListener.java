/*
 * Stand-in for the Appia FIX engine Java toolkit (middleware API), which cannot be had here:
 * the receiver of middleware events.
 */
package com.javtech.appia.javatoolkit.middleware;

public abstract class MiddlewareEventListener {

    /**
     * Called on the connection's event thread, one event at a time, in the order they arose.
     */
    public abstract void onMiddlewareEvent(MiddlewareEvent event);
}
