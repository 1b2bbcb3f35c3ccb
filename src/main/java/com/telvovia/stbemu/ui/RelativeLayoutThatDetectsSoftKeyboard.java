package com.telvovia.stbemu.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout of the main screen. When it is measured it checks whether the soft keyboard takes
 * part of the screen and tells its context (if it is a Listener) when that changes.
 */
public class RelativeLayoutThatDetectsSoftKeyboard extends RelativeLayout {
    public interface Listener {
        void onSoftKeyboardShown(boolean isShowing);
    }

    private boolean keyboardShown;

    public RelativeLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The usable height is the smaller of the proposed height (a resized window) and the visible
     * display frame (a full-screen window that is only covered). The keyboard counts as shown when
     * more than a quarter of the screen height is lost.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect visibleFrame = new Rect();
        getWindowVisibleDisplayFrame(visibleFrame);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int usableHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The frame is still empty before the window's first layout.
        if (!visibleFrame.isEmpty()) {
            usableHeight = Math.min(usableHeight, visibleFrame.height());
        }
        boolean shown = screenHeight - usableHeight > screenHeight / 4;

        if (shown != keyboardShown) {
            keyboardShown = shown;
            if (getContext() instanceof Listener) {
                ((Listener) getContext()).onSoftKeyboardShown(shown);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
