package com.telvovia.stbemu.libcommon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.telvovia.stbemu.STBEmulator;
import com.telvovia.stbemu.interfaces.ProfileModule;
import com.telvovia.stbemu.logger.AbstractLogger;
import com.telvovia.stbemu.prefs.AppSettings;
import com.telvovia.stbemu.stbapi.mag.auraHD.AuraHDApiBase;
import com.telvovia.stbemu.stbapi.mag.mag250.Mag250ApiBase;
import com.telvovia.stbemu.video.MainVideoPlayer;
import com.lannoren.BuildConfig;
import com.lannoren.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds the global preferences and the current per-profile store, each profile in its own
 * "profile_<uuid>" SharedPreferences file. It also creates first-run profiles according to the
 * build's PATCH_MODE and options.
 */
public class AppConfig {
	public static final AbstractLogger logger = AbstractLogger.createLogger(AppConfig.class);
	private static volatile AppConfig instance = null;
	static MainApplication context;
	@NotNull static SharedPreferences preferences;
	/**
	 * Current profile store. The getters and setters below read and write it, so it must be loaded
	 * (changeProfile or loadConfig) before use.
	 */
	@NotNull static SharedPreferences profile;
	static ProfileModule profileModule;
	public UUID profileUuid;

	/**
	 * Number of leading UUID characters used in generated profile names.
	 */
	public static final int PROFILE_MENU_NAME_LENGTH = 6;

	public static final String APP_MOD_VERSION = "app_mod_version";
	public static final String CONFIG_VIDEO_MODULE = "videoModule";
	public static final String APP_LANGUAGE = "lang";
	public static final String CORE_INIT_TIMEOUT = "settings_core_init_timeout";
	public static final String FIRST_START_FLAG = "firstStart";
	public static final String CAN_ADD_PROFILES = "can_add_profiles";
	public static final String APP_VERSION_CODE = "app_version_code";
	public static final String CUSTOM_USER_AGENT = "custom_user_agent";
	public static final String USE_CUSTOM_USER_AGENT = "use_custom_user_agent";
	public static final String USE_CUSTOM_DEVICE_ID = "use_custom_device_id";
	public static final String ALLOW_EMULATOR_UA_DETECTION = "allow_emulator_ua_detection";
	public static final String EXTERNAL_PLAYER_SEND_EXIT_KEY_EVENT = "external_player_send_exit_key_event";
	public static final String EXTERNAL_PLAYER_SEND_BACK_KEY_EVENT = "external_player_send_back_key_event";
	public static final String EXTERNAL_PLAYER_SEND_OK_KEY_EVENT = "external_player_send_ok_key_event";
	public static final String EXTERNAL_PLAYER_SEND_KEY_EVENT = "external_player_send_key_event";
	public static final String USE_ALTERNATIVE_WEB_VIEW_SCALE_METHOD = "use_alternative_web_view_scale_method";
	public static final String LIMIT_MAX_CONNECTIONS = "limit_max_connections";
	public static final String GENERIC_CONNECTIONS_LIMIT = "generic_connections_limit";
	public static final String AJAX_CONNECTIONS_LIMIT = "ajax_connections_limit";
	public static final String FIX_INDEX_PAGE = "fix_index_page";
	public static final String FIX_PAGE_ENCODING = "fix_page_encoding";
	public static final String SEND_DEVICE_ID = "send_device_id";
	public static final String FIX_BACKGROUND_COLOR = "fix_background_color";
	public static final String FIX_LOCAL_FILE_SCHEME = "fix_local_file_scheme";
	public static final String STALKER_SHOW_AFTER_LOADING = "stalker_show_after_loading";
	public static final String FIX_AJAX_JELLY_BEAN = "enable_AJAX_jelly_bean_16";
	public static final String USE_OLD_EMULATION_METHOD = "use_old_emulation_method";
	public static final String STALKER_PLAY_IN_PREVIEW_BY_OK = "stalker_play_in_preview_by_ok";
	public static final String TIMEZONE = "timezone_conf";
	public static final String LANGUAGE = "language";
	public static final String LANGUAGE_AUDIO = "lang_audiotracks";
	public static final String LANGUAGE_SUBTITLES = "lang_subtitles";
	public static final String IS_INTERNAL_PORTAL = "is_internal_portal";
	public static final String PROFILE_ID = "profile_id";
	public static final String PROFILE_UUID = "uuid";

	public static final String PROXY_ENABLED = "use_http_proxy";
	public static final String PROXY_HOST = "proxy_host";
	public static final String PROXY_PORT = "proxy_port";


	public static final String PROXY_WEB_PROXY_ENABLED = "proxy_web_proxy_enabled";
	public static final String PROXY_WEB_PROXY_CONN_NAME = "proxy_web_proxy_conn_name";

	public static final String HARDWARE_VERSION = "hardware_version";
	public static final String HARDWARE_VENDOR = "hardware_vendor";
	public static final String SERIAL_NUMBER = "serial_number";
	public static final String VLC_LIBRARY_VERSION = "vlc_library_version";
	public static final String MAC_ADDRESS = "mac_address";
	public static final String WEATHER_CITY = "weather_place";
	public static final String PLAYLIST_URL = "playlist_url";
	public static final String PLAYLIST_CHARSET = "playlist_charset";
	public static final String IP_ADDRESS = "ip_address";
	public static final String NTP_SERVER = "ntp_server";
	public static final String USER_AGENT = "user_agent";
	public static final String PORTAL_URL = "portal_url";
	public static final String DEVICE_ID = "device_id";
	public static final String DEVICE_ID_SEED = "device_id_seed";
	public static final String CONTROLS_DISPLAY_TIMEOUT = "controls_display_timeout";
	public static final String HARDWARE_ACCELERATION = "activity_hardware_acceleration";
	public static final String HIDE_NAVIGATION_BAR = "hide_navigation_bar";
	public static final String UPNP_ENABLED = "upnp_enabled";
	public static final String AUTOSTART_ON_BOOT = "autostart_on_boot";
	public static final String USB_STORAGE_PATH = "usb_storage_path";
	public static final String FRONT_PANEL_ENABLED = "front_panel";

	public static final String DEBUG_AJAX = "debug_ajax";
	public static final String DEBUG_INJECTIONS = "debug_injections";
	public static final String DEBUG_RESOURCES = "debug_resources";
	public static final String DEBUG_STUB = "debug_stub";
	public static final String DEBUG_THREADS = "debug_threads";

