/*
 * Robolectric tests for app startup and for AppConfig's profile store. They cover app singletons
 * and the title, creation of the first default profile, profile create, switch, rename and delete,
 * typed values and float arrays, and the upgrade of numeric profile files to UUIDs. They also
 * check locale and debug flags, the trial limit, and window options read from preferences.
 * Profiles are SharedPreferences files named "profile_" plus an id. The default preferences hold
 * global keys such as current_profile and firstStart, and tests write them before startStb so that
 * startup reads them.
 */
package com.telvovia.stbemu;

import android.app.AlertDialog;
import android.app.QueuedWork;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.lannoren.R;
import com.telvovia.stbemu.libcommon.AppConfig;
import com.telvovia.stbemu.libcommon.MainApplication;
import com.telvovia.stbemu.libcommon.NetworkUtils;
import com.telvovia.stbemu.stbapi.mag.mag250.Mag250ApiBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartAndProfileTest extends AppTestBase {

    /**
     * The app's default preferences, where the global keys (current_profile, firstStart, lang,
     * window options) live.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * File path behind a SharedPreferences name. The upgrade test checks these files to prove that
     * the numeric profiles were removed from disk.
     */
    private static File prefsFile(String name) {
        return new File(AppConfig.preferencesFolder + name + ".xml");
    }

    @Test
    public void appStartsAndStbShowsTitledMainScreen() {
        STB stb = startStb(null);
        STBEmulator app = STBEmulator.getAppInstance();
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertSame(app, MainApplication.getAppContext());
        assertEquals("0.6.11", app.getAppVersionName());
        // The version code sits next to the "0.6.11" name, and the update check compares against
        // it.
        assertEquals(10061102, app.getAppVersionCode());
        assertNotNull(app.analyticsTracker);
        assertTrue(new File(STBEmulator.APP_CACHE_DIR).isDirectory());
        assertSame(stb, app.getMainActivity());
        assertNotNull(stb.findViewById(R.id.main_frame));
        assertNotNull(stb.findViewById(R.id.popup_buttons));
        // The title is the app name, a model label, and the version name in brackets.
        assertEquals("STB Emulator (xtreamcodes : 0.6.11)", stb.getSupportActionBar().getTitle());
    }

    @Test
    public void firstStartCreatesXtreamcodesDefaultProfileOnce() throws Exception {
        // Gives WifiManager a known MAC. The expected value is then built the way the assertion
        // expects: LAN MAC first, WiFi MAC if that is null, upper case.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:0f");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        String mac = NetworkUtils.getLanMac();
        mac = (mac != null ? mac : NetworkUtils.getWiFiMac()).toUpperCase();

        startStb(null);
        AppConfig config = AppConfig.getInstance();
        UUID uuid = config.profileUuid;
        assertEquals(Collections.singletonMap(uuid, "Default profile"), config.listProfiles());
        // The default "x" is not returned, so portal_url is stored in the new profile as an empty
        // string rather than left missing.
        assertEquals("", config.get("portal_url", "x"));
        assertEquals(mac, config.get("mac_address"));
        assertEquals(Mag250ApiBase.class.getName(), config.get("stb_model"));
        assertFalse(prefs().getBoolean("firstStart", true));

        // Clears the private singleton so that getInstance() builds a fresh AppConfig from the
        // stored files. That rebuild must pick up the same profile and must not create a second
        // one.
        java.lang.reflect.Field f = AppConfig.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        assertEquals(uuid, AppConfig.getInstance().profileUuid);
        assertEquals(1, AppConfig.listProfilesID().size());
    }

    @Test
    public void profileStoreCalls() {
        startStb(null);
        AppConfig config = AppConfig.getInstance();
        UUID first = config.profileUuid;
        UUID b = config.createProfile("B");
        // A null name becomes "Profile " plus the first 6 characters of the UUID, as the assertion
        // below computes.
        UUID c = config.createProfile(null);
        QueuedWork.waitToFinish(); // the disk writes of apply(), as Android flushes them on pause
        HashMap<UUID, String> list = config.listProfiles();
        assertEquals(3, list.size());
        assertEquals("B", list.get(b));
        assertEquals("Profile " + c.toString().substring(0, 6), list.get(c));

        config.changeProfile(b);
        // Switching profiles stores the UUID as text under current_profile.
        assertEquals(b.toString(), prefs().getString("current_profile", null));
        assertEquals("B", config.get("name"));
        // One set() overload each for String, int, long (with the extra flag) and boolean. get()
        // returns the type of the default it is given.
        config.set("s", "v");
        config.set("i", 5);
        config.set("l", 7L, true);
        config.set("z", true);
        assertEquals("v", config.get("s", "d"));
        // A missing key with no default reads as "", not null.
        assertEquals("", config.get("none"));
        assertEquals("d", config.get("none", "d"));
        assertEquals(5, (int) config.get("i", 0));
        assertEquals(7L, config.getProfile().getLong("l", 0));
        assertTrue(config.get("z", false));
        // Writes a map into profile c without switching to it, which is why it is read back
        // through getProfile(c).
        config.saveProfile(c.toString(), Collections.singletonMap("portal_url", "http://h/"));
        assertEquals("http://h/", config.getProfile(c).getString("portal_url", null));

        // Deleting c leaves the first and B; removeAllProfiles then leaves no profile ids at all.
        AppConfig.deleteProfile(c.toString());
        assertEquals(new HashSet<>(Arrays.asList(first, b)), config.listProfiles().keySet());
        AppConfig.removeAllProfiles();
        assertTrue(AppConfig.listProfilesID().isEmpty());
    }

    @Test
    public void floatArraysTypedReadsAndProfileFilesEdgeCases() {
        startStb(null);
        AppConfig config = AppConfig.getInstance();
        SharedPreferences.Editor editor = config.getProfile().edit();
        AppConfig.putFloatArray(editor, "eq", new float[]{1.5f, -2f});
        AppConfig.putFloatArray(editor, "nan", new float[]{Float.NaN});
        // "[x" is stored raw so that getFloatArray has to parse a malformed value.
        editor.putString("bad", "[x").commit();
        assertArrayEquals(new float[]{1.5f, -2f}, AppConfig.getFloatArray(config.getProfile(), "eq"), 0f);
        // A missing key, a malformed value and an array holding NaN all read back as null.
        assertNull(AppConfig.getFloatArray(config.getProfile(), "equalizer_values"));
        assertNull(AppConfig.getFloatArray(config.getProfile(), "bad"));
        assertNull(AppConfig.getFloatArray(config.getProfile(), "nan"));
        try {
            // Reading the stored array with an int default throws ClassCastException, because the
            // value was not stored as an int.
            config.get("eq", 0);
            fail();
        } catch (ClassCastException expected) {
        }

        UUID bare = UUID.randomUUID(), moved = UUID.randomUUID();
        // A profile file with no name is listed as "Profile #" plus its UUID, and that name is
        // also written into the file.
        config.getProfile(bare).edit().putString("x", "y").commit();
        assertEquals("Profile #" + bare, config.listProfiles().get(bare));
        assertEquals("Profile #" + bare, config.getProfile(bare).getString("name", null));
        config.renameProfileFile("profile_" + bare + ".xml", "profile_" + moved + ".xml");
        // Renaming a file that does not exist changes nothing, so bare is not recreated. The list
        // keeps only the original profile and moved, which is 2 entries.
        config.renameProfileFile("profile_none.xml", "profile_" + bare + ".xml");
        HashMap<UUID, String> list = config.listProfiles();
        assertEquals("Profile #" + bare, list.get(moved));
        assertEquals(2, list.size());
    }

    @Test
    public void numericProfilesAreUpgradedToUuids() {
        Context app = RuntimeEnvironment.getApplication();
        String old = UUID.randomUUID().toString();
        // One profile already named by UUID and two numeric ones carrying profile_id.
        // current_profile is the int 2, in the old format.
        app.getSharedPreferences("profile_" + old, 0).edit().putString("name", "Kept").commit();
        app.getSharedPreferences("profile_1", 0).edit().putString("name", "One").putInt("profile_id", 1).commit();
        app.getSharedPreferences("profile_2", 0).edit().putString("name", "Two").putInt("profile_id", 2).commit();
        prefs().edit().putInt("current_profile", 2).commit();

        startStb(null);
        AppConfig config = AppConfig.getInstance();
        // The profile that was current by number stays current. It gets a uuid key and loses
        // profile_id.
        assertEquals("Two", config.get("name"));
        assertEquals(config.profileUuid.toString(), config.get("uuid"));
        assertEquals(-1, (int) config.get("profile_id", -1));
        assertFalse(prefsFile("profile_1").exists() || prefsFile("profile_2").exists());
        HashMap<UUID, String> list = config.listProfiles();
        // 3 entries, as the two numeric profiles are upgraded and "Kept" keeps its UUID.
        assertEquals(3, list.size());
        assertTrue(list.containsValue("One"));
        assertEquals("Kept", list.get(UUID.fromString(old)));

        app.getSharedPreferences("profile_3", 0).edit().putString("name", "Three").commit();
        // 9 matches no profile, and profile_3 has no profile_id. The upgrade still converts
        // profile_3 but leaves profileUuid null.
        prefs().edit().putInt("current_profile", 9).commit();
        config.UpgradeProfileToUUIDs();
        assertNull(config.profileUuid);
        assertFalse(prefsFile("profile_3").exists());
        assertTrue(config.listProfiles().containsValue("Three"));
    }

    @Test
    public void langPreferenceSetsLocaleAndDebugFlagsFollowPreferences() {
        Locale before = Locale.getDefault();
        try {
            prefs().edit().putString("lang", "de-AT").putBoolean("debug_stub", true).putBoolean("debug_resources", true).commit();
            startStb(null);
            // "de-AT" gives plain German with no region, while later "zh-TW" and "pt-BR" keep
            // their region.
            assertEquals(new Locale("de"), Locale.getDefault());
            assertEquals(new Locale("de"), RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);
            assertTrue(STBEmulator.Options.DEBUG_STUB && STBEmulator.Options.DEBUG_RESOURCES);
            assertFalse(STBEmulator.Options.DEBUG_THREADS || STBEmulator.Options.DEBUG_INJECTIONS);

            prefs().edit().putString("lang", "zh-TW").putBoolean("debug_stub", false).commit();
            // A configuration change reapplies the lang preference that was just changed.
            controller.configurationChange();
            assertEquals(Locale.TRADITIONAL_CHINESE, Locale.getDefault());
            prefs().edit().putString("lang", "pt-BR").commit();
            STBEmulator.getAppInstance().updateLocale();
            assertEquals(new Locale("pt", "BR"), Locale.getDefault());
            prefs().edit().putString("lang", "").commit();
            // An empty lang leaves the current locale as it was, pt-BR.
            STBEmulator.getAppInstance().updateLocale();
            assertEquals(new Locale("pt", "BR"), Locale.getDefault());
            // Debug flags are re-read only by setupDebugOptions, which picks up the debug_stub
            // false committed above.
            STBEmulator.setupDebugOptions();
            assertFalse(STBEmulator.Options.DEBUG_STUB);
        } finally {
            // Locale and debug flags are static, so they are restored even when an assertion
            // fails.
            Locale.setDefault(before);
            STBEmulator.Options.DEBUG_STUB = STBEmulator.Options.DEBUG_RESOURCES = false;
        }
    }

    @Test
    public void expiredTrialShowsDialogAndLoadsNothing() {
        // The limit is off by default; turning it on must block loading even with a portal URL
        // given.
        assertFalse(STBEmulator.Options.TIME_LIMIT_ENABLED);
        STBEmulator.Options.TIME_LIMIT_ENABLED = true;
        STB stb = startStb("http://127.0.0.1/c/index.html");
        assertTrue(stb.getWebViewStack().isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(stb.getString(R.string.demo_period_expired), shadowOf(dialog).getMessage());
        // checkTimeLimit keeps returning false once the period has expired.
        assertFalse(stb.checkTimeLimit());
    }

    @Test
    public void windowPreferencesApplyAndDestroyUnregistersReceivers() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), STB.class), 0);
        // Removes hardware acceleration from the manifest entry, so the window flag can only come
        // from the "2" preference.
        info.flags &= ~ActivityInfo.FLAG_HARDWARE_ACCELERATED;
        shadowOf(pm).addOrUpdateActivity(info);
        prefs().edit().putString("screen_orientation", "reverse_landscape").putBoolean("hide_navigation_bar", true)
                .putString("activity_hardware_acceleration", "2").commit();
        STB stb = startStb(null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, stb.getRequestedOrientation());
        int flags = stb.getWindow().getAttributes().flags;
        // Masks the window flags so only hardware acceleration and fullscreen are compared.
        assertEquals(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                flags & (WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, stb.getWindow().getDecorView().getSystemUiVisibility());

        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // The memory-card receiver is registered while the activity runs and must be gone after
        // destroy.
        assertTrue(shadowApp.getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == stb.memoryCardReceiver));
        controller.pause().stop().destroy();
        assertFalse(shadowApp.getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == stb.memoryCardReceiver));

        // Unknown values fall back to sensor landscape, no hardware acceleration and no system UI
        // flags.
        prefs().edit().putString("screen_orientation", "other").putBoolean("hide_navigation_bar", false)
                .putString("activity_hardware_acceleration", "x").commit();
        STB plain = startStb(null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, plain.getRequestedOrientation());
        assertEquals(0, plain.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        assertEquals(0, plain.getWindow().getDecorView().getSystemUiVisibility());
    }
}
