/*
 * Sets up process-wide state for the app when the Android process starts. A static block runs once
 * at class load and switches on Options.APP_MOD_VERSION against the Flavors constants, overwriting
 * non-final Options flags for that build variant. Later, onCreate publishes the static instance
 * references, builds the MainApplication, applies an optional StrictMode policy, reads package
 * version data, configures the analytics tracker and crash reporting, and picks a cache directory.
 * Other code reaches this state through the static getters and the public Options fields.
 * updateLocale and setupDebugOptions read saved preferences through AppConfig when callers invoke
 * them.
 */
package com.telvovia.stbemu;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.telvovia.stbemu.libcommon.AppConfig;
import com.telvovia.stbemu.libcommon.MainApplication;
import com.telvovia.stbemu.logger.AbstractLogger;
import com.lannoren.R;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Locale;

/**
 * Базовое приложение
 *
 * @see {@link MainApplication}
 */
public class STBEmulator extends Application {

    /**
     * Ключ для баг-репортов в BugSense
     */
    private static final String BUG_SENSE_KEY = "YOUR_BUGSENSE_KEY";

    /**
     * Логгер
     */
    private static final AbstractLogger logger = AbstractLogger.createLogger(STBEmulator.class);
    /**
     * Ссылка на корневой запущенный класс приложения {@link Application}
     */
    private static STBEmulator appInstance;

    public static final String CHROMECAST_APP_ID = "YOUR_CHROMECAST_APP_ID";

    public static final String SLEEP_INTENT = "org.videolan.vlc.SleepIntent";

    /**
     * Настройки приложения, доступные другим классам через ссылку
     */
    public static final class Options {

        /**
         * Запускать ли приложение в режиме отладки
         */
        public static final boolean DEBUG_ENABLED = false;
        /**
         * Очень подробный журнал работы
         */
        public static final boolean WRITE_LOGS = false;

        /**
         * Compile-time constant that no flavor branch below can change, unlike the non-final
         * flags.
         */
        public static final boolean KEYBOARD_POLLING = false;

        public static final boolean SCREEN_MODAL_ENABLED = false;

        public static final boolean API_DEBUG_ENABLED = true;
        /**
         * Имя пакета модификации (mod_name)
         */
        public static final String APP_MOD_VERSION = "xtreamcodes";

        /**
         * Final, so it keeps this value in every flavor.
         */
        public static final boolean CHECK_SETTINGS_ONLINE = false;
        /**
         * Возвращать Android ID вместо MAG ID
         */
        public static boolean RETURN_ANDROID_ID_INSTEAD_OF_MAG_ID = false;

        /**
         * Запускать портал только после дополнительной проверки сервера
         */
        public static boolean NEED_SERVER_CHECKING = false;
        /**
         * Включить запрос пароля на доступ к окну настроек
         */
        public static boolean SETTINGS_PASSWORD_PROTECTION = false;

        /**
         * Set to true only by the largest flavor group in the static block, together with three
         * server and identity flags.
         */
        public static boolean IS_ADMINIPTV_BASED = false;

        /**
         * Set to true only for the four-flavor group that also turns on server checking.
         */
        public static boolean IS_IPTVPANEL_BASED = false;

        public static boolean ACTION_BAR_ENABLED = true;

        public static boolean ACTION_BAR_TEXT_ENABLED = true;

        /**
         * Starts at 0; only the TREN_TV branch sets it to 1, and that branch also locks switching
         * with USER_CAN_SWITCH_CONTROL_MODE.
         */
        public static int DEFAULT_CONTROL_MODE = 0;

        /**
         * Starts at 0; only the TREN_TV branch sets it to 1.
         */
        public static int DEFAULT_TOUCH_MODE = 0;

        public static boolean USER_CAN_SWITCH_CONTROL_MODE = true;

        public static boolean USER_CAN_CHANGE_AUDIO_LANGUAGE = true;

        public static boolean USER_CAN_CHANGE_SUBTITLES_LANGUAGE = true;

        public static boolean USER_CAN_CHANGE_PROFILE = true;

        public static boolean USER_CAN_CHANGE_MEDIA_PLAYER = true;

