package com.telvovia.stbemu.logger;

import android.util.Log;

/**
 * Logger of the app: writes to Android's log, tagged with the name it was created for.
 */
public class AbstractLogger {
    private final String tag;

    protected AbstractLogger(String tag) {
        this.tag = tag;
    }

    public static AbstractLogger createLogger(Class<?> clazz) {
        return new AbstractLogger(clazz.getName());
    }

    public static AbstractLogger createLogger(String tag) {
        return new AbstractLogger(tag);
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void warning(String message) {
        Log.w(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }
}
