package com.telvovia.stbemu.libcommon;

/**
 * Touch control of touch mode 1: vertical swipes switch channels, horizontal swipes go back (left)
 * or confirm (right), a tap sends OK and a long press sends EXIT.
 */
public class SwipeTouchListenerEx extends SwipeTouchListener {
    @Override
    protected void onSwipeLeft() {
        sendKey(4);
    }

    @Override
    protected void onSwipeRight() {
        sendKey(23);
    }

    @Override
    protected void onSwipeUp() {
        sendKey(166);
    }

    @Override
    protected void onSwipeDown() {
        sendKey(167);
    }

    @Override
    protected void onLongPress() {
        sendKey(3);
    }
}