        public static boolean USE_CHANNELS_BLACKLIST = false;

        public static boolean ALLOW_CHANGE_PORTAL_IF_AUTH_FAILED = false;

        /**
         * Set to true for the three flavors grouped with TOPAL.
         */
        public static boolean IS_TOPAL_BASED = false;

        public static boolean SHOW_TOUCH_BUTTONS = true;

        public static boolean SHOW_FLAVOR_IN_TITLE = false;

        public static boolean USE_NEW_MAG_HASH_METHOD = true;

        /**
         * Turned on together with IS_NFPS_BASED for the same three flavors.
         */
        public static boolean CHECK_MAC_FORMAT = false;

        public static boolean IS_NFPS_BASED = false;

        /**
         * True only when the GOOGLE_PLAY branch runs.
         */
        public static boolean SHOW_ADMOB_BANNERS = false;

        /**
         * True only when the LIBAV branch runs.
         */
        public static boolean ENABLE_LIBAV = false;

        public static boolean EXTERNAL_PLAYER_ENABLED = true;

        /**
         * Список профилей загружается с внешнего сервера
         */
        public static boolean LOAD_PROFILES_FROM_EXTERNAL_SERVER = false;

        /**
         * The MYGICA_BASE branch is the only one that turns this off.
         */
        public static boolean VLC_PLAYER_ENABLED = true;

        public static boolean EXO_PLAYER_ENABLED = false;

        /**
         * Возможность добавления профилей для ручного ввода данных
         */
        public static boolean USER_CAN_ADD_PROFILES = true;

        /**
         * Язык по-умолчанию для приложения
         */
        public static String APP_DEFAULT_LANGUAGE = "default";

        /**
         * Turned on only in the TREN_TV branch, alongside the green-key flag below.
         */
        public static boolean LONG_PRESS_RED_TO_RELOAD_PORTAL = false;

        public static boolean LONG_PRESS_GREEN_TO_SHOW_SERIAL_NUMBER = false;

        /**
         * Генерация случайного MAC-адреса для профиля
         */
        public static final boolean GENERATE_RANDOM_MAC_FOR_PROFILE = false;

        /**
         * The preset profile
         */
        public static final String PRESET_PROFILE = "";

        /**
         * Включить или отключить хранение и восстановление настроек
         */
        public static final boolean SETTINGS_ARCHIVING_ENABLED = true;

        /**
         * Установка ярлыков на рабочем столе при запуске приложения
         */
        public static boolean INSTALL_SHORTCUT_ON_START = false;
        /**
         * Отладочная панель
         */
        public static final boolean DEBUG_SCREEN_ENABLED = false;

        /**
         * Only the GOOGLE_PLAY branch turns this off.
         */
        public static boolean BACKUP_ENABLED = true;

        /**
         * Обеспечивает включение или отключение кэш отрисовки Android View
         */
        public static final boolean DRAWING_CACHE_ENABLED = false;

        /**
         * Включение или отключение аппаратного ускорения отрисовки окон Android
         */
        public static final boolean HARDWARE_ACCELERATION_ENABLED = false;

        /**
         * Включить или выключить использование стандартного кэша HTTP
         */
        public static final boolean HTTP_CACHE_ENABLED = false;

        /**
         * Включить или выключить Chromecast
         */
        public static final boolean CHROMECAST_ENABLED = true;

        /**
         * Разрешить просмотр видеопотоков и разворачивание директорий по SAMBA-протоколу
         */
        public static final boolean SAMBA_CLIENT_ENABLED = true;

        /**
         * Разрешить просмотр видеоконтента в сети через UPNP-протокол
         */
        public static final boolean UPNP_CLIENT_ENABLED = false;

        /**
         * Включить UPNP-клиенту режим отладки
         */
        public static final boolean UPNP_CLIENT_DEBUG = false;

        /**
         * Turned on by the GOOGLE_PLAY_PRO, XTREAMCODES and NFPS-group branches.
         */
        public static boolean REMOTE_CONTROL_APP_ENABLED = false;

        public static boolean DONATE_ENABLED = false;

