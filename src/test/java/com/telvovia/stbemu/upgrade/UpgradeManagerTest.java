/*
 * Checks that starting the STB replaces a saved older version code and mod name with the running
 * build's values, keeps the old ones on UpgradeManager, and switches the index-page fix back on
 * after a jump from major 5. It also checks that Upgrade2to3 rewrites old model names as class
 * names.
 */
package com.telvovia.stbemu.upgrade;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telvovia.stbemu.AppTestBase;
import com.telvovia.stbemu.libcommon.AppConfig;
import com.telvovia.stbemu.stbapi.mag.auraHD.AuraHDApiBase;
import com.telvovia.stbemu.stbapi.mag.mag250.Mag250ApiBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// UpgradeManager checks the version once per process, in its static initializer: an own sandbox
// (other instrumentation config) gives this test a fresh process for it.
@Config(instrumentedPackages = "com.telvovia.stbemu.upgrade")
public class UpgradeManagerTest extends AppTestBase {
    @Test
    public void startStoresVersionAndOldModelNamesMapToClasses() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Seeds an older install. commit writes synchronously, so the values are in place before
        // the start reads them.
        prefs.edit().putInt("app_version_code", 10050301).putString("app_mod_version", "old").commit();
        startStb("http://127.0.0.1/c/index.html");
        assertEquals(10061102, prefs.getInt("app_version_code", 0));
        assertEquals("xtreamcodes", prefs.getString("app_mod_version", null));
        assertEquals("old", UpgradeManager.prevAppModVersion);
        // Each code splits into two-digit groups: 10050301 gives 10 5 3 1, and 10061102 gives 10 6
        // 11 2.
        assertEquals("10 5 3 1 / 10 6 11 2", UpgradeManager.prevMajor + " " + UpgradeManager.prevMinor + " "
                + UpgradeManager.prevRelease + " " + UpgradeManager.prevBeta + " / " + UpgradeManager.major + " "
                + UpgradeManager.minor + " " + UpgradeManager.release + " " + UpgradeManager.beta);

        // An upgrade from a version before 6 turns the page fixes on.
        AppConfig config = AppConfig.getInstance();
        // The flag is cleared first, so the next assertion passes only if checkAppVersion sets it
        // again.
        config.getProfile().edit().putBoolean("fix_index_page", false).commit();
        UpgradeManager.checkAppVersion();
        assertTrue(config.getProfile().getBoolean("fix_index_page", false));

        // Pairs of a stored model and the expected result. An unmapped name such as amino130 stays
        // as it is.
        String[][] cases = {{"MAG250", Mag250ApiBase.class.getName()}, {"AuraHD", AuraHDApiBase.class.getName()},
                {"MAG275", "com.telvovia.stbemu.stbapi.mag.mag275.Mag275ApiBase"}, {"amino130", "amino130"}};
        for (String[] c : cases) {
            config.set("stb_model", c[0]);
            // Each case sets its model just before the upgrade step, so every pair is mapped on
            // its own.
            UpgradeManager.Upgrade2to3();
            assertEquals(c[1], config.get("stb_model"));
        }
    }
}
