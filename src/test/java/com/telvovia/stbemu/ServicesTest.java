/*
 * Robolectric tests for the services around the STB activity: menu actions, the global and
 * per-profile settings screens, the password-checked remote-control socket, OnlineService, the
 * update check, profile download, UPnP binding, purchase results and shortcut install. Tests that
 * need a server start a loopback HttpServer with serve(). It answers every request with the shared
 * body field and appends each query string to queries, so a test sets body before the app makes
 * its request. The await and joinThread helpers run the main looper while they wait, so results
 * that background threads post back reach the activity before the assertions run.
 */
package com.telvovia.stbemu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.inputmethod.InputMethodManager;

import com.lannoren.R;
import com.sun.net.httpserver.HttpServer;
import com.telvovia.stbemu.libcommon.AppConfig;
import com.telvovia.stbemu.libcommon.AppUpdateManager;
import com.telvovia.stbemu.libcommon.CommonUtils;
import com.telvovia.stbemu.libcommon.RemoteControlManager;
import com.telvovia.stbemu.prefs.AppSettings;
import com.telvovia.stbemu.services.OnlineService;
import com.telvovia.stbemu.services.upnp.BrowserUpnpService;
import com.telvovia.stbemu.services.upnp.UPnpServiceConnection;
import com.telvovia.stbemu.stbapi.STBApiBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.registry.Registry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ServicesTest extends AppTestBase {
    /**
     * Loopback URL on port 1. Tests only compare it with the loaded URL or the stored profile
     * value.
     */
    private static final String PORTAL = "http://127.0.0.1:1/c/index.html";
    /**
     * Response text for serve(). It is read on the server's handler thread and set on the test
     * thread, so it is held in an AtomicReference.
     */
    private final AtomicReference<String> body = new AtomicReference<>("");
    /**
     * One entry per request, in arrival order. The copy-on-write list lets the server thread
     * append while the test thread reads.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();

    /**
     * Global preferences. Per-profile values are read through AppConfig.get instead, and the
     * settings test relies on that split.
     */
    private static SharedPreferences prefs() {
        return AppConfig.getInstance().getPreferences();
    }

    /**
     * Polls check every 20 ms for up to 10 s. Between polls it idles the main looper so that
     * callbacks posted by other threads run. The deadline is checked before each sleep, so a slow
     * check fails with "timed out" instead of hanging the test.
     */
    private static void await(Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Waits up to 10 s on each live thread that has this name. If the thread has already ended,
     * nothing is joined. The main looper is idled afterwards in both cases, so anything the thread
     * posted to the UI is handled.
     */
    private static void joinThread(String name) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (name.equals(t.getName())) {
                t.join(10000);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Serves body (status 500 when it is "500") on 127.0.0.1 and records the query strings. */
    private HttpServer serve() throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back from the bound address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // getQuery() is null for a URL with no query, and String.valueOf then stores the text
            // "null".
            queries.add(String.valueOf(ex.getRequestURI().getQuery()));
            byte[] b = body.get().getBytes(StandardCharsets.UTF_8);
            // Status is 500 only when the body is exactly "500"; any other body gets 200. The
            // length is the UTF-8 byte count, which must match what write() sends.
            ex.sendResponseHeaders(body.get().equals("500") ? 500 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        return server;
    }

    /**
     * The "/" context matches every path, so "/x" is an arbitrary path that still reaches the
     * handler.
     */
    private static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
    }

    /**
     * Retries until the remote-control server accepts on its fixed port, because it starts
     * listening asynchronously. ConnectException means it is not listening yet; any other
     * IOException escapes await and fails the test. The password is then sent as the first line.
     */
    private static Socket connectRc(String password) throws Exception {
        AtomicReference<Socket> socket = new AtomicReference<>();
        await(() -> {
            try {
                socket.set(new Socket("127.0.0.1", RemoteControlManager.PORT));
                return true;
            } catch (ConnectException e) {
                return false;
            }
        });
        // Read timeout, so a readLine that gets no reply fails after 10 s instead of blocking the
        // test.
        socket.get().setSoTimeout(10000);
        socket.get().getOutputStream().write((password + "\n").getBytes(StandardCharsets.UTF_8));
        return socket.get();
    }

    private static BufferedReader reader(Socket s) throws IOException {
        return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
    }

    @Test
    public void otherMenuItems() {
        AppConfig.getInstance().set("mac_address", "00:1A:79:AB:CD:EF", true);
        STB stb = startStb(PORTAL);
        // The MAC dialog must show the address stored in the profile just before the activity
        // started.
        shadowOf(stb).clickMenuItem(R.id.btn_show_mac_address);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("00:1A:79:AB:CD:EF"));

        shadowOf(stb).clickMenuItem(R.id.preferences);
        Intent settings = shadowOf(stb).getNextStartedActivity();
        assertEquals(AppSettings.class.getName(), settings.getComponent().getClassName());
        // No "page" extra means the global settings page, which the next test opens from this same
        // intent.
        assertNull(settings.getStringExtra("page"));

        shadowOf(stb).clickMenuItem(R.id.keyboard);
        assertTrue(shadowOf(stb.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        shadowOf(stb).clickMenuItem(R.id.btn_exit);
        assertTrue(stb.isFinishing());
    }

    @Test
    public void settingsEditGlobalAndProfileFiles() throws Exception {
        STB stb = startStb(PORTAL);
        shadowOf(stb).clickMenuItem(R.id.preferences);
        AppSettings global = Robolectric.buildActivity(AppSettings.class, shadowOf(stb).getNextStartedActivity()).setup().get();
        // portal_url is a per-profile key, so the global page leaves it out.
        assertNull(global.findPreference("portal_url"));
        ((EditTextPreference) global.findPreference("controls_display_timeout")).setText("5000");
        // The new timeout reaches stb.controlsHideTimeout only after the portal reload re-reads
        // the settings.
        shadowOf(stb).clickMenuItem(R.id.btn_reload_portal);
        assertEquals(5000, stb.controlsHideTimeout);

        String uuid = AppConfig.getInstance().profileUuid.toString();
        AppSettings page = Robolectric.buildActivity(AppSettings.class, new Intent(stb, AppSettings.class)
                .putExtra("page", "profile").putExtra("uuid", uuid)).setup().get();
        // rc_enabled is global, so the profile page leaves it out.
        assertNull(page.findPreference("rc_enabled"));
        EditTextPreference portal = (EditTextPreference) page.findPreference("portal_url");
        assertEquals(PORTAL, portal.getText());
        portal.setText("http://127.0.0.1:2/c/index.html");
        // Editing the portal on the profile page writes into the active profile, and the global
        // preference stays empty.
        assertEquals("http://127.0.0.1:2/c/index.html", AppConfig.getInstance().get("portal_url"));
        assertEquals("", prefs().getString("portal_url", ""));
        // every model choice must be a model API class that setupStbModelParams can create
        for (CharSequence model : ((ListPreference) page.findPreference("stb_model")).getEntryValues()) {
            assertTrue(model.toString(), STBApiBase.class.isAssignableFrom(Class.forName(model.toString())));
        }
        assertNotNull(page.findPreference("external_player_send_ok_key_event"));
    }

    @Test
    public void remoteControlServerTakesKeysWithPasswordOnly() throws Exception {
        // Committed before startStb, so the server starts enabled with this password.
        prefs().edit().putBoolean("rc_enabled", true).putString("rc_password", "secret").commit();
        STB stb = startStb(PORTAL);
        try {
            try (Socket bad = connectRc("wrong")) {
                BufferedReader in = reader(bad);
                assertEquals("DENIED", in.readLine());
                // After "DENIED" the server closes the connection, and readLine returns null at
                // end of stream.
                assertNull(in.readLine());
            }
            try (Socket good = connectRc("secret")) {
                OutputStream out = good.getOutputStream();
                // "hello" is not a number, yet the 19 on the next line is still handled. 19 is
                // Android's KEYCODE_DPAD_UP, and the page receives it as the browser key code 38.
                out.write("hello\n19\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                assertEquals("OK", reader(good).readLine());
                await(() -> String.valueOf(shadowOf(stb.getWebView()).getLastEvaluatedJavascript()).contains("value:38"));
            }
            // Settings opened with no extras, which is the global page. The test relies on pausing
            // this finishing screen to restart the server with the new password.
            ActivityController<AppSettings> settings = Robolectric.buildActivity(AppSettings.class).setup();
            ((EditTextPreference) settings.get().findPreference("rc_password")).setText("other");
            settings.get().finish();
            settings.pause();
            try (Socket again = connectRc("other")) {
                assertEquals("OK", reader(again).readLine());
            }
            prefs().edit().putBoolean("rc_enabled", false).commit();
            // With rc_enabled false, a restart must leave the port closed, so a connect attempt
            // has to throw ConnectException.
            RemoteControlManager.restart();
            try (Socket closed = new Socket("127.0.0.1", RemoteControlManager.PORT)) {
                fail("port still open");
            } catch (ConnectException expected) {
            }
        } finally {
            // Runs even after a failure, so the listening port is not left open for later tests.
            prefs().edit().putBoolean("rc_enabled", false).commit();
            RemoteControlManager.restart();
        }
    }

    @Test
    public void onlineServiceStoresTimestampOnlyWhenOnline() {
        STB stb = startStb(PORTAL);
        // startStb starts OnlineService. The test then builds the service itself from that same
        // intent to run it synchronously.
        Intent intent = shadowOf(stb).getNextStartedService();
        assertEquals(OnlineService.class.getName(), intent.getComponent().getClassName());
        long before = System.currentTimeMillis();
        OnlineService service = Robolectric.buildService(OnlineService.class, intent).create().startCommand(0, 1).get();
        assertTrue(prefs().getLong(AppConfig.ONLINE_TIMESTAMP, 0) >= before);
        // The service stops itself after a single run, whether or not it stored a timestamp.
        assertTrue(shadowOf(service).isStoppedBySelf());

        ConnectivityManager cm = stb.getSystemService(ConnectivityManager.class);
        // Two offline cases: no active network at all (null), and an active network marked
        // DISCONNECTED. In each case the timestamp is cleared first and must still be absent after
        // the run.
        for (NetworkInfo down : new NetworkInfo[] {null, cm.getActiveNetworkInfo()}) {
            if (down != null) {
                shadowOf(down).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
            }
            shadowOf(cm).setActiveNetworkInfo(down);
            prefs().edit().remove(AppConfig.ONLINE_TIMESTAMP).commit();
            Robolectric.buildService(OnlineService.class, intent).create().startCommand(0, 2);
            assertFalse(prefs().contains(AppConfig.ONLINE_TIMESTAMP));
        }
    }

    @Test
    public void updateCheckOffersOnlyANewerVersion() throws Exception {
        HttpServer server = serve();
        try {
            int installed = STBEmulator.getAppInstance().getAppVersionCode();
            // A version code one above the installed one counts as newer. For example, installed
            // 10061102 gives the body "10061103".
            body.set(String.valueOf(installed + 1));
            prefs().edit().putString("update_url", url(server)).commit();
            STB stb = startStb(PORTAL);
            // The check runs on a thread named "AppUpdateCheck". Joining it makes sure the dialog
            // exists before it is read.
            joinThread("AppUpdateCheck");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(stb.getString(R.string.update_title), shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent download = shadowOf(stb).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            // The download opens the update URL itself with ACTION_VIEW.
            assertEquals(url(server), download.getDataString());

            // An equal version must not offer an update. queries.size() of 2 proves the second
            // check still reached the server, and the unchanged latest dialog proves that no new
            // one was shown.
            body.set(String.valueOf(installed));
            AppUpdateManager.checkUpdates(stb);
            joinThread("AppUpdateCheck");
            assertEquals(2, queries.size());
            assertSame(dialog, ShadowDialog.getLatestDialog());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void externalProfilesAreSavedAndCurrentPortalLoads() throws Exception {
        STBEmulator.Options.LOAD_PROFILES_FROM_EXTERNAL_SERVER = true;
        String alpha = UUID.randomUUID().toString();
        // The first entry carries a uuid and the second has none. Both must be saved, and the app
        // switches to the one with the uuid.
        body.set("[{\"uuid\":\"" + alpha + "\",\"name\":\"Alpha\",\"portal_url\":\"http://127.0.0.1:3/c/index.html\"},"
                + "{\"name\":\"Beta\",\"portal_url\":\"http://127.0.0.1:4/c/index.html\"}]");
        HttpServer server = serve();
        try {
            prefs().edit().putString("profiles_url", url(server)).commit();
            // No portal is passed, so the loaded URL can only come from the downloaded profile.
            STB stb = startStb(null);
            await(() -> !stb.getWebViewStack().isEmpty());
            assertEquals("http://127.0.0.1:3/c/index.html", shadowOf(stb.getWebView()).getLastLoadedUrl());
            assertEquals(UUID.fromString(alpha), AppConfig.getInstance().profileUuid);
            assertTrue(AppConfig.getInstance().listProfiles().containsValue("Beta"));
            // The download request sends the MAC (any value without '&') and the first 10
            // characters of the Android ID as sn.
            assertTrue(queries.get(0), queries.get(0).matches("mac=[^&]*&sn=" + CommonUtils.getAndroidID().substring(0, 10)));
        } finally {
            server.stop(0);
        }
    }

    // A failed download keeps the current profile and still loads its portal.
    @Test
    public void failedProfileDownloadKeepsCurrentProfile() throws Exception {
        STBEmulator.Options.LOAD_PROFILES_FROM_EXTERNAL_SERVER = true;
        // The "500" body makes serve() answer with HTTP status 500.
        body.set("500");
        HttpServer server = serve();
        try {
            prefs().edit().putString("profiles_url", url(server)).commit();
            UUID current = AppConfig.getInstance().profileUuid;
            STB stb = startStb(PORTAL);
            await(() -> !stb.getWebViewStack().isEmpty());
            assertEquals(PORTAL, shadowOf(stb.getWebView()).getLastLoadedUrl());
            assertEquals(current, AppConfig.getInstance().profileUuid);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void upnpServiceBindsCollectsDevicesAndUnbinds() throws Exception {
        STB stb = startStb(PORTAL);
        Application app = RuntimeEnvironment.getApplication();
        // The binder comes from onBind(null). Registering it makes the app's bindService call
        // connect to this service instance.
        IBinder binder = Robolectric.buildService(BrowserUpnpService.class).create().get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BrowserUpnpService.class), binder);
        stb.startUPnpService();
        ShadowLooper.idleMainLooper();
        // The connection STB passed to bindService is the first one recorded, and the test checks
        // later that it is unbound.
        UPnpServiceConnection connection = (UPnpServiceConnection) shadowOf(app).getBoundServiceConnections().get(0);

        Registry registry = ((AndroidUpnpService) binder).getRegistry();
        Device tv = new Device("uuid:tv", "TV");
        // The device is added from a background thread, and the STB listener's list shows it only
        // after the main looper has run.
        Thread cling = new Thread(() -> registry.addDevice(tv));
        cling.start();
        cling.join();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(tv), stb.getUpnpRegistryListener().getDevices());
        registry.removeDevice(tv);
        ShadowLooper.idleMainLooper();
        assertTrue(stb.getUpnpRegistryListener().getDevices().isEmpty());

        // Destroying the activity must unbind the same connection it bound.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    @Test
    public void purchaseResultIsParsedAndBillingStaysUnpaid() {
        STB stb = startStb(PORTAL);
        // Three results: valid purchase JSON, malformed JSON and a null intent. None of them may
        // finish the activity or bind billing, which leaves mService null.
        shadowOf(stb).callOnActivityResult(STB.ACTIVITY_RESULT_DONATE, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"donate_5\"}"));
        shadowOf(stb).callOnActivityResult(STB.ACTIVITY_RESULT_DONATE, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{broken"));
        shadowOf(stb).callOnActivityResult(STB.ACTIVITY_RESULT_DONATE, Activity.RESULT_OK, null);
        StringBuilder log = new StringBuilder();
        // Collects the log messages tagged with STB's class name, so each expected message can be
        // searched for.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(STB.class.getName())) {
            log.append(item.msg).append('\n');
        }
        assertTrue(log.toString(), log.indexOf("You have bought the donate_5.") >= 0);
        assertTrue(log.toString(), log.indexOf("Failed to parse purchase data.") >= 0);
        assertNull(stb.mService);
        assertFalse(stb.isFinishing());
    }

    @Test
    public void shortcutOpensStb() {
        STBEmulator.Options.INSTALL_SHORTCUT_ON_START = true;
        try {
            startStb(PORTAL);
        } finally {
            // Resets the static flag before the assertions, so a failed assertion cannot leave it
            // on for other tests.
            STBEmulator.Options.INSTALL_SHORTCUT_ON_START = false;
        }
        Application app = RuntimeEnvironment.getApplication();
        // get() throws NoSuchElementException if no install-shortcut broadcast was sent.
        Intent request = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
        assertEquals(app.getString(R.string.app_name), request.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent open = request.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut's launch intent must resolve to the STB activity.
        assertEquals(STB.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        assertEquals(ShortcutActivity.class.getName(), app.getPackageManager().resolveActivity(create, 0).activityInfo.name);
        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class, create).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(shortcut).getResultCode());
        Intent result = shadowOf(shortcut).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // ShortcutActivity answers ACTION_CREATE_SHORTCUT with a launch intent for the same
        // component as the installed shortcut, then finishes.
        assertEquals(open.getComponent(), result.getComponent());
        assertTrue(shortcut.isFinishing());
    }
}