	public static final String STB_MODEL = "stb_model";
	public static final String STB_API_SCREEN_NAME = "ApiScreenName";
	public static final String STB_API_MODEL_NAME = "ApiModelName";
	public static final String DEFAULT_MAC_ADDRESS = "default_mac_address";
	public static final String ONLINE_TIMESTAMP = "online_timestamp";
	public static final String USE_MAC_BASED_DEVICE_ID = "use_mac_based_device_id";
	public static final String STB_SUBVERSION = "stb_subversion";
	public static final String FIRMWARE_JS_API_VER = "firmware_js_api_ver";
	public static final String FIRMWARE_STB_API_VER = "firmware_stb_api_ver";
	public static final String FIRMWARE_PLAYER_ENGINE_VER = "firmware_player_engine_ver";
	public static final String IMAGE_DESCRIPTION = "image_description";
	public static final String IMAGE_VERSION = "image_version";
	public static final String IMAGE_DATE = "image_date";

	public static final String UDPXY_ENABLED = "udpxy_enabled";
	public static final String UDPXY_URL = "udpxy_url";
	public static final String UDPXY_OVERWRITE_STREAM_PROTOCOL = "overwrite_stream_protocol";


	public static final String DISPLAY_RESOLUTION = "display_resolution";
	public static final String REMOTE_CONTROL_ENABLED = "rc_enabled";
	public static final String REMOTE_CONTROL_PASSWORD = "rc_password";
	public static final String REMOTE_CONTROL_DEVICE_NAME = "rc_device_name";


	public static final String SUBTITLES_ENABLED = "subtitles_on";
	public static final String TIMESHIFT_ENABLED = "ts_on";
	public static final String TIMESHIFT_PATH = "ts_path";
	public static final String INTERNAL_PORTAL_URL = "internal_portal_url";

	public static final String VIDEO_DEBLOCKING = "deblocking";
	public static final String VIDEO_ENABLE_IOMX = "enable_iomx";
	public static final String VIDEO_HARDWARE_ACCELERATION = "video_hardware_acceleration";
	public static final String VIDEO_HARDWARE_DECODER = "video_hardware_decoder";
	public static final String VIDEO_VOUT = "vout";
	public static final String VIDEO_AOUT = "aout";
	public static final String VIDEO_CHROMA_FORMAT = "chroma_format";
	public static final String VIDEO_ENABLE_FRAME_SKIP = "enable_frame_skip";
	public static final String VIDEO_ENABLE_TIME_STRETCHING_AUDIO = "enable_time_stretching_audio";
	public static final String VIDEO_ENABLE_VERBOSE_MODE = "enable_verbose_mode";
	public static final String VIDEO_SUBTITLES_TEXT_ENCODING = "subtitles_text_encoding";
	public static final String VIDEO_EQUALIZER_ENABLED = "equalizer_enabled";
	public static final String VIDEO_NETWORK_CACHING_VALUE = "network_caching_value";
	public static final String VIDEO_RESOLUTION = "video_resolution";
	public static final String VIDEO_RESUME_TIME = "video_resume_time";
	public static final String VIDEO_ASPECT_RATIO = "video_aspect_ratio";
	public static final String CHROMECAST_FTU_SHOWN_KEY = "chromecast_ftu_shown";
	public static final String CHROMECAST_APP_DESTRUCTION_KEY = "chromecast_app_destruction";
	public static final String CHROMECAST_TERMINATION_POLICY_KEY = "chromecast_termination_policy";
	public static final String CHROMECAST_STOP_ON_DISCONNECT = "1";
	public static final String CHROMECAST_CONTINUE_ON_DISCONNECT = "0";
	public static final String CHROMECAST_VOLUME_SELECTION_KEY = "chromecast_volume_target";

	public static final String OVERRIDE_VOLUME_CONTROLS = "override_volume_controls";
	public static final String ALWAYS_SHOW_OVERLAY_BUTTONS = "always_show_overlay_buttons";
	public static final String PAUSE_MEDIA_IN_BACKGROUND = "pause_media_in_background";
	public static final String EMU_DETECTION_UA_TAG = "%EMU_DETECTION%";


	public static final String PROFILE_LOCKED = "profile_locked";
	public static final String PROFILE_NAME = "name";
	public static final String PROFILE_LOCKED_OPTIONS = "locked_options";

	public static final String SETTINGS_PASSWORD = "settings_password";
	public static final String CURRENT_PROFILE_UUID = "current_profile";
	public static final String PROFILE_FILE_TEMPLATE = "profile_";

	public static final String STB_MODEL_AMINO_130 = "amino130";
	public static final String STB_MODEL_MAG200 = "MAG200";
	public static final String STB_MODEL_MAG245 = "MAG245";
	public static final String STB_MODEL_MAG250 = "MAG250";
	public static final String STB_MODEL_AURAHD = "AuraHD";

	/**
	 * Selector for getDeviceMacWithPrefix. Any other value is treated as MAC_TYPE_ANY.
	 */
	public static final int MAC_TYPE_ANY = 0;
	public static final int MAC_TYPE_WIFI = 1;
	public static final int MAC_TYPE_LAN = 2;

	public static final String SCREEN_ORIENTATION_VALUE_LANDSCAPE = "landscape";
	public static final String SCREEN_ORIENTATION_VALUE_SENSOR = "sensor";
	public static final String SCREEN_ORIENTATION_VALUE_REVERSE_LANDSCAPE = "reverse_landscape";

	public static final String SCREEN_ORIENTATION = "screen_orientation";

	public static AppConfig getInstance() {
		return getInstance(null);
	}

	/**
	 * Lazy singleton using double-checked locking on the volatile instance. profileModule is used
	 * only by the call that creates the instance. Later callers must use setSTB to replace it.
	 */
	public static AppConfig getInstance(@Nullable ProfileModule profileModule) {
		AppConfig localInstance = instance;
		if (localInstance == null) {
			synchronized (AppConfig.class) {
				localInstance = instance;
				if (localInstance == null) {
					instance = new AppConfig(MainApplication.getInstance(), profileModule);
					localInstance = instance;
				}
			}
		}
		return localInstance;
	}

	public AppConfig setSTB(ProfileModule profileModule) {
		AppConfig.profileModule = profileModule;
		return this;
	}

	static Boolean firstStart = true;

