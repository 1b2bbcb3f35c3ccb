package com.telvovia.stbemu.libcommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.telvovia.stbemu.STBEmulator;
import com.telvovia.stbemu.logger.AbstractLogger;
import com.lannoren.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Checks for a newer version of the app. The global preference update_url names a plain text
 * file holding the newest version code; when it is above the installed one, a dialog offers to
 * open update_download_url (default: update_url) in a viewer.
 */
public class AppUpdateManager {
	private static final AbstractLogger logger = AbstractLogger.createLogger(AppUpdateManager.class);
	private static final int TIMEOUT = 10000;

	/**
	 * Fetches on a background thread; the dialog is shown on the activity's UI thread. Does
	 * nothing when update_url is empty.
	 */
	public static void checkUpdates(final Activity activity) {
		SharedPreferences preferences = AppConfig.getInstance().getPreferences();
		final String updateUrl = preferences.getString("update_url", "");
		if (updateUrl.isEmpty()) {
			return;
		}
		final String downloadUrl = preferences.getString("update_download_url", updateUrl);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(updateUrl).openConnection();
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					int newestVersion;
					try (InputStream in = connection.getInputStream()) {
						newestVersion = Integer.parseInt(IOUtils.toString(in, StandardCharsets.UTF_8).trim());
					} finally {
						connection.disconnect();
					}
					int installedVersion = STBEmulator.getAppInstance().getAppVersionCode();
					logger.info("Newest version " + newestVersion + ", installed " + installedVersion);
					if (newestVersion > installedVersion) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showUpdateDialog(activity, downloadUrl);
							}
						});
					}
				} catch (IOException | NumberFormatException e) {
					logger.error("Update check failed: " + e);
				}
			}
		}, "AppUpdateCheck").start();
	}

	private static void showUpdateDialog(final Activity activity, final String downloadUrl) {
		if (activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.update_title)
				.setMessage(R.string.update_message)
				.setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
