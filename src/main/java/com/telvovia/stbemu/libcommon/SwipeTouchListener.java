package com.telvovia.stbemu.libcommon;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch control: swipes send the arrow keys and a tap sends OK to the portal of the active web
 * view. Subclasses change the mapping by overriding the on* methods.
 */
public class SwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_MIN_VELOCITY = 100;

    private final GestureDetector gestureDetector = new GestureDetector(MainApplication.getAppContext(), new GestureListener());

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Sends an Android key code as a remote button.
     */
    protected void sendKey(int androidKeyCode) {
        CommonUtils.getWebView().getInputHandler().processOnScreenButton(androidKeyCode);
    }

    protected void onSwipeLeft() {
        sendKey(21);
    }

    protected void onSwipeRight() {
        sendKey(22);
    }

    protected void onSwipeUp() {
        sendKey(19);
    }

    protected void onSwipeDown() {
        sendKey(20);
    }

    protected void onTap() {
        sendKey(23);
    }

    protected void onLongPress() {
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onTap();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            SwipeTouchListener.this.onLongPress();
        }

        /**
         * The longer axis of the movement decides the direction; short or slow moves are ignored.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();

            if (Math.abs(dx) > Math.abs(dy)) {
                if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_MIN_VELOCITY) {
                    return false;
                }
                if (dx > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
            } else {
                if (Math.abs(dy) < SWIPE_MIN_DISTANCE || Math.abs(velocityY) < SWIPE_MIN_VELOCITY) {
                    return false;
                }
                if (dy > 0) {
                    onSwipeDown();
                } else {
                    onSwipeUp();
                }
            }
            return true;
        }
    }
}