        public static boolean PROFILES_PAGE_ENABLED = true;

        public static boolean KEY_CONFIGURATION_ENABLED = true;

        public static boolean APP_ABOUT_SCREEN_ENABLED = true;

        public static boolean SPLASH_SCREEN_ENABLED = false;

        /**
         * Stays 0 unless a flavor enables the splash screen. The TREN_TV branch sets it to 5000.
         */
        public static int SPLASH_SCREEN_TIMEOUT = 0;

        /**
         * Holds a drawable resource id, which is 0 until a flavor assigns one.
         */
        public static int SPLASH_SCREEN_IMAGE_ID = 0;

        public static boolean TIME_LIMIT_ENABLED = false;

        /**
         * Used with TIME_LIMIT_ENABLED; the TREN_TV branch sets both, to true and 30.
         */
        public static int TIME_LIMIT_DAYS = 0;

        public static final boolean TEST_FIRST_RUN = false;

        /**
         * Отображение сетки
         */
        public static final boolean DRAW_GRID = false;
        /**
         * Показывать отладочную информацию на экране
         */
        public static final boolean DEBUG_VIDEO = false;

        /**
         * Показывать отладочную информацию о запросах в JS-движке
         */
        public static boolean DEBUG_AJAX = false;

        public static final boolean DEBUG_URL_SIMPLIFY = false;

        /**
         * This flag and the three below are overwritten from saved preferences each time
         * setupDebugOptions runs.
         */
        public static boolean DEBUG_THREADS = false;

        public static boolean DEBUG_STUB = false;

        public static boolean DEBUG_INJECTIONS = false;

        public static boolean DEBUG_RESOURCES = false;
    }

    /**
     * Настройки конкретных модификаций
     * <p/>
     * Здесь указываются все основные параметры различных сборок, встречающихся в приложении.
     */
    public static final class Flavors {

        /**
         * Сборка по-умолчанию
         */
        public static final String DEFAULT_FLAVOR = "googleplay";

        /**
         * Used as a case label in the static block. MYGICA_NONE has the same value, so only one of
         * the two can appear as a label in that switch.
         */
        public static final String MYGICA_BASE = "mygica";

        /**
         * Версия с Chromecast
         */
        public static final String CHROMECAST = "chromecast";
        /**
         * Основная версия, выкладываемая на Google Play
         */
        public static final String GOOGLE_PLAY = "googleplay";

        /**
         * Equal to the current Options.APP_MOD_VERSION, so this is the branch the static block
         * actually takes.
         */
        public static final String XTREAMCODES = "xtreamcodes";

        public static final String NFPS = "nfps";

        public static final String ROCKET = "rocket";

        public static final String IPTV66 = "iptv66";

        public static final String TOPAL = "topal";

        public static final String JUBOX_TV = "jubox_tv";

        public static final String TV_BALKAN = "tv_balkan";

        public static final String Dream_IPTV = "dream_iptv";

        public static final String istreamfaith = "istreamfaith";

        public static final String nuvidio = "nuvidio";

        public static final String iptvland = "iptvland";

        public static final String TVHD = "tvhd";

        public static final String IPPLUS_TV = "ipplus_tv";

        public static final String FourStream2st = "four_stream2st";
        public static final String FOUR_FUL       = "fourful";
        public static final String SMART_IPTV = "smartiptv";
        public static final String FAST_IPTV = "fastiptv";
        public static final String IPTV_WORLD = "iptvworld";
        public static final String IPTV_SMRTNIK = "iptvsmrtnik";
        public static final String FRIPTV = "friptv";
        public static final String EONWAVEIPTV = "eonwaveiptv";
        public static final String FULLIPTV = "fulliptv";

        public static final String ISMART = "ismart";
        public static final String BLACKTEAM = "blackteam";
        public static final String SATLOVER = "satlover";
        public static final String PLANETTV = "planettv";
        public static final String IPTV_FRANCE = "iptvfrance";

        public static final String GENIETV = "genietv";

        public static final String BOSNACAFE = "bosnacafe";

        public static final String SMILEYIPTV = "smileyiptv";

        public static final String DESIWORLD = "desiworld";

