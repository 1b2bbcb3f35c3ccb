/*
 * Drives STB through Robolectric's lifecycle and prints its state to standard output without
 * asserting anything. After setup and one idle it reports the action bar title, then either the
 * latest dialog's state when no web view exists or the web view's last URL and gSTB object, then
 * the video module class and the button labels. An optional screenshot first touches the screen,
 * then lays the window out at 1280x720 and draws it into a PNG.
 */
package com.telvovia.stbemu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telvovia.stbemu.libcommon.AppConfig;
import com.telvovia.stbemu.web.MyWebView;
import com.lannoren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would (application, then the launcher activity STB) and prints what
 * the main screen shows. Not a test: run it with the README's start command.
 * -Dportal=URL first stores a portal address in the current profile; -Dscreenshot=FILE.png saves
 * the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        String portal = System.getProperty("portal", "");
        // The empty default leaves the portal already stored in the profile untouched.
        if (!portal.isEmpty()) {
            AppConfig.getInstance().set("portal_url", portal, true);
        }
        // setup() runs create, start and resume; idling the main looper afterwards runs the work
        // those steps posted, so the printout shows the screen after it.
        STB stb = Robolectric.buildActivity(STB.class).setup().get();
        ShadowLooper.idleMainLooper();

        System.out.println("Title: " + stb.getSupportActionBar().getTitle());
        // With no web view on the stack there is no page to describe, so only the latest dialog is
        // reported.
        if (stb.getWebViewStack().isEmpty()) {
            System.out.println("Dialog: " + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    ? "the portal address dialog is showing" : "none"));
        } else {
            MyWebView webView = stb.getWebView();
            System.out.println("Web view URL: " + shadowOf(webView).getLastLoadedUrl());
            Object api = shadowOf(webView).getJavascriptInterface("gSTB");
            System.out.println("Model API (gSTB): " + (api == null ? "none" : api.getClass().getName()));
        }
        System.out.println("Video module: " + stb.getVideoModule().getClass().getName());
        StringBuilder buttons = new StringBuilder();
        listButtons((ViewGroup) stb.findViewById(R.id.popup_buttons), buttons);
        System.out.println("On-screen buttons: " + buttons);

        String screenshot = System.getProperty("screenshot", "");
        if (!screenshot.isEmpty()) {
            // A finger touching the screen shows the on-screen buttons and the action bar.
            MotionEvent.PointerProperties finger = new MotionEvent.PointerProperties();
            finger.toolType = MotionEvent.TOOL_TYPE_FINGER;
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            // Only the long form of obtain takes pointer properties, which carry the finger tool
            // type; with default coordinates this is a single press at 0,0.
            stb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1,
                    new MotionEvent.PointerProperties[]{finger}, new MotionEvent.PointerCoords[]{coords},
                    0, 0, 1, 1, 0, 0, 0, 0));
            ShadowLooper.idleMainLooper();
            View root = stb.getWindow().getDecorView();
            // EXACTLY specs and a matching layout make the view tree fill the 1280x720 bitmap
            // drawn next.
            root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1280, 720);
            Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                // PNG is lossless, so the quality value 100 is ignored; try-with-resources closes
                // the file even if compress throws.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + screenshot);
        }
    }

    /**
     * Depth-first walk that appends one space-terminated label per leaf: a Button's text,
     * [play/pause] for a Button without text, or another view's content description in brackets.
     * ViewGroups are only descended into, so their own descriptions never appear.
     */
    private static void listButtons(ViewGroup group, StringBuilder out) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                listButtons((ViewGroup) child, out);
            } else if (child instanceof Button) {
                String text = ((Button) child).getText().toString();
                out.append(text.isEmpty() ? "[play/pause]" : text).append(' ');
            } else if (child.getContentDescription() != null) {
                out.append('[').append(child.getContentDescription()).append("] ");
            }
        }
    }
}