	private AppConfig(MainApplication context, @Nullable ProfileModule profileModule) {

		AppConfig.context = context;
		if (profileModule != null) {
			AppConfig.profileModule = profileModule;
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
		logger.debug("Preferences: " + preferences.getAll().toString());
		try {
			// A missing key makes getString return null and UUID.fromString throw
			// NullPointerException, which routes a first start to loadInitConfig below. A
			// ClassCastException means the key still holds an int from the numeric-ID layout, so
			// the profiles are converted to UUIDs first.
			profileUuid = UUID.fromString(preferences.getString(CURRENT_PROFILE_UUID, null));
		} catch (NullPointerException e) {
			profileUuid = null;
		} catch (ClassCastException e) {
			UpgradeProfileToUUIDs();
		}

		if (profileUuid == null) {
			loadInitConfig();
		}

		// This must come after loadInitConfig, because changeProfile calls uuid.toString() and
		// needs profileUuid set. It is also what loads the static profile for the init methods
		// that only fill a local SharedPreferences.
		changeProfile(profileUuid);
	}

	/**
	 * Converts numeric profile files ("profile_<int>.xml") to UUID names. It reads
	 * CURRENT_PROFILE_UUID as an int, the type it had before the upgrade. If no numeric profile
	 * matches that ID, profileUuid ends up null and the caller creates a fresh profile.
	 */
	public void UpgradeProfileToUUIDs() {
		logger.info("=== Upgrading profile IDs to UUIDs... ===");
		ArrayList<String> oldIDs = listProfilesID();
		String oldId, uuid;
		Integer currentProfileId = preferences.getInt(CURRENT_PROFILE_UUID, 0);

		boolean profileFound = false;
		SharedPreferences profile;
		for (Iterator<String> itr = oldIDs.iterator(); itr.hasNext(); ) {
			oldId = itr.next();
			try {
				// Names that are already UUIDs fail Integer.valueOf and are skipped, so running
				// the upgrade again leaves converted files alone.
				profile = getProfile(Integer.valueOf(oldId));
			} catch (NumberFormatException e) {
				logger.debug("Skipping profile with UUID " + oldId);
				continue;
			}
			logger.debug("ID = " + oldId);
			uuid = UUID.randomUUID().toString();
			logger.debug("UUID = " + uuid);
			if (oldId.equals(currentProfileId.toString())) {
				logger.debug("Found current profile: " + oldId);
				preferences.edit().putString(CURRENT_PROFILE_UUID, uuid).commit();
				profileFound = true;
			}

			// commit() writes synchronously, so the file on disk holds the new keys before it is
			// renamed below.
			profile.edit().remove(PROFILE_ID).commit();
			profile.edit().putString(PROFILE_UUID, uuid).commit();

			renameProfileFile(PROFILE_FILE_TEMPLATE + oldId + ".xml", PROFILE_FILE_TEMPLATE + uuid + ".xml");

		}
		// Parses back the UUID just stored for the current profile, or null if none matched.
		profileUuid = (profileFound) ? UUID.fromString(preferences.getString(CURRENT_PROFILE_UUID, null)) : null;
		logger.info("=== Upgrade to UUIDs finished ===");
	}

	/**
	 * Deletes the files only. The currently loaded profile object and CURRENT_PROFILE_UUID are
	 * left as they are.
	 */
	public static void removeAllProfiles() {
		ArrayList<String> oldIDs = listProfilesID();
		for (Iterator<String> itr = oldIDs.iterator(); itr.hasNext(); ) {
			deleteProfile(itr.next());
		}
	}

	@NotNull
	public SharedPreferences getPreferences() {
		return preferences;
	}

	@NotNull
	public SharedPreferences getProfile() {
		return profile;
	}

	public SharedPreferences getProfile(UUID uuid) {
		return MainApplication.getAppContext().getSharedPreferences(AppConfig.PROFILE_FILE_TEMPLATE + uuid, Context.MODE_PRIVATE);
	}


	@Deprecated
	public SharedPreferences getProfile(int id) {
		return MainApplication.getAppContext().getSharedPreferences(AppConfig.PROFILE_FILE_TEMPLATE + id, Context.MODE_PRIVATE);
	}


	/**
	 * Persists the choice with commit so the next start reopens this profile. A null uuid throws
	 * NullPointerException at toString.
	 */
	public void changeProfile(UUID uuid) {
		String uuidString = uuid.toString();
		profile = MainApplication.getAppContext().getSharedPreferences(AppConfig.PROFILE_FILE_TEMPLATE + uuidString, Context.MODE_PRIVATE);
		profileUuid = uuid;

		preferences.edit().putString(CURRENT_PROFILE_UUID, uuidString).commit();
		logger.debug("Loading profile " + uuidString + " : " + profile.getAll().toString());
		try {
			// A NullPointerException here means no profile module has been set yet. It is
			// swallowed so profile switching works before the module exists.
			profileModule.updateProfilesList();
		} catch (NullPointerException npe) {
			// No profile module set
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ProfileModule getProfileModule() {
		return profileModule;
	}

	/**
	 * Evaluated once when the class loads, and shared by the listing and delete methods.
	 */
	public static String preferencesFolder = CommonUtils.getSharedPreferenceFolder();

	/**
	 * Returns the text between "profile_" and ".xml" for each file, e.g. "profile_3.xml" gives "3"
	 * and a UUID file gives the UUID string. The prefix is ASCII, so its byte length equals its 8
	 * characters. If the folder cannot be listed, listFiles returns null and the list comes back
	 * empty.
	 */
	public static ArrayList<String> listProfilesID() {
		ArrayList<String> list = new ArrayList<>();
		File dir = new File(preferencesFolder);
		try {
			for (File file : dir.listFiles()) {
				String name = file.getName();
				if (name.startsWith(PROFILE_FILE_TEMPLATE)) {
					try {
						String id = name.substring(PROFILE_FILE_TEMPLATE.getBytes().length, name.indexOf(".xml"));
						if (id != null) {
							list.add(id);
						}
					} catch (NumberFormatException nfe) {
					}
				}
			}
		} catch (NullPointerException npe) {
			logger.error("Directory list error");
			npe.printStackTrace();
		}
		return list;
	}


	/**
	 * Maps UUID to display name for files named "profile_<uuid>.xml". Names that do not parse as a
	 * UUID are skipped through the catch blocks.
	 */
	public HashMap<UUID, String> listProfiles() {
		HashMap<UUID, String> hash = new HashMap<>();
		File dir = new File(preferencesFolder);
		try {
			int profileIndex=0;
			for (File file : dir.listFiles()) {
				String name = file.getName();
				if (name.startsWith(PROFILE_FILE_TEMPLATE) && name.endsWith(".xml")) {
					try {
						UUID id = UUID.fromString(name.substring(PROFILE_FILE_TEMPLATE.getBytes().length, name.indexOf(".xml")));
						if (id != null) {
							SharedPreferences pref = MainApplication.getAppContext().getSharedPreferences(AppConfig.PROFILE_FILE_TEMPLATE + id, Context.MODE_PRIVATE);
							String name_str = pref.getString(AppConfig.PROFILE_NAME, null);
							// A missing name is generated and written back so the same label is
							// shown next time. In mygica mode the number comes from directory
							// order, and profileIndex counts every matching file, including
							// skipped ones.
							if (name_str==null) {
								if (BuildConfig.PATCH_MODE.startsWith("mygica")) {
									name_str = "Profile #"+profileIndex;
								} else {
									name_str = "Profile #"+id;
								}
								pref.edit().putString(AppConfig.PROFILE_NAME,name_str).apply();
							}
							hash.put(id, name_str);
						}
					} catch (NumberFormatException nfe) {

					} catch (Exception e) {
						e.printStackTrace();
					}
					profileIndex++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hash;
	}


	/**
	 * A null uuid gets a random one. A null name becomes the resource template filled with the
	 * first PROFILE_MENU_NAME_LENGTH characters of the UUID, e.g. "3f2a9c" from "3f2a9c1e-...".
	 */
	public UUID createProfile(@Nullable String name, @Nullable UUID uuid) {

		if (uuid==null) {
			uuid = UUID.randomUUID();
		}

		String uuidString = uuid.toString();
		SharedPreferences.Editor editor = MainApplication.getAppContext().getSharedPreferences(AppConfig.PROFILE_FILE_TEMPLATE + uuidString, Context.MODE_PRIVATE).edit();
		editor.putString(PROFILE_UUID, uuidString);
		editor.putString(PROFILE_NAME, (name == null) ? String.format(CommonUtils.getString(R.string.new_profile_name_template), uuidString.substring(0,PROFILE_MENU_NAME_LENGTH)) : name);

		switch (BuildConfig.PATCH_MODE) {
			case "mygica":
				String mac = getMygicaDeviceMacAddress();
				editor.putString(AppConfig.STB_MODEL, Mag250ApiBase.class.getName());
				editor.putString(AppConfig.DISPLAY_RESOLUTION, "1280x720");
				editor.putString(AppConfig.VIDEO_RESOLUTION, "1280x720");
				editor.putString(MAC_ADDRESS, mac);
				// Serial is "042015N" plus the MAC without colons, e.g. "00:1A:79:DD:EE:FF" gives
				// "042015N001A79DDEEFF". A null MAC gives "042015N000000".
				editor.putString(SERIAL_NUMBER, "042015N"+((mac!=null) ? mac.replace(":","") : "000000"));
				editor.putString(IP_ADDRESS, "192.168.0.100");
				editor.putString(USER_AGENT, "MAG 250");
				editor.putBoolean(FIX_INDEX_PAGE, true);
				editor.putBoolean(FIX_PAGE_ENCODING, true);
				editor.putBoolean(SEND_DEVICE_ID, true);
				break;
		}

		// apply() exists only from API 9, and older releases fall back to commit(). apply updates
		// the in-memory store at once, so callers can read the new profile immediately.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		} else {
			editor.commit();
		}
		logger.debug("Creating profile " + uuidString);
		return uuid;
	}

	public UUID createProfile(@Nullable String name) {
		return createProfile(name, null);
	}

	/**
	 * The path is joined without a separator, so preferencesFolder must end with one. Accepts
	 * either a numeric ID or a UUID string, as returned by listProfilesID.
	 */
	public static void deleteProfile(String uuid) {
		File file = new File(preferencesFolder + AppConfig.PROFILE_FILE_TEMPLATE + uuid + ".xml");
		logger.debug("Delete result: " + file.delete());
	}


	/**
	 * Every value is stored as a string, so later reads of these keys must use getString.
	 */
	public void saveProfile(String uuid, Map<String, String> map) {
		SharedPreferences.Editor editor = MainApplication.getAppContext().getSharedPreferences(AppConfig.PROFILE_FILE_TEMPLATE + uuid, Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	protected void loadConfig() {
		// Reopens the store named by profileUuid without recording it as current, unlike
		// changeProfile.
		profile = MainApplication.getAppContext().getSharedPreferences(AppConfig.PROFILE_FILE_TEMPLATE + profileUuid, Context.MODE_PRIVATE);
	}

	public String get(String tag) {
		// A missing key reads as an empty string, not null.
		return profile.getString(tag, "");
	}

	public String get(String tag, String default_value) {
		return profile.getString(tag, default_value);
	}

	public Boolean get(String tag, boolean default_value) {
		return getBoolean(tag, default_value);
	}

	/**
	 * SharedPreferences throws ClassCastException if the key was stored with a different type. The
	 * set overloads decide the stored type.
	 */
	public Integer get(String tag, int default_value) {
		return profile.getInt(tag, default_value);
	}

	protected Boolean getBoolean(String tag) {
		return profile.getBoolean(tag, false);
	}

	protected Boolean getBoolean(String tag, boolean default_value) {
		return profile.getBoolean(tag, default_value);
	}

	public void set(String key, String value) {
		set(key, value, false);
	}

	public void set(String key, boolean value) {
		set(key, value, false);
	}

	/**
	 * commit=false writes asynchronously. Pass true when the value must be on disk before the next
	 * step.
	 */
	public void set(String key, boolean value, boolean commit) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !commit) {
			profile.edit().putBoolean(key, value).apply();
		} else {
			profile.edit().putBoolean(key, value).commit();
		}
	}

	public void set(String key, long value) {
		set(key, value, false);
	}

	public void set(String key, long value, boolean commit) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !commit) {
			profile.edit().putLong(key, value).apply();
		} else {
			profile.edit().putLong(key, value).commit();
		}
	}

	public void set(String key, String value, boolean commit) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !commit) {
			profile.edit().putString(key, value).apply();
		} else {
			profile.edit().putString(key, value).commit();
		}
	}

	public void set(String key, int value) {
		set(key, value, false);
	}

	public void set(String key, int value, boolean commit) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !commit) {
			profile.edit().putInt(key, value).apply();
		} else {
			profile.edit().putInt(key, value).commit();
		}
	}

	/**
	 * Sets the static profile so getProfile() below edits the new profile. It also disables adding
	 * profiles. Values under "pref_key_*" in the global preferences take precedence over the
	 * built-in defaults. A PATCH_MODE not listed keeps the template name and an empty portal.
	 */
	void initFullIptvBasicProfile() {
		profileUuid = createProfile(null);
		profile = getProfile(profileUuid);
		SharedPreferences.Editor prefEditor = getPreferences().edit();
		prefEditor.putBoolean(CAN_ADD_PROFILES, false);
		prefEditor.apply();

		String portal = "";
		SharedPreferences.Editor editor = getProfile().edit();
		switch (BuildConfig.PATCH_MODE) {
			case "esoips_tv":
				editor.putString(PROFILE_NAME, "Esoips.TV");
				portal = "http://portal-b.example:8082/client/";
				break;
			case "four_stream2st":
				editor.putString(PROFILE_NAME, "4stream2st");
				portal = "http://portal-c.example/client/";
				break;
			case "ATLASPRO":
				editor.putString(PROFILE_NAME, "ATLASPRO");
				portal = "http://portal-a.example/c/";
				break;
			case "satxtreme":
				editor.putString(PROFILE_NAME, "Satxtreme");
				portal = "http://portal-d.example/client/";
				break;
			case "istreamfaith":
				editor.putString(PROFILE_NAME, "Istreamfaith");
				portal = "http://portal-e.example:8080/client/";
				break;
			case "nuvidio":
				editor.putString(PROFILE_NAME, "Nuvidio");
				portal = "http://portal-f.example:8002/client/";
				break;
			case "iptvland":
				editor.putString(PROFILE_NAME, "IPTVLAND");
				portal = "http://portal-g.example:6001/client/";
				break;
			case "fulliptv":
				editor.putString(PROFILE_NAME, "FullIPTV");
				portal = "";
				break;
			case "tvhd":
				editor.putString(PROFILE_NAME, "TVHD");
				portal = "http://portal-h.example:8088/client/";
				break;
			case "ipplus_tv":
				editor.putString(PROFILE_NAME, "IPPlus Tv");
				portal = "http://portal-i.example:8080/client/";
				break;
			case "fourful":
				editor.putString(PROFILE_NAME, "4FUL.COM");
				portal = "http://portal-j.example:2007/client/";
				break;
			case "smartiptv":
				editor.putString(PROFILE_NAME, "SmartIPTV");
				portal = "http://portal-k.example:8080/client//";
				break;
			case "fastiptv":
				editor.putString(PROFILE_NAME, "FastIPTV");
				portal = "http://portal-l.example:8080/client/";
				break;
			case "iptvworld":
				editor.putString(PROFILE_NAME, "IPTV World");
				portal = "http://portal-m.example:8080/client/";
				break;
			case "iptvsmrtnik":
				editor.putString(PROFILE_NAME, "IPTV Smrtnik");
				portal = "http://portal-n.example:8080/client/";
				break;
			case "friptv":
				editor.putString(PROFILE_NAME, "FRIPTV");
				portal = "http://portal-o.example/client/";
				break;
			case "eonwaveiptv":
				editor.putString(PROFILE_NAME, "Eonwave IPTV");
				portal = "http://portal-p.example:8080/client/";
				break;
			case "ismart":
				editor.putString(PROFILE_NAME, "iSmart");
				portal = "http://portal-q.example:8080/client/";
				break;
			case "blackteam":
				editor.putString(PROFILE_NAME, "Black Team IPTV");
				portal = "http://portal-r.example:1339/client/";
				break;
			case "satlover":
				editor.putString(PROFILE_NAME, "Satlover WebTV");
				portal = "http://portal-s.example:58080/client/";
				break;
			case "planettv":
				editor.putString(PROFILE_NAME, "Planet TV");
				portal = "http://portal-t.example/client/";
				break;
			case "iptvfrance":
				editor.putString(PROFILE_NAME, "IPTV FRANCE");
				portal = "http://portal-t.example/client/";
				break;
			case "genietv":
			case "bosnacafe":
			case "smileyiptv":
			case "desiworld":
			case "prizmatv":
			case "makiptv":
			case "magictvsuper":
				editor.putString(PROFILE_NAME, CommonUtils.getString(R.string.app_name));
				portal = CommonUtils.getString(R.string.default_portal_url);
				break;
		}

		// These puts go through a second editor on the same store and override what createProfile
		// wrote.
		editor.putBoolean(PROFILE_LOCKED, true);
		editor.putString(STB_MODEL, preferences.getString("pref_key_stb_model", Mag250ApiBase.class.getName()));
		editor.putString(DISPLAY_RESOLUTION, preferences.getString("pref_key_display_resolution", "1280x720"));
		editor.putString(VIDEO_RESOLUTION, preferences.getString("pref_key_video_resolution", "1280x720"));
		editor.putString(PORTAL_URL, preferences.getString("pref_key_portal_url", portal));
		editor.putString(MAC_ADDRESS, preferences.getString("pref_key_mac_address", NetworkUtils.getFirstAvailableMacAddress()));
		editor.putString(SERIAL_NUMBER, CommonUtils.getAndroidID());
		editor.putString(IP_ADDRESS, preferences.getString("pref_key_ip_address", "192.168.0.10"));
		editor.putString(USER_AGENT, preferences.getString("pref_key_user_agent", "MAG 250"));
		editor.putBoolean(SEND_DEVICE_ID, true);

		editor.putBoolean(FIX_INDEX_PAGE, true);
		editor.putBoolean(FIX_PAGE_ENCODING, true);

		editor.apply();
	}

	/**
	 * Edits a local profile only. The static field is loaded afterwards by the constructor's
	 * changeProfile.
	 */
	void initTrenTvProfile() {
		profileUuid = createProfile(null);
		SharedPreferences profile = getProfile(profileUuid);
		SharedPreferences.Editor prefEditor = getPreferences().edit();
		prefEditor.apply();

		String portal = "";
		SharedPreferences.Editor editor = profile.edit();
		editor.putString(PROFILE_NAME, CommonUtils.getString(R.string.app_name));
		editor.putString(STB_MODEL, preferences.getString("pref_key_stb_model", Mag250ApiBase.class.getName()));
		editor.putString(DISPLAY_RESOLUTION, preferences.getString("pref_key_display_resolution", "1280x720"));
		editor.putString(VIDEO_RESOLUTION, preferences.getString("pref_key_video_resolution", "1280x720"));
		portal = CommonUtils.getString(R.string.default_portal_url);

		editor.putString(AppConfig.PORTAL_URL, portal);
		String mMac = "";
		if (CommonUtils.isRunOnEmulator()) {
			mMac = getDeviceMacWithPrefix("00:1A:79", 3, AppConfig.MAC_TYPE_ANY);
		} else {
			mMac = getDeviceMacWithPrefix("29:07", 4, AppConfig.MAC_TYPE_WIFI);
		}
		// Tries the Wi-Fi MAC first on hardware, then any interface, each with the "29:07" prefix
		// and the last four octets.
		if (mMac == null || mMac.equals("")) {
			mMac = getDeviceMacWithPrefix("29:07", 4, AppConfig.MAC_TYPE_ANY);
		}
		editor.putString(MAC_ADDRESS, mMac);
		editor.putString(SERIAL_NUMBER, "00000000000000");
		editor.putString(IP_ADDRESS, preferences.getString("pref_key_ip_address", "192.168.0.10"));
		editor.putString(USER_AGENT, preferences.getString("pref_key_user_agent", "MAG 250"));
		editor.putBoolean(FIX_INDEX_PAGE, true);
		editor.putBoolean(FIX_PAGE_ENCODING, true);
		editor.apply();
	}

	/**
	 * Creates two profiles, "Portal #1" and "Portal #2". The first becomes current, and the
	 * settings screen is opened on it. This needs CommonUtils.getMainActivity() to return an
	 * activity.
	 */
	void initMygicaBasicProfile() {
		int portalCount = 2;
		String uuidString = null;
		for (int i = 1; i <= portalCount; i++) {
			UUID uuid = createProfile(null);
			if (i == 1) {
				profileUuid = uuid;
				uuidString = uuid.toString();
			}
			SharedPreferences profile = getProfile(uuid);
			SharedPreferences.Editor prefEditor = getPreferences().edit();
			prefEditor.apply();

			String portal = "http://";
			SharedPreferences.Editor editor = profile.edit();
			editor.putString(PROFILE_NAME, "Portal #"+i);

			String mac = getMygicaDeviceMacAddress();
			editor.putString(STB_MODEL, Mag250ApiBase.class.getName());
			editor.putString(DISPLAY_RESOLUTION, "1280x720");
			editor.putString(VIDEO_RESOLUTION, "1280x720");
			editor.putString(PORTAL_URL, portal);
			editor.putString(MAC_ADDRESS, mac);
			// These values replace the ones createProfile already wrote in mygica mode, including
			// the IP address.
			editor.putString(SERIAL_NUMBER, "042015N"+((mac!=null) ? mac.replace(":","") : "000000"));
			editor.putString(IP_ADDRESS, "192.168.0.10");
			editor.putString(USER_AGENT, "MAG 250");

			editor.putBoolean(FIX_INDEX_PAGE, true);
			editor.putBoolean(FIX_PAGE_ENCODING, true);
			editor.putBoolean(SEND_DEVICE_ID, true);
			editor.apply();
		}

		SharedPreferences globalSettings = getPreferences();
		SharedPreferences.Editor globalEd = globalSettings.edit();
		globalEd.putString(CONFIG_VIDEO_MODULE, MainVideoPlayer.class.getName());
		globalEd.putString(APP_LANGUAGE, STBEmulator.Options.APP_DEFAULT_LANGUAGE);
		globalEd.apply();

		Bundle bundle = new Bundle();
		// The AppSettings activity reads these extras to open the first new profile's page.
		bundle.putString("page", "profile");
		bundle.putString("uuid", uuidString);
		Intent pref_intent = new Intent(CommonUtils.getMainActivity(), AppSettings.class);
		pref_intent.putExtras(bundle);
		CommonUtils.getMainActivity().startActivity(pref_intent);
	}

	@Nullable String getMygicaDeviceMacAddress() {
		return getDeviceMacWithPrefix("00:1A:79", 3, AppConfig.MAC_TYPE_ANY);
	}

	// Builds a MAC from the prefix followed by the last octetCount octets of the device MAC
	@Nullable String getDeviceMacWithPrefix(String prefix, int octetCount, int macType) {
		String deviceMac = null;
		switch (macType) {
			case AppConfig.MAC_TYPE_ANY:
			default:
				deviceMac = NetworkUtils.getFirstAvailableMacAddress();
				break;
			case AppConfig.MAC_TYPE_LAN:
				deviceMac = NetworkUtils.getLanMac();
				break;
			case AppConfig.MAC_TYPE_WIFI:
				deviceMac = NetworkUtils.getWiFiMac();
				break;
		}
		// Returns null when NetworkUtils gives no MAC for the requested type, so callers may store
		// a null MAC_ADDRESS.
		StringBuilder mac = new StringBuilder(prefix);
		String result;
		if (deviceMac != null) {
			String[] octets = deviceMac.toUpperCase().split(":");
			if (octets.length == 6) {
				// Takes the last octetCount octets. With prefix "00:1A:79", octetCount 3 and
				// "aa:bb:cc:dd:ee:ff", i runs 3..5 and the result is "00:1A:79:DD:EE:FF". With
				// prefix "29:07" and octetCount 4 the result is "29:07:CC:DD:EE:FF". With an empty
				// prefix and octetCount 6 no leading colon is added for i == 0, so the full MAC comes
				// back upper-cased.
				for (int i = 6 - octetCount; i < 6; i++)
					mac.append(((i > 0) ? ":" : "") + octets[i]);
			} else {
				// A MAC that does not split into six parts gives the prefix plus ":00:00:00". With
				// an empty prefix that is exactly ":00:00:00", which the xtreamcodes branch checks
				// for.
				mac.append(":00:00:00");
			}
			result = mac.toString();
		} else {
			result = null;
		}
		return result;
	}

	void initIptvPanelProfile() {
		profileUuid = createProfile(null);
		profile = getProfile(profileUuid);
		SharedPreferences.Editor prefEditor = getPreferences().edit();
		prefEditor.putBoolean(CAN_ADD_PROFILES, false);
		prefEditor.apply();

		String portal = "";
		SharedPreferences.Editor editor = getProfile().edit();
		editor.putString(PROFILE_NAME, CommonUtils.getString(R.string.app_name));
		portal = CommonUtils.getString(R.string.default_portal_url);

		editor.putBoolean(PROFILE_LOCKED, true);
		editor.putString(STB_MODEL, preferences.getString("pref_key_stb_model", Mag250ApiBase.class.getName()));
		editor.putString(DISPLAY_RESOLUTION, preferences.getString("pref_key_display_resolution", "1280x720"));
		editor.putString(VIDEO_RESOLUTION, preferences.getString("pref_key_video_resolution", "1280x720"));
		editor.putString(PORTAL_URL, preferences.getString("pref_key_portal_url", portal));
		editor.putString(MAC_ADDRESS, preferences.getString("pref_key_mac_address", NetworkUtils.getFirstAvailableMacAddress()));
		editor.putString(SERIAL_NUMBER, CommonUtils.getAndroidID());
		editor.putString(IP_ADDRESS, preferences.getString("pref_key_ip_address", "192.168.0.10"));
		editor.putString(USER_AGENT, preferences.getString("pref_key_user_agent", "MAG 250"));
		editor.putBoolean(SEND_DEVICE_ID, true);

		editor.putBoolean(FIX_INDEX_PAGE, true);
		editor.putBoolean(FIX_PAGE_ENCODING, true);
		editor.apply();
	}

	/**
	 * Called only when no current profile exists. The IPTV-panel, Topal and NFPS options are
	 * checked in that order before PATCH_MODE. Each branch leaves profileUuid set for
	 * changeProfile.
	 */
	public void loadInitConfig() {
		logger.debug("Loaded preferences: " + preferences.getAll().toString());

		if (STBEmulator.Options.IS_IPTVPANEL_BASED) {
			initIptvPanelProfile();
		} else if (STBEmulator.Options.IS_TOPAL_BASED) {
			initTopalProfile();
		} else if (STBEmulator.Options.IS_NFPS_BASED) {
			initNfpsProfile();
		} else {

			switch (BuildConfig.PATCH_MODE) {
				case "trentv":
					initTrenTvProfile();
					break;
				case "esoips_tv":
				case "four_stream2st":
				case "ATLASPRO":
				case "satxtreme":
				case "istreamfaith":
				case "nuvidio":
				case "iptvland":
				case "fulliptv":
				case "tvhd":
				case "ipplus_tv":
				case "fourful":
				case "smartiptv":
				case "fastiptv":
				case "iptvworld":
				case "iptvsmrtnik":
				case "friptv":
				case "eonwaveiptv":
				case "ismart":
				case "blackteam":
				case "satlover":
				case "genietv":
				case "planettv":
				case "iptvfrance":
				case "bosnacafe":
				case "smileyiptv":
				case "prizmatv":
				case "desiworld":
				case "makiptv":
				case "magictvsuper":
					initFullIptvBasicProfile();
					break;
				case "mygica":
					initMygicaBasicProfile();
					break;
				default:
					profileUuid = createProfile(null);
					profile = getProfile(profileUuid);
					// createProfile only writes STB_MODEL in mygica mode, so for a new profile
					// here this check normally passes and defaults are imported.
					if (profile.getString(STB_MODEL, null) == null) {
						SharedPreferences.Editor editor = getProfile().edit();
						logger.debug("Importing preferences from defaults");
						// Debuggable builds get a fixed MAC and serial, so every debug install
						// presents the same values.
						if (CommonUtils.isDebuggable(MainApplication.getAppContext())) {
							editor.putString(PROFILE_NAME, CommonUtils.getString(R.string.default_profile_name));
							editor.putString(STB_MODEL, Mag250ApiBase.class.getName());
							editor.putString(DISPLAY_RESOLUTION, "1280x720");
							editor.putString(VIDEO_RESOLUTION, "1280x720");
							editor.putString(PORTAL_URL, CommonUtils.getString(R.string.default_portal_url));
							editor.putString(MAC_ADDRESS, "00:1A:79:11:CF:C6");
							editor.putString(SERIAL_NUMBER, "032013J020648");
							editor.putString(IP_ADDRESS, "192.168.0.10");
							editor.putString(USER_AGENT, "MAG 250");
							editor.putBoolean(FIX_INDEX_PAGE, true);
							editor.putBoolean(FIX_PAGE_ENCODING, true);
							editor.apply();
						} else {
							editor.putString(PROFILE_NAME, CommonUtils.getString(R.string.default_profile_name));
							editor.putString(STB_MODEL, Mag250ApiBase.class.getName());
							editor.putString(DISPLAY_RESOLUTION, "1280x720");
							editor.putString(VIDEO_RESOLUTION, "1920x1080");
							editor.putString(PORTAL_URL, CommonUtils.getString(R.string.default_portal_url));
							editor.putString(MAC_ADDRESS, getDeviceMacWithPrefix("00:1A:79", 3, AppConfig.MAC_TYPE_ANY));
							editor.putString(SERIAL_NUMBER, "0000000000000");
							editor.putString(IP_ADDRESS, "192.168.0.10");
							editor.putString(USER_AGENT, "MAG 250");
							editor.putBoolean(FIX_INDEX_PAGE, true);
							editor.putBoolean(FIX_PAGE_ENCODING, true);
							editor.apply();
						}


						// The editor was already applied above. Only the keys put in this switch
						// go into the second apply, and they replace the defaults just written.
						switch (BuildConfig.PATCH_MODE) {
							case "liubimoetv":
								editor.putString(MAC_ADDRESS, getDeviceMacWithPrefix("", 6, MAC_TYPE_WIFI));
								editor.putString(AppConfig.TIMEZONE, "Europe/London");
								editor.putString(STB_MODEL, AuraHDApiBase.class.getName());
								editor.putString(USER_AGENT, "AuraHD");
								editor.putString(LANGUAGE, "ru");
								editor.apply();
								break;
							case "xtreamcodes":
								editor.putString(PORTAL_URL, "");
								String mMac = getDeviceMacWithPrefix("", 6, MAC_TYPE_LAN);
								// Falls back to Wi-Fi when the LAN MAC is missing or has no six
								// octets.
								if (mMac==null || mMac.equals(":00:00:00")) {
									mMac = getDeviceMacWithPrefix("", 6, MAC_TYPE_WIFI);
								}
								editor.putString(MAC_ADDRESS, mMac);
								editor.apply();
								break;
							case "xtremiptv":
								editor.putBoolean(PROFILE_LOCKED, true);
								editor.putString(MAC_ADDRESS, "00:1A:79:" + CommonUtils.createRandomMac(3));
								editor.apply();
								break;
							case "xstreamer":
								editor.putBoolean(PROFILE_LOCKED, true);
								editor.putString(MAC_ADDRESS, "00:1A:79:" + CommonUtils.createRandomMac(3));
								editor.putString(SERIAL_NUMBER, CommonUtils.createRandomSerialNumber());
								editor.apply();
								break;

						}
					}
					break;
			}
		}
	}


	/**
	 * Same pattern as the Topal profile but with a different MAC prefix and a locked profile. The
	 * static field is loaded later by changeProfile.
	 */
	void initNfpsProfile() {
		profileUuid = createProfile(null);
		SharedPreferences profile = getProfile(profileUuid);
		SharedPreferences.Editor prefEditor = getPreferences().edit();
		prefEditor.apply();

		SharedPreferences.Editor editor = profile.edit();
		editor.putString(PROFILE_NAME, CommonUtils.getString(R.string.app_name));
		editor.putBoolean(PROFILE_LOCKED, true);
		editor.putString(STB_MODEL, Mag250ApiBase.class.getName());
		editor.putString(DISPLAY_RESOLUTION, "1280x720");
		editor.putString(VIDEO_RESOLUTION, "1280x720");
		editor.putString(PORTAL_URL, CommonUtils.getString(R.string.default_portal_url));
		editor.putString(MAC_ADDRESS, getDeviceMacWithPrefix("00:1A:78", 3, AppConfig.MAC_TYPE_ANY));
		editor.putString(SERIAL_NUMBER, "00000000000000");
		editor.putString(IP_ADDRESS, "192.168.0.10");
		editor.putString(USER_AGENT, "MAG 250");
		editor.putBoolean(FIX_INDEX_PAGE, true);
		editor.putBoolean(FIX_PAGE_ENCODING, true);
		editor.apply();
	}


	/**
	 * Names are relative to the shared-preferences folder. Nothing happens if the folder is
	 * missing, and a failed rename is only logged.
	 */
	public void renameProfileFile(String from, String to) {
		File dirFile = new File(CommonUtils.getSharedPreferenceFolder());
		if (dirFile.exists()) {
			File fileFrom = new File(dirFile, from);
			File fileTo = new File(dirFile, to);
			if (fileFrom.exists()) {
				boolean result = fileFrom.renameTo(fileTo);
				logger.info("Rename result from " + from + " to " + to + " is " + (result ? "ok" : "fail"));
			} else {
				logger.error("File " + fileFrom + " not exists!");
			}
		}
	}


	/**
	 * Besides the profile, this overwrites several global settings. HARDWARE_ACCELERATION is
	 * stored as the string "0", and VIDEO_ASPECT_RATIO as an int, so readers must use matching
	 * getters.
	 */
	public void initTopalProfile() {
		profileUuid = createProfile(null);
		SharedPreferences profile = getProfile(profileUuid);
		SharedPreferences.Editor prefEditor = getPreferences().edit();
		prefEditor.apply();

		SharedPreferences.Editor editor = profile.edit();
		editor.putString(PROFILE_NAME, "Portal");
		editor.putString(STB_MODEL, Mag250ApiBase.class.getName());
		editor.putString(DISPLAY_RESOLUTION, "1280x720");
		editor.putString(VIDEO_RESOLUTION, "1920x1080");
		editor.putString(PORTAL_URL, CommonUtils.getString(R.string.default_portal_url));

		String mMac = "";
		if (CommonUtils.isRunOnEmulator()) {
			mMac = getDeviceMacWithPrefix("00:1A:79", 3, AppConfig.MAC_TYPE_ANY);
		} else {
			mMac = getDeviceMacWithPrefix("00:1A:79", 3, AppConfig.MAC_TYPE_LAN);
		}
		editor.putString(MAC_ADDRESS, mMac);
		editor.putString(SERIAL_NUMBER, "00000000000000");
		editor.putString(IP_ADDRESS, "192.168.0.10");
		editor.putString(USER_AGENT, "MAG 250");
		editor.putBoolean(PROFILE_LOCKED, true);
		editor.putBoolean(FIX_INDEX_PAGE, true);
		editor.putBoolean(FIX_PAGE_ENCODING, true);
		editor.putBoolean(USE_OLD_EMULATION_METHOD, true);
		// Only jubox_tv adds image fields and disables sending the device ID. Other modes keep the
		// defaults above.
		switch (BuildConfig.PATCH_MODE) {
			case "jubox_tv":
				editor.putString(IMAGE_VERSION, "218");
				editor.putString(IMAGE_DATE, "14 Jan 2015 13:18:32 GMT+0200");
				editor.putString(IMAGE_DESCRIPTION, "0.2.18-r10-pub-250");
				editor.putString(LANGUAGE, "en");
				editor.putBoolean(SEND_DEVICE_ID, false);
				break;
		}
		editor.apply();

		SharedPreferences globalSettings = getPreferences();
		SharedPreferences.Editor globalEd = globalSettings.edit();
		globalEd.putString(APP_LANGUAGE, "default");
		globalEd.putBoolean(AppConfig.HIDE_NAVIGATION_BAR, true);
		globalEd.putBoolean(AppConfig.AUTOSTART_ON_BOOT, true);
		globalEd.putBoolean(AppConfig.ALWAYS_SHOW_OVERLAY_BUTTONS, false);
		// Stored as a string, unlike the int aspect ratio below.
		globalEd.putString(HARDWARE_ACCELERATION, String.valueOf(0));
		globalEd.putString(SCREEN_ORIENTATION, SCREEN_ORIENTATION_VALUE_LANDSCAPE);
		globalEd.putString(CONFIG_VIDEO_MODULE, MainVideoPlayer.class.getName());
		switch (BuildConfig.PATCH_MODE) {
			case "jubox_tv":
				globalEd.putInt(VIDEO_ASPECT_RATIO, 4);
				break;
			default:
				globalEd.putInt(VIDEO_ASPECT_RATIO, 3);
				break;
		}
		globalEd.apply();
	}


	/**
	 * Returns null when the key is absent or the JSON does not parse. For example "[1.5,-2]" gives
	 * {1.5f, -2.0f}.
	 */
	public static float[] getFloatArray(SharedPreferences pref,
										String key) {

		String jsonStr = pref.getString(key, null);
		float[] array = null;
		if (jsonStr != null) {
			try {
				JSONArray jArray = new JSONArray(jsonStr);
				array = new float[jArray.length()];

				for (int i = 0; i < array.length; i++) {
					array[i] = (float) jArray.getDouble(i);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return array;
	}

	/**
	 * Only puts a string into the editor. The caller must apply or commit it.
	 */
	public static void putFloatArray(SharedPreferences.Editor editor,
									 String key,
									 float[] array) {

		try {
			JSONArray jsonArray = new JSONArray();

			// Each float widens to double for JSONArray.put(double). NaN or infinite values make
			// it throw JSONException, which is printed, and then nothing is put into the editor.
			for (float f : array) {
				jsonArray.put(f);
			}

			editor.putString(key, jsonArray.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


}
