/*
 * Stand-in for the support library's mediarouter-v7 MediaRouter (mediarouter-v7 is not served).
 * Keeps the registered callbacks with their selectors; selecting a route calls back those whose
 * selector shares a control category with the route. It discovers no routes by itself.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static MediaRouter instance;

    private final LinkedHashMap<Callback, MediaRouteSelector> callbacks = new LinkedHashMap<Callback, MediaRouteSelector>();

    private MediaRouter() {
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    /**
     * Registers the callback for routes matching the selector; a callback added again keeps one
     * registration with the new selector.
     */
    public synchronized void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        callbacks.put(callback, selector);
    }

    public synchronized void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    private void routeSelected(RouteInfo route) {
        ArrayList<Callback> matching = new ArrayList<Callback>();
        synchronized (this) {
            for (Map.Entry<Callback, MediaRouteSelector> entry : callbacks.entrySet()) {
                if (!Collections.disjoint(entry.getValue().getControlCategories(), route.categories)) {
                    matching.add(entry.getKey());
                }
            }
        }
        for (Callback callback : matching) {
            callback.onRouteSelected(this, route);
        }
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    /**
     * A media route: its id, its extras (a cast route names its device there) and the control
     * categories it supports.
     */
    public static class RouteInfo {
        private final String id;
        private final Bundle extras;
        private final List<String> categories;

        public RouteInfo(String id, Bundle extras, String... categories) {
            this.id = id;
            this.extras = extras;
            this.categories = Arrays.asList(categories);
        }

        public Bundle getExtras() {
            return extras;
        }

        /**
         * Selects the route: calls onRouteSelected of the callbacks whose selector matches it.
         */
        public void select() {
            if (instance != null) {
                instance.routeSelected(this);
            }
        }

        @Override
        public String toString() {
            return "RouteInfo{" + id + ", " + categories + "}";
        }
    }
}
