package com.telvovia.stbemu.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.telvovia.stbemu.libcommon.AppConfig;
import com.telvovia.stbemu.libcommon.RemoteControlManager;
import com.lannoren.R;

/**
 * The settings screen. Opened plain it edits the global settings (the default
 * SharedPreferences); with the extras page=profile and uuid=&lt;uuid&gt; it edits that profile's
 * "profile_&lt;uuid&gt;" file.
 */
public class AppSettings extends PreferenceActivity {

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String uuid = getIntent().getStringExtra("uuid");
		if ("profile".equals(getIntent().getStringExtra("page")) && uuid != null) {
			// Must come before the preferences are added, which read their values from this file.
			getPreferenceManager().setSharedPreferencesName(AppConfig.PROFILE_FILE_TEMPLATE + uuid);
			addPreferencesFromResource(R.xml.settings_profile);
		} else {
			addPreferencesFromResource(R.xml.settings_global);
		}
	}

	/**
	 * Leaving the screen applies the remote control settings.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			RemoteControlManager.restart();
		}
	}
}
