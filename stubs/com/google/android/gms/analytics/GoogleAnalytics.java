/*
 * Stand-in for Google Analytics (its implementation is not served by a public registry). It sends
 * nothing: trackers keep their settings and hits in memory and log them.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
        Log.d("GoogleAnalytics", "activity start: " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        Log.d("GoogleAnalytics", "activity stop: " + activity.getClass().getName());
    }
}
