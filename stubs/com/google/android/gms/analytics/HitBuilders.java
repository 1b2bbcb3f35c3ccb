/*
 * Stand-in for Google Analytics' HitBuilders (the analytics implementation is not served).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class AppViewBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public AppViewBuilder() {
            // The library keys the hit type as "&t". This stub uses "hitType".
            hit.put("hitType", "screenview");
        }

        public AppViewBuilder setCustomDimension(int index, String value) {
            hit.put("cd" + index, value);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }
}
