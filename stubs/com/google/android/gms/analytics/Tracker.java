/*
 * Stand-in for Google Analytics' Tracker (the analytics implementation is not served): keeps the
 * hits it is given in memory instead of sending them.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    public void setAppName(String appName) {
        fields.put("appName", appName);
    }

    public void setAppVersion(String appVersion) {
        fields.put("appVersion", appVersion);
    }

    public void enableAutoActivityTracking(boolean enabled) {
        fields.put("autoActivityTracking", String.valueOf(enabled));
    }

    public void enableExceptionReporting(boolean enabled) {
        fields.put("exceptionReporting", String.valueOf(enabled));
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        fields.put("advertisingIdCollection", String.valueOf(enabled));
    }

    /**
     * Unlike the library, which dispatches hits to Analytics, this stub only keeps the merged map
     * in memory and logs it.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(fields);
        all.putAll(hit);
        hits.add(all);
        Log.d("Tracker", "hit: " + all);
    }
}