        public static final String PRIZMA_TV = "prizmatv";
        public static final String Esoips_TV = "esoips_tv";
        public static final String Satxtreme = "satxtreme";
        public static final String MAKIPTV = "makiptv";
        public static final String MAGIC_TV_SUPER = "magictvsuper";

        public static final String IPTVPANEL = "iptvpanel";

        public static final String IPTVPANEL_DEMO = "iptvpanel_demo";

        public static final String EXOPLAYER = "exoplayer";
        public static final String LIBAV = "libav";

        public static final String GOOGLE_PLAY_PRO = "googleplay_pro";

        public static final String EASYTRADING = "jimmye";

        public static final String IPSATTV = "ipsattv";

        public static final String TREN_TV = "trentv";

        public static final String XTREM_IPTV = "xtremiptv";

        public static final String ZONE4TV = "zone4tv";

        public static final String LIUBIMOETV = "liubimoetv";

        public static final String XSTREAMER = "xstreamer";

        /**
         * Same value as MYGICA_BASE. A string switch matches it through that label, so a flavor
         * set to this value gets the MYGICA_BASE settings.
         */
        public static final String MYGICA_NONE = "mygica";

    }

    /**
     * Ссылка на текущий глобальный объект приложения
     */
    private static MainApplication instance;
    /**
     * Assigned in onCreate from getTracker(TrackerName.APP_TRACKER) and left public for other
     * classes to send events through.
     */
    public Tracker analyticsTracker;
    /**
     * Информация о версии приложения
     */
    private String appVersionName = "0.0";
    /**
     * Filled by initHttpCacheDirectory during onCreate. It stays null before then, and also after
     * if every lookup fails.
     */
    public static String APP_CACHE_DIR;
    /**
     * Stays 0, like appVersionName stays "0.0", when the package lookup in onCreate throws.
     */
    private int appVersionCode = 0;
    // Зарегистрированные глобальные модули
    private final HashMap<String, String> modules = new HashMap<String, String>();
    /**
     * Null until setMainActivity is called. The reference is kept until it is replaced.
     */
    private AppCompatActivity mainActivity;

