package com.telvovia.stbemu;

import com.telvovia.stbemu.libcommon.AppConfig;
import com.telvovia.stbemu.libcommon.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * Each test is a fresh process of the app: Robolectric gives it a new application and storage,
 * and this resets the app's own singletons and the options that tests change.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<STB> controller;

    @Before
    public void resetApp() throws Exception {
        Field instance = AppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppConfig.preferencesFolder = CommonUtils.getSharedPreferenceFolder();
    }

    @After
    public void resetOptions() {
        STBEmulator.Options.LOAD_PROFILES_FROM_EXTERNAL_SERVER = false;
        STBEmulator.Options.TIME_LIMIT_ENABLED = false;
        STBEmulator.Options.DEFAULT_TOUCH_MODE = 0;
    }

    /**
     * Stores the portal address in the current profile (when not null), then starts STB as the
     * launcher does.
     */
    protected STB startStb(String portalUrl) {
        if (portalUrl != null) {
            AppConfig.getInstance().set("portal_url", portalUrl, true);
        }
        controller = Robolectric.buildActivity(STB.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }
}
