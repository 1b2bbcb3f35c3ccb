/*
 * Reads the version code and mod version saved by the previous run and splits the saved code and
 * the running code into major, minor, release and beta parts. It then overwrites the saved values
 * with the running ones, all in a static initializer that runs once on first use of the class.
 * Because the previous values are captured before the overwrite, checkAppVersion can compare them
 * with the running build to apply one-time migrations.
 */
package com.telvovia.stbemu.upgrade;

import android.content.SharedPreferences;

import com.telvovia.stbemu.STBEmulator;
import com.telvovia.stbemu.libcommon.AppConfig;
import com.telvovia.stbemu.logger.AbstractLogger;
import com.telvovia.stbemu.stbapi.mag.auraHD.AuraHDApiBase;
import com.telvovia.stbemu.stbapi.mag.mag200.Mag200ApiBase;
import com.telvovia.stbemu.stbapi.mag.mag245.Mag245ApiBase;
import com.telvovia.stbemu.stbapi.mag.mag250.Mag250ApiBase;
import com.telvovia.stbemu.stbapi.mag.mag260.Mag260ApiBase;
import com.telvovia.stbemu.stbapi.mag.mag270.Mag270ApiBase;
import com.telvovia.stbemu.stbapi.mag.mag275.Mag275ApiBase;

public class UpgradeManager {
    private static final AbstractLogger logger = AbstractLogger.createLogger(UpgradeManager.class);
    public static class VERSION
    {
        /**
         * Default when no version code has been stored yet, so a first run decodes as major 0,
         * minor 0, release 0, beta 2.
         */
        public static final int UNDEFINED = 2;
    }

    // Divisors that split a version code into major / minor / release / beta parts
    public static class VERSION_FILTER
    {
        public static final int MAJOR   = 1000000;
        public static final int MINOR   = 10000;
        public static final int RELEASE = 100;
    }

    public static final int prevVersionCode;
    public static final int currentVersionCode;

    public static final String prevAppModVersion;
    public static final String currentAppModVersion;

    public static final int prevMajor;
    public static final int prevMinor;
    public static final int prevRelease;
    public static final int prevBeta;

    public static final int major;
    public static final int minor;
    public static final int release;
    public static final int beta;

    static {
        AppConfig config = AppConfig.getInstance();
        prevVersionCode = config.getPreferences().getInt("app_version_code", VERSION.UNDEFINED);
        currentVersionCode = STBEmulator.getAppInstance().getAppVersionCode();

        prevAppModVersion = config.getPreferences().getString("app_mod_version", "");
        currentAppModVersion = UpgradeManager.getModVersion();

        // Example: a stored code of 3060512 gives 3060512 / 1000000 = 3 major, 60512 / 10000 = 6
        // minor, 512 / 100 = 5 release and 12 beta; the current fields below use the same
        // arithmetic.
        prevMajor = (prevVersionCode / VERSION_FILTER.MAJOR);
        prevMinor = ((prevVersionCode % VERSION_FILTER.MAJOR) / VERSION_FILTER.MINOR);
        prevRelease = ((prevVersionCode % VERSION_FILTER.MINOR) / VERSION_FILTER.RELEASE);
        prevBeta = (prevVersionCode % VERSION_FILTER.RELEASE);

        major = (currentVersionCode / VERSION_FILTER.MAJOR);
        minor = ((currentVersionCode % VERSION_FILTER.MAJOR) / VERSION_FILTER.MINOR);
        release = ((currentVersionCode % VERSION_FILTER.MINOR) / VERSION_FILTER.RELEASE);
        beta = (currentVersionCode % VERSION_FILTER.RELEASE);

        logger.debug("Previous app version ( major: " + prevMajor + ", minor: " + prevMinor
                + ", release: " + prevRelease + ", beta: " + prevBeta + ", mod: " + prevAppModVersion + ")");
        logger.debug("Current app version ( major: " + major + ", minor: " + minor
                + ", release: " + release + ", beta: " + beta + ", mod: " + currentAppModVersion + ")");

        // Writing only after both previous values were read keeps them intact for this process;
        // commit writes synchronously, so the next launch sees these as previous.
        config.getPreferences().edit().putInt("app_version_code", currentVersionCode).commit();
        config.getPreferences().edit().putString("app_mod_version", currentAppModVersion).commit();
    }

    /**
     * Replaces a short model name in stb_model with the fully qualified class name of the matching
     * API base class; a value outside the seven listed names is left unchanged.
     */
    protected static void Upgrade2to3()
    {
        AppConfig config = AppConfig.getInstance();

        String stbModel = config.get("stb_model");

        if (stbModel.equals("MAG200"))
            config.set("stb_model", Mag200ApiBase.class.getName());
        else if (stbModel.equals("MAG245"))
            config.set("stb_model", Mag245ApiBase.class.getName());
        else if (stbModel.equals("MAG250"))
            config.set("stb_model", Mag250ApiBase.class.getName());
        else if (stbModel.equals("AuraHD"))
            config.set("stb_model", AuraHDApiBase.class.getName());
        else if (stbModel.equals("MAG260"))
            config.set("stb_model", Mag260ApiBase.class.getName());
        else if (stbModel.equals("MAG270"))
            config.set("stb_model", Mag270ApiBase.class.getName());
        else if (stbModel.equals("MAG275"))
            config.set("stb_model", Mag275ApiBase.class.getName());
    }

    public static String getModVersion()
    {
        return STBEmulator.Options.APP_MOD_VERSION;
    }

    /**
     * Both checks are independent and read values captured at class load, so one call may run both
     * migrations.
     */
    public static void checkAppVersion()
    {
        if (UpgradeManager.prevVersionCode == VERSION.UNDEFINED && UpgradeManager.major == 3){
            UpgradeManager.Upgrade2to3();
        }
        // With the UNDEFINED default prevMinor is 0, so a first run also turns both page fixes on,
        // in the profile preferences rather than those used for version tracking.
        if (UpgradeManager.prevMinor < 6){
            logger.debug("Upgrading FIX_INDEX_PAGE & FIX_PAGE_ENCODING");
            SharedPreferences.Editor editor = AppConfig.getInstance().getProfile().edit();
            editor.putBoolean("fix_index_page", true);
            editor.putBoolean("fix_page_encoding", true);
            editor.apply();
        }
    }
}