    /**
     * Cache of trackers keyed by TrackerName. Keys other than APP_TRACKER map to null once
     * requested.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    // Настройки, зависящие от модификации
    static {
        // Runs once when the class is initialised, before onCreate. A string switch compares with
        // equals, so with APP_MOD_VERSION set as above only the XTREAMCODES case runs. It sets
        // REMOTE_CONTROL_APP_ENABLED to true and PROFILES_PAGE_ENABLED to false. The other flags
        // keep their field initialisers.
        switch (Options.APP_MOD_VERSION) {
            case Flavors.MYGICA_BASE:
                // Rewrites a value that is already false, so this branch leaves it unchanged.
                Options.DONATE_ENABLED = false;
                Options.SETTINGS_PASSWORD_PROTECTION = true;
                Options.KEY_CONFIGURATION_ENABLED = false;
                Options.APP_ABOUT_SCREEN_ENABLED = false;
                Options.USE_CHANNELS_BLACKLIST = false;
                Options.SHOW_TOUCH_BUTTONS = false;
                Options.VLC_PLAYER_ENABLED = false;
                Options.USER_CAN_CHANGE_AUDIO_LANGUAGE = false;
                Options.USER_CAN_CHANGE_SUBTITLES_LANGUAGE = false;
                // Any saved "lang" preference still takes precedence, because updateLocale uses
                // this only as the fallback value.
                Options.APP_DEFAULT_LANGUAGE = "en";
                break;
            // Every label in this group falls through to the same four assignments.
            case Flavors.FULLIPTV:
            case Flavors.Esoips_TV:
            case Flavors.Dream_IPTV:
            case Flavors.Satxtreme:
            case Flavors.istreamfaith:
            case Flavors.nuvidio:
            case Flavors.iptvland:
            case Flavors.TVHD:
            case Flavors.IPPLUS_TV:
            case Flavors.FourStream2st:
            case Flavors.FOUR_FUL:
            case Flavors.SMART_IPTV:
            case Flavors.FAST_IPTV:
            case Flavors.IPTV_WORLD:
            case Flavors.IPTV_SMRTNIK:
            case Flavors.FRIPTV:
            case Flavors.EONWAVEIPTV:
            case Flavors.ISMART:
            case Flavors.BLACKTEAM:
            case Flavors.SATLOVER:
            case Flavors.PLANETTV:
            case Flavors.IPTV_FRANCE:
            case Flavors.GENIETV:
            case Flavors.BOSNACAFE:
            case Flavors.SMILEYIPTV:
            case Flavors.DESIWORLD:
            case Flavors.PRIZMA_TV:
            case Flavors.MAKIPTV:
            case Flavors.MAGIC_TV_SUPER:
                Options.NEED_SERVER_CHECKING = true;
                Options.ALLOW_CHANGE_PORTAL_IF_AUTH_FAILED = true;
                Options.RETURN_ANDROID_ID_INSTEAD_OF_MAG_ID = true;
                Options.IS_ADMINIPTV_BASED = true;
                break;
            // Shares three flags with the group above, but marks the build as IPTV-panel based
            // instead.
            case Flavors.IPTVPANEL_DEMO:
            case Flavors.IPTVPANEL:
            case Flavors.IPSATTV:
            case Flavors.ZONE4TV:
                Options.NEED_SERVER_CHECKING = true;
                Options.ALLOW_CHANGE_PORTAL_IF_AUTH_FAILED = true;
                Options.RETURN_ANDROID_ID_INSTEAD_OF_MAG_ID = true;
                Options.IS_IPTVPANEL_BASED = true;
                break;
            case Flavors.LIBAV:
                Options.ENABLE_LIBAV = true;
                break;
            case Flavors.GOOGLE_PLAY:
                Options.SHOW_ADMOB_BANNERS = true;
                Options.BACKUP_ENABLED = false;
                Options.USE_CHANNELS_BLACKLIST = true;
                break;
            case Flavors.GOOGLE_PLAY_PRO:
                Options.REMOTE_CONTROL_APP_ENABLED = true;
                break;
            case Flavors.XTREAMCODES:
                Options.REMOTE_CONTROL_APP_ENABLED = true;
                Options.PROFILES_PAGE_ENABLED = false;
                break;
            // These three flavors also forbid adding profiles and enforce a MAC format check.
            case Flavors.NFPS:
            case Flavors.ROCKET:
            case Flavors.IPTV66:
                Options.REMOTE_CONTROL_APP_ENABLED = true;
                Options.USER_CAN_ADD_PROFILES = false;
                Options.IS_NFPS_BASED = true;
                Options.CHECK_MAC_FORMAT = true;
                break;
            case Flavors.TOPAL:
            case Flavors.JUBOX_TV:
            case Flavors.TV_BALKAN:
                Options.IS_TOPAL_BASED = true;
                break;
            case Flavors.XSTREAMER:
                Options.USER_CAN_ADD_PROFILES = false;
                break;
            // Unlike XSTREAMER, this also requires the extra server check before the portal
            // starts.
            case Flavors.XTREM_IPTV:
                Options.USER_CAN_ADD_PROFILES = false;
                Options.NEED_SERVER_CHECKING = true;
                break;
            // Gathers the most overrides of any branch. It locks user choices, turns on a splash
            // screen and a time limit, and sets "bs" as the fallback language.
            case Flavors.TREN_TV:
                Options.USE_CHANNELS_BLACKLIST = false;
                Options.USER_CAN_ADD_PROFILES = false;
                Options.ACTION_BAR_TEXT_ENABLED = false;
                Options.USER_CAN_SWITCH_CONTROL_MODE = false;
                Options.DEFAULT_CONTROL_MODE = 1;
                Options.SPLASH_SCREEN_ENABLED = true;
                Options.SPLASH_SCREEN_TIMEOUT = 5000;
                // Resolved from the generated R class of the com.lannoren package imported above.
                Options.SPLASH_SCREEN_IMAGE_ID = R.drawable.loading;
                Options.APP_DEFAULT_LANGUAGE = "bs";
                Options.USER_CAN_CHANGE_AUDIO_LANGUAGE = false;
                Options.USER_CAN_CHANGE_SUBTITLES_LANGUAGE = false;
                Options.USER_CAN_CHANGE_PROFILE = false;
                Options.USER_CAN_CHANGE_MEDIA_PLAYER = false;
                Options.DEFAULT_TOUCH_MODE = 1;
                Options.LONG_PRESS_RED_TO_RELOAD_PORTAL = true;
                Options.LONG_PRESS_GREEN_TO_SHOW_SERIAL_NUMBER = true;
                Options.TIME_LIMIT_ENABLED = true;
                Options.TIME_LIMIT_DAYS = 30;
                break;
            // Turns off the external player and loads profiles from an external server.
            case Flavors.EASYTRADING:
                Options.EXTERNAL_PLAYER_ENABLED = false;
                Options.LOAD_PROFILES_FROM_EXTERNAL_SERVER = true;
                break;
            // Unlisted values leave every Options field at its initialiser.
            default:
                break;
        }
    }

    /**
     * Runs after attachBaseContext has installed MultiDex.
     */
    @Override
    public void onCreate() {
        // Has to come first, because getAppInstance is used later in this method and inside
        // initHttpCacheDirectory.
        appInstance = this;
        instance = new MainApplication(this);
        // Reads DEBUG_THREADS as it stands now. setupDebugOptions is not called on this path, so
        // the policy applies only if the flag is already true.
        initThreadPolicy();

        // If the package lookup throws NameNotFoundException, the version name and code keep their
        // field defaults of "0.0" and 0.
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            appVersionName = packageInfo.versionName;
            appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // включаем максимальный уровень логгирования
        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(0);

        // For APP_TRACKER, getTracker builds the tracker from R.xml.global_tracker and caches it.
        analyticsTracker = getTracker(TrackerName.APP_TRACKER);

        analyticsTracker.setAppName(getString(R.string.app_name));
        // Uses the version name read just above, or "0.0" if that lookup failed.
        analyticsTracker.setAppVersion(getAppInstance().getAppVersionName());

        // Автоматически отлавливать все активити и записывать их как отображение экранов
        analyticsTracker.enableAutoActivityTracking(true);
        // Автоматически отлавливать необработанные исключения
        analyticsTracker.enableExceptionReporting(true);
        // Lets the tracker also collect the advertising identifier along with screen and exception
        // data.
        analyticsTracker.enableAdvertisingIdCollection(true);

        // Called only after analytics is configured, so the tracker set up above already exists
        // when the base Application setup runs.
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        // Must run after appInstance is set, since its lookups go through getAppInstance.
        initHttpCacheDirectory();

        // Проверяем наличие сервисов google play
        final int playServicesResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // The availability code is only logged; startup goes on whatever value it has.
        logger.debug("Google Play Services result: " + playServicesResult);
        logger.debug("Device name:" + android.os.Build.MODEL);

    }

