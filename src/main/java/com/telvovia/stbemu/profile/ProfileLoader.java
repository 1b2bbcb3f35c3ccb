package com.telvovia.stbemu.profile;

import android.os.Bundle;

import com.telvovia.stbemu.STB;
import com.telvovia.stbemu.libcommon.AppConfig;
import com.telvovia.stbemu.logger.AbstractLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the profiles from the server named by the global preference profiles_url. The answer is
 * a JSON array of objects, each a profile of string keys and values ("uuid" optional). Every
 * profile is saved, the first becomes the current one, and the callback runs on the UI thread.
 * On failure the current profile stays and the callback still runs.
 */
public class ProfileLoader {
	private static final AbstractLogger logger = AbstractLogger.createLogger(ProfileLoader.class);
	private static final int TIMEOUT = 10000;

	public interface ProfileDownloadedCallback {
		void onProfileDownloaded();
	}

	private final STB activity;
	private ProfileDownloadedCallback callback;

	public ProfileLoader(STB activity) {
		this.activity = activity;
	}

	public void setCallback(ProfileDownloadedCallback callback) {
		this.callback = callback;
	}

	/**
	 * Sends the parameters "mac" and "sn" as query parameters; runs on a background thread.
	 */
	public void loadProfiles(Bundle parameters) {
		String profilesUrl = AppConfig.getInstance().getPreferences().getString("profiles_url", "");
		final String address = profilesUrl + (profilesUrl.contains("?") ? "&" : "?")
				+ "mac=" + encode(parameters.getString("mac"))
				+ "&sn=" + encode(parameters.getString("sn"));

		new Thread(new Runnable() {
			@Override
			public void run() {
				UUID firstProfile = null;
				try {
					JSONArray profiles = new JSONArray(fetch(address));
					for (int i = 0; i < profiles.length(); i++) {
						JSONObject object = profiles.getJSONObject(i);
						Map<String, String> profile = new HashMap<>();
						for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
							String key = keys.next();
							profile.put(key, object.getString(key));
						}
						UUID uuid = object.has(AppConfig.PROFILE_UUID)
								? UUID.fromString(object.getString(AppConfig.PROFILE_UUID)) : UUID.randomUUID();
						profile.put(AppConfig.PROFILE_UUID, uuid.toString());
						AppConfig.getInstance().saveProfile(uuid.toString(), profile);
						if (firstProfile == null) {
							firstProfile = uuid;
						}
					}
					logger.info("Loaded " + profiles.length() + " profiles");
				} catch (IOException | JSONException | IllegalArgumentException e) {
					logger.error("Cannot load profiles from " + address + ": " + e);
				}

				final UUID current = firstProfile;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (current != null) {
							AppConfig.getInstance().changeProfile(current);
						}
						callback.onProfileDownloaded();
					}
				});
			}
		}, "ProfileLoader").start();
	}

	private static String fetch(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * URL-encodes a value; a missing one (no MAC found) is sent empty.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(StringUtils.defaultString(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
