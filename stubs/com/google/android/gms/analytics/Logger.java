/*
 * Stand-in for Google Analytics' logger (the analytics implementation is not served).
 */
package com.google.android.gms.analytics;

public class Logger {
    private int logLevel;

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
