/*
 * Exercises the emulator end to end under Robolectric: each test starts STB through startStb,
 * drives it with dialogs, menu items, views, key and touch events or broadcasts, and checks what
 * the shadows recorded on the web view. The loaded URL, the object behind gSTB and the last
 * evaluated script are the main observations; key tests match that script against the keydown
 * snippet MyWebView.sendKeyEventToPortal builds. Static helpers idle the looper, fill the host
 * dialog, resize the layout, synthesize swipes and build requests.
 */
package com.telvovia.stbemu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.EditText;

import com.lannoren.R;
import com.sun.net.httpserver.HttpServer;
import com.telvovia.stbemu.libcommon.AppConfig;
import com.telvovia.stbemu.stbapi.STBApiBase;
import com.telvovia.stbemu.stbapi.mag.mag250.Mag250ApiBase;
import com.telvovia.stbemu.stbapi.stub.StubApiBase;
import com.telvovia.stbemu.web.MyWebView;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PortalTest extends AppTestBase {
    static final String URL = "http://example.org:8080/c/index.html";

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only the last evaluated script is checked, so a step that sends nothing leaves the previous
     * key in place; the failure message is the script itself.
     */
    static void assertKey(MyWebView w, String code) {
        String js = shadowOf(w).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("keydown") && js.contains("'keyCode',{value:" + code + "}"));
    }

    /**
     * Expects the latest alert dialog to carry an EditText as its view; the positive click is
     * followed by an idle so work posted by the click runs before the caller checks.
     */
    static void enterHost(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void emptyPortalAsksForHostAndLoadsIt() {
        // AppTestBase gives a fresh profile with no portal, so the activity is expected to show
        // the address dialog, naming the profile's MAC address, before any web view exists.
        STB stb = startStb(null);
        AppConfig c = AppConfig.getInstance();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing() && stb.getWebViewStack().isEmpty());
        assertTrue(shadowOf(d).getMessage().toString().contains(c.get("mac_address")));
        // Surrounding spaces are expected to be trimmed and the bare host:port completed to the
        // full portal URL, which is both stored and loaded with the MAG 250 user agent applied.
        enterHost(" example.org:8080 ");
        assertEquals(URL, c.get("portal_url"));
        MyWebView w = stb.getWebView();
        assertEquals(URL, shadowOf(w).getLastLoadedUrl());
        assertEquals("http://example.org:8080", w.baseURL);
        assertTrue(shadowOf(w).getJavascriptInterface("gSTB") instanceof Mag250ApiBase);
        assertEquals(c.get("user_agent"), w.getSettings().getUserAgentString());
        assertEquals("MAG 250", c.get("user_agent"));

        // Profile info reopens the dialog prefilled with the stored URL; an empty entry is
        // expected to store and load the fallback portal address.
        shadowOf(stb).clickMenuItem(R.id.btn_profile_info);
        idle();
        assertEquals(URL, ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
        enterHost("");
        assertEquals("http://portal.example:8000/c/index.html", c.get("portal_url"));
        assertEquals(c.get("portal_url"), shadowOf(stb.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void modelFromProfileAndReloads() {
        // Without stb_model the profile is expected to get the stub API; an unknown class name is
        // expected to fall back to Mag250 and be written back to the profile.
        AppConfig.getInstance().getProfile().edit().remove("stb_model").commit();
        STB stb = startStb(URL);
        assertTrue(shadowOf(stb.getWebView()).getJavascriptInterface("gSTB") instanceof StubApiBase);
        AppConfig.getInstance().set("stb_model", "com.example.NoSuchModel", true);
        shadowOf(stb).clickMenuItem(R.id.btn_reload_portal);
        idle();
        MyWebView w = stb.getWebView();
        assertTrue(shadowOf(w).getJavascriptInterface("gSTB") instanceof Mag250ApiBase);
        assertEquals(Mag250ApiBase.class.getName(), AppConfig.getInstance().get("stb_model"));

        // Each reload is expected to build a new web view, detach the old one and keep a single
        // view on the stack; a plain new intent keeps it, action=init rebuilds it.
        shadowOf(stb).clickMenuItem(R.id.btn_reload_portal);
        idle();
        MyWebView w2 = stb.getWebView();
        assertNotSame(w, w2);
        assertNull(w.getParent());
        assertEquals(1, stb.getWebViewStack().size());
        assertEquals(URL, shadowOf(w2).getLastLoadedUrl());
        controller.newIntent(new Intent());
        assertSame(w2, stb.getWebView());
        controller.newIntent(new Intent().putExtra("action", "init"));
        assertNotSame(w2, stb.getWebView());

        // skip_reload is read from the activity's intent: a start with it builds no web view.
        controller = org.robolectric.Robolectric.buildActivity(STB.class,
                new Intent(stb, STB.class).putExtra("skip_reload", "1")).setup();
        STB skipped = controller.get();
        // With no web view a reload must neither build one nor show the address dialog.
        shadowOf(skipped).clickMenuItem(R.id.btn_reload_portal);
        assertTrue(skipped.getWebViewStack().isEmpty());
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        // A configuration change with no web view on the stack leaves the activity running.
        skipped.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
    }

    @Test
    public void pageApiReadsProfileAndPlays() {
        AppConfig.getInstance().set("mac_address", "00:1A:79:12:34:56", true);
        AppConfig.getInstance().set("serial_number", "SN4711", true);
        STB stb = startStb(URL);
        STBApiBase api = (STBApiBase) shadowOf(stb.getWebView()).getJavascriptInterface("gSTB");
        assertEquals("00:1A:79:12:34:56", api.GetDeviceMacAddress());
        assertEquals("SN4711", api.GetDeviceSerialNumber());
        // The getters read the values stored in the profile; the model name is expected without
        // the space the user agent has.
        assertEquals("MAG250", api.GetDeviceModel());
        api.Play("http://127.0.0.1:1/live.ts");
        // Idling runs any work Play posted before the video module is checked; only the recorded
        // URL and the playing flag are compared.
        idle();
        assertEquals("http://127.0.0.1:1/live.ts", stb.getVideoModule().getVideoUrl());
        assertTrue(isPlaying(stb));
        api.Stop();
        idle();
        assertFalse(isPlaying(stb));
    }

    /**
     * Turns any exception from isPlaying into an AssertionError with it as cause, so the boolean
     * can be used inline in assertions.
     */
    static boolean isPlaying(STB stb) {
        try {
            return stb.getVideoModule().isPlaying();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void buttonsKeysMouseAndMenuReachPage() throws Exception {
        // A click shows the overlay instead while this setting (default on) is on.
        AppConfig.getInstance().getPreferences().edit().putBoolean("always_show_overlay_buttons", false).commit();
        STB stb = startStb(URL);
        MyWebView w = stb.getWebView();
        // The OK button is expected to send 13 for the Mag250 model.
        stb.findViewById(R.id.btn_ok).performClick();
        assertKey(w, "13");
        assertTrue(w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        // Key up is consumed too yet sends nothing, so the last script still carries 38 from key
        // down.
        assertTrue(w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)));
        assertKey(w, "38");

        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        // A primary button press from a mouse source on the activity is expected to act as OK and
        // send 13.
        stb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, new MotionEvent.PointerProperties[]{pp},
                new MotionEvent.PointerCoords[]{pc}, 0, MotionEvent.BUTTON_PRIMARY, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
        assertKey(w, "13");

        // createWebView's requestFocus fails without a WebView provider; Robolectric's activity
        // reports as current focus what it is told, so tell it what the real view would have taken.
        shadowOf(stb).setCurrentFocus(w);
        // The exit menu item is expected to send 27.
        shadowOf(stb).clickMenuItem(R.id.btn_stb_exit);
        assertKey(w, "27");
    }

    @Test
    public void keyMapsAndSoftKeyboardChangeKeys() {
        STB stb = startStb(URL);
        MyWebView w = stb.getWebView();
        // 19 is KEYCODE_DPAD_UP; the configuration-change broadcast is what makes the app reload
        // key_maps here, after which up sends BTN_RED, code 112.
        stb.getSharedPreferences("key_maps", Context.MODE_PRIVATE).edit().putString("19", "BTN_RED").commit();
        stb.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertKey(w, "112");

        View root = ((ViewGroup) stb.findViewById(android.R.id.content)).getChildAt(0);
        int h = stb.getResources().getDisplayMetrics().heightPixels;
        // A content root half the display height is expected to count as an open soft keyboard:
        // the key is not consumed and nothing is sent, so 112 stays last. Full height restores
        // hardware keys, and down sends 40.
        measure(root, h / 2);
        assertFalse(w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertKey(w, "112");
        measure(root, h);
        w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertKey(w, "40");
    }

    /**
     * forceLayout makes measure run again even when the specs equal the previous ones.
     */
    static void measure(View root, int height) {
        root.forceLayout();
        root.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    /**
     * A 40 ms gesture from 150,150 with a midway move, so dx and dy give both direction and
     * distance.
     */
    static void swipe(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 150, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150 + dx / 2, 150 + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150 + dx, 150 + dy, 0));
    }

    @Test
    public void touchControlsSwitchSwipeAndHide() throws Exception {
        // The test expects the buttons gone within 5 s of showing them and not before 1000 ms.
        AppConfig.getInstance().getPreferences().edit().putString("controls_display_timeout", "10").commit();
        STB stb = startStb(URL);
        stb.findViewById(R.id.switch_to_touch).performClick();
        assertEquals(View.VISIBLE, stb.touch_control_view.getVisibility());
        assertEquals(View.GONE, stb.popup_buttons.getVisibility());
        swipe(stb.touch_control_view, 120, 0);
        assertKey(stb.getWebView(), "39");

        long start = System.nanoTime();
        stb.findViewById(R.id.btn_switch_to_controls).performClick();
        assertEquals(View.VISIBLE, stb.popup_buttons.getVisibility());
        assertEquals(View.GONE, stb.touch_control_view.getVisibility());
        // Hiding is timed, so the loop polls every 20 ms of real time for up to 5 s, idling the
        // looper each round so posted hide work can run.
        while (stb.popup_buttons.getVisibility() == View.VISIBLE && System.nanoTime() - start < 5_000_000_000L) {
            Thread.sleep(20);
            idle();
        }
        long ms = (System.nanoTime() - start) / 1_000_000;
        assertTrue("hidden after " + ms, stb.popup_buttons.getVisibility() == View.GONE && ms >= 1000);
    }

    @Test
    public void touchModeOneUsesItsGestures() {
        // Touch mode 1 maps gestures differently: up sends 9 and right sends 13, where the default
        // mode sent 39; the After hook resets the option.
        STBEmulator.Options.DEFAULT_TOUCH_MODE = 1;
        STB stb = startStb(URL);
        stb.findViewById(R.id.switch_to_touch).performClick();
        swipe(stb.touch_control_view, 0, -120);
        assertKey(stb.getWebView(), "9");
        swipe(stb.touch_control_view, 120, 0);
        assertKey(stb.getWebView(), "13");
    }

    @Test
    public void profilesMenuSwitchesProfile() {
        AppConfig c = AppConfig.getInstance();
        UUID alpha = c.createProfile("alpha");
        c.getProfile(alpha).edit().putString("portal_url", "http://alpha.example/c/index.html").commit();
        c.createProfile("Beta");
        UUID current = c.profileUuid;
        STB stb = startStb(URL);
        stb.invalidateOptionsMenu();
        idle();
        SubMenu sub = stb.getProfilesSubMenu();
        // Two created profiles plus the default are expected, in this order, with the current
        // default checked; choosing alpha then switches to it and loads its portal.
        assertEquals(3, sub.size());
        assertEquals("alpha|Beta|Default profile", sub.getItem(0).getTitle() + "|" + sub.getItem(1).getTitle() + "|" + sub.getItem(2).getTitle());
        assertTrue(sub.getItem(2).isChecked() && !sub.getItem(0).isChecked());
        assertEquals(current, c.profileUuid);

        sub.performIdentifierAction(sub.getItem(0).getItemId(), 0);
        idle();
        assertEquals(alpha, c.profileUuid);
        assertEquals("http://alpha.example/c/index.html", shadowOf(stb.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void providerServesStringsRawFilesHttpAndAssets() throws Exception {
        // Port 0 lets the system pick a free port; the portal URL points at this server so
        // localhttp paths, resolved against baseURL, are fetched from it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/js/app.js", x -> {
            byte[] b = "var a=1;".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        try {
            STB stb = startStb("http://127.0.0.1:" + server.getAddress().getPort() + "/c/index.html");
            // Under this authority the provider is expected to serve string resources as text,
            // raw/<id> as the string plus a trailing NUL, localfile plus an absolute path as that
            // file, and localhttp as the server's response.
            String p = "content://com.atlaspromag.ndasat.";
            assertEquals("STB Emulator", read(stb, p + "string/app_name"));
            assertEquals("STB Emulator\0", read(stb, p + "raw/" + R.string.app_name));
            File f = File.createTempFile("portal", ".txt");
            f.deleteOnExit();
            Files.write(f.toPath(), "local".getBytes(StandardCharsets.UTF_8));
            assertEquals("local", read(stb, p + "localfile" + f.getAbsolutePath()));
            assertEquals("var a=1;", read(stb, p + "localhttp/js/app.js"));

            // The app has no assets of its own; Android's asset manager also holds the framework's.
            MyWebView w = stb.getWebView();
            // The MIME type comes from the file name, and more than 1000 bytes shows real asset
            // data was streamed; a missing asset gives null.
            WebResourceResponse r = shadowOf(w).getWebViewClient().shouldInterceptRequest(w,
                    request("file:///inner_asset/images/android-logo-mask.png"));
            assertEquals("image/png", r.getMimeType());
            assertTrue(IOUtils.toByteArray(r.getData()).length > 1000);
            assertNull(shadowOf(w).getWebViewClient().shouldInterceptRequest(w, request("file:///inner_asset/missing.js")));
        } finally {
            server.stop(0);
        }
    }

    static String read(STB stb, String uri) throws Exception {
        return IOUtils.toString(stb.getContentResolver().openInputStream(Uri.parse(uri)), StandardCharsets.UTF_8);
    }

    /**
     * A dynamic proxy implements the interface; only getUrl answers and every other method returns
     * null, which suffices because shouldInterceptRequest reads only the URL.
     */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(PortalTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (o, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void memoryCardBroadcastsReachPage() {
        STB stb = startStb(URL);
        stb.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/usb")));
        idle();
        // Mounting is expected to raise event 80 in the page; after a reload the eject event 81
        // must reach the new web view, so the reload has to bind the new API to the broadcasts.
        assertEquals("stbEvent.onEvent(80);", shadowOf(stb.getWebView()).getLastEvaluatedJavascript());
        shadowOf(stb).clickMenuItem(R.id.btn_reload_portal);
        idle();
        stb.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///mnt/usb")));
        idle();
        assertEquals("stbEvent.onEvent(81);", shadowOf(stb.getWebView()).getLastEvaluatedJavascript());
    }
}
