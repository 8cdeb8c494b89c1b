/*
 * Stand-in for the Appia FIX engine Java toolkit (middleware API), which cannot be had here:
 * the toolkit's log settings. The stand-in writes no log files, so it only keeps the setting.
 */
package com.javtech.appia.javatoolkit.middleware;

public class Logger {

    private static volatile int logKeep = -1;

    /**
     * Sets how many log files the toolkit keeps (-1: no limit).
     */
    public static void setLogKeep(int keep) {
        logKeep = keep;
    }
}
