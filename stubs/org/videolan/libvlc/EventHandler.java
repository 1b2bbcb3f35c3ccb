/*
 * Stand-in for the VLC player library's (libvlc for Android) EventHandler, which is not served in
 * the form this code uses: passes player events to the registered handlers.
 */
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class EventHandler {
    private static final EventHandler instance = new EventHandler();

    private final ArrayList<Handler> handlers = new ArrayList<Handler>();

    private EventHandler() {
    }

    public static EventHandler getInstance() {
        return instance;
    }

    public synchronized void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public synchronized void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    /**
     * Sends the event to every handler as a Message whose data is the bundle with the event code
     * under "event".
     */
    public synchronized void callback(int event, Bundle b) {
        b.putInt("event", event);
        for (Handler handler : handlers) {
            Message msg = Message.obtain(handler);
            msg.setData(b);
            msg.sendToTarget();
        }
    }
}
