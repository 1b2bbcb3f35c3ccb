/*
 * Stand-in for the VLC player library's (libvlc for Android) EventHandler, which is not served in
 * the form this code uses. No player listens here: an event is only put in its bundle.
 */
package org.videolan.libvlc;

import android.os.Bundle;

public class EventHandler {
    private static final EventHandler instance = new EventHandler();

    private EventHandler() {
    }

    public static EventHandler getInstance() {
        return instance;
    }

    /**
     * Puts the event code in the bundle under "event".
     */
    public void callback(int event, Bundle b) {
        b.putInt("event", event);
    }
}
