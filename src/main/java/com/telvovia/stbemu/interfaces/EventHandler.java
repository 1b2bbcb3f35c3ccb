package com.telvovia.stbemu.interfaces;

/**
 * Passes player and device events to the portal page.
 */
public interface EventHandler {
    int EVENT_END_OF_STREAM = 1;
    int EVENT_PLAYBACK_STARTED = 4;
    int EVENT_CONTENT_ERROR = 5;
    int EVENT_USB_MOUNTED = 80;
    int EVENT_USB_UNMOUNTED = 81;

    void onEvent(int eventCode);
}