    /**
     * Установка локали всего приложения
     */
    public void updateLocale() {
        // get app language
        String lang = AppConfig.getInstance()
                .getPreferences()
                .getString("lang", Options.APP_DEFAULT_LANGUAGE);

        // Stays null for an empty or null preference, which leaves the current locale untouched.
        Locale locale = null;

        if (lang == null || lang.equals("")) {
            // do nothing
        } else if (lang.equals("zh-TW")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (lang.startsWith("zh")) {
            locale = Locale.CHINA;
        } else if (lang.equals("pt-BR")) {
            locale = new Locale("pt", "BR");
        } else if (lang.equals("bn-IN") || lang.startsWith("bn")) {
            locale = new Locale("bn", "IN");
        } else {
            // Keeps only the language part. For example, "de-AT" becomes "de" and then
            // Locale("de").
            if (lang.contains("-"))
                lang = lang.substring(0, lang.indexOf('-'));

            locale = new Locale(lang);
        }

        // use this locale to our preference
        if (locale != null) {
            // Changes the JVM default and then pushes a fresh Configuration with only the locale
            // set into the app Resources. Strings loaded after this use the new language.
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    /**
     * Инициализация глобальных опций
     *
     */
    public static void setupDebugOptions() {
        // Each key defaults to false when it is absent from the preferences.
        SharedPreferences preferences = AppConfig.getInstance().getPreferences();
        Options.DEBUG_THREADS = preferences.getBoolean("debug_threads", false);
        Options.DEBUG_STUB = preferences.getBoolean("debug_stub", false);
        Options.DEBUG_INJECTIONS = preferences.getBoolean("debug_injections", false);
        Options.DEBUG_RESOURCES = preferences.getBoolean("debug_resources", false);
    }

    /**
     * Does nothing unless DEBUG_THREADS is true at the time of the call.
     */
    void initThreadPolicy() {
        if (Options.DEBUG_THREADS) {
            // Flags custom slow calls and network access on the calling thread, and only logs them
            // instead of crashing.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectCustomSlowCalls()
                    .detectNetwork()
                    .penaltyLog()
                    .build());

            // Check for other things that can go wrong
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }
    }

    /**
     * Picks the first usable directory from three choices: external cache, then internal cache,
     * then the system download cache.
     */
    void initHttpCacheDirectory() {
        try {
            // Try to get external cache directory
            APP_CACHE_DIR = getAppInstance().getExternalCacheDir().getAbsolutePath();
        } catch (Exception e) {
            // getExternalCacheDir can return null, for example with no shared storage mounted. The
            // resulting exception on getAbsolutePath lands here.
            APP_CACHE_DIR = null;
        }

        // The internal cache is tried only when the external lookup gave no path.
        if (null == APP_CACHE_DIR) {
            // If it's null than we cannot save on sd-card. Trying to get internal cache dir
            logger.info("Cannot get external cache directory. Trying to get internal one.");
            try {
                APP_CACHE_DIR = getAppInstance().getCacheDir().getAbsolutePath();
            } catch (Exception e) {
                // Try to get downloads cache dir
                try {
                    // Reached only if the internal cache lookup threw, not merely when the
                    // external one was missing.
                    APP_CACHE_DIR = Environment.getDownloadCacheDirectory().getAbsolutePath();
                } catch (Exception ex) {
                    APP_CACHE_DIR = null;
                }
            }
        }
        // May log "null" when every fallback has failed.
        logger.debug("App cache directory: " + APP_CACHE_DIR);
    }

    /**
     * Only APP_TRACKER makes getTracker build a real tracker. The other two names get null.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * The first call for a key creates and caches its tracker, and later calls return the cached
     * one. Being synchronized, two threads asking for the same key at once cannot create two
     * trackers.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            // Stores null for non-APP trackers too, so later calls return that cached null without
            // building one.
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Returns null until onCreate has created the MainApplication.
     */
    public static MainApplication getInstance() {
        return instance;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static STBEmulator getAppInstance() {
        return appInstance;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logger.error("System is running low on memory");
    }

    /**
     * Добавление нового модуля в глобальный контекст
     *
     * @param className  класс модуля
     * @param moduleName короткое имя
     */
    public void addModule(String className, String moduleName) {
        // Keyed by class name, so adding the same class again replaces its short name instead of
        // creating a second entry.
        logger.info("Adding global module " + className + " as " + moduleName);
        modules.put(className, moduleName);
    }

    /**
     * Returns the internal map itself, so changes made by callers alter the registry directly.
     */
    public HashMap<String, String> getModules() {
        return modules;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    /**
     * Always returns the compile-time constant from Options. It never reflects a runtime choice.
     */
    public String getAppModVersion() {
        return Options.APP_MOD_VERSION;
    }

    public AppCompatActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(AppCompatActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Reads appInstance directly, so calling this before onCreate throws a NullPointerException.
     */
    public static Resources getAppResources() {
        return appInstance.getResources();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate and before the static getters are populated, so classes in
        // secondary dex files can load during startup.
        MultiDex.install(this);
    }

    /**
     * Writes the throwable's string form to the app logger first, then its full stack trace to
     * standard error. An exception raised while printing is caught and printed too.
     */
    private void handleUncaughtException(Thread thread, Throwable e) {
        logger.error(String.valueOf(e));
        try {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
