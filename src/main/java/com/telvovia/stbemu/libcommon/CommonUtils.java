package com.telvovia.stbemu.libcommon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.telvovia.stbemu.STB;
import com.telvovia.stbemu.STBEmulator;
import com.telvovia.stbemu.logger.AbstractLogger;
import com.telvovia.stbemu.prefs.AppSettings;
import com.telvovia.stbemu.web.MyWebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers shared by the whole app: resources, the main activity and its views, device
 * facts, random identifiers and simple dialogs.
 */
public class CommonUtils {
	private static final AbstractLogger logger = AbstractLogger.createLogger(CommonUtils.class);
	private static final SecureRandom random = new SecureRandom();
	private static final String SERIAL_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * The progress dialog on screen, or null when none is shown.
	 */
	private static ProgressDialog progressDialog;

	public static String getString(int id) {
		return MainApplication.getAppContext().getString(id);
	}

	public static STB getMainActivity() {
		return (STB) STBEmulator.getAppInstance().getMainActivity();
	}

	/**
	 * The active web view of the main activity. Throws EmptyStackException before a portal page
	 * has been created.
	 */
	public static MyWebView getWebView() {
		return getMainActivity().getWebView();
	}

	public static VideoModule getVideoModule() {
		return getMainActivity().getVideoModule();
	}

	/**
	 * The system's Android ID, padded on the right with '0' to at least 16 characters, so callers
	 * may take the first 10. A missing ID gives "0000000000000000".
	 */
	public static String getAndroidID() {
		String id = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return StringUtils.rightPad(StringUtils.defaultString(id), 16, '0');
	}

	public static boolean isRunOnEmulator() {
		String fingerprint = Build.FINGERPRINT.toLowerCase();
		String model = Build.MODEL.toLowerCase();
		return fingerprint.startsWith("generic") || fingerprint.contains("robolectric")
				|| model.contains("sdk") || model.contains("emulator") || model.contains("robolectric");
	}

	public static boolean isDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * The folder holding the SharedPreferences files, ending with a separator.
	 */
	public static String getSharedPreferenceFolder() {
		return MainApplication.getAppContext().getFilesDir().getParent() + File.separator + "shared_prefs" + File.separator;
	}

	/**
	 * octets random upper-case hex octets joined by ':', e.g. "3F:A0:1C" for 3.
	 */
	public static String createRandomMac(int octets) {
		StringBuilder mac = new StringBuilder();
		for (int i = 0; i < octets; i++) {
			if (i > 0) {
				mac.append(':');
			}
			mac.append(String.format("%02X", random.nextInt(256)));
		}
		return mac.toString();
	}

	/**
	 * 13 random upper-case letters and digits, the length of a MAG serial like "032013J020648".
	 */
	public static String createRandomSerialNumber() {
		StringBuilder serial = new StringBuilder();
		for (int i = 0; i < 13; i++) {
			serial.append(SERIAL_CHARS.charAt(random.nextInt(SERIAL_CHARS.length())));
		}
		return serial.toString();
	}

	public static void showAlertDialog(String title, String message) {
		new AlertDialog.Builder(getMainActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Replaces a progress dialog that is still shown.
	 */
	public static void showProgressDialog(String title, String message) {
		hideProgressDialog();
		progressDialog = ProgressDialog.show(getMainActivity(), title, message, true);
	}

	public static void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public static void createToast(String text) {
		Toast.makeText(MainApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Finishes the main activity; the process itself is left to the system.
	 */
	public static void exitApp() {
		getMainActivity().finish();
	}

	/**
	 * Writes the lines of the system log that contain tag to "tag.log" in the cache folder. Where
	 * logcat cannot be run, only the failure is logged.
	 */
	public static void writeLogCat(String tag) {
		try {
			Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
			List<String> lines = new ArrayList<>();
			for (String line : IOUtils.readLines(process.getInputStream(), StandardCharsets.UTF_8)) {
				if (line.contains(tag)) {
					lines.add(line);
				}
			}
			FileUtils.writeLines(new File(MainApplication.getAppContext().getCacheDir(), tag + ".log"), lines);
		} catch (IOException e) {
			logger.error("Cannot write logcat: " + e);
		}
	}

	/**
	 * Tells the backup service that the settings changed.
	 */
	public static void requestBackup() {
		new BackupManager(MainApplication.getAppContext()).dataChanged();
	}

	public static void openAppSettings() {
		getMainActivity().startActivity(new Intent(getMainActivity(), AppSettings.class));
	}

	/**
	 * True when system bars (soft navigation keys) take part of the display, i.e. the real size
	 * is larger than the size given to apps.
	 */
	public static boolean hasSoftKeys(WindowManager windowManager) {
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics realMetrics = new DisplayMetrics();
		display.getRealMetrics(realMetrics);
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return realMetrics.widthPixels > metrics.widthPixels || realMetrics.heightPixels > metrics.heightPixels;
	}

	/**
	 * 2 for a TV, 1 for a tablet (smallest width at least 600 dp), 0 for a phone.
	 */
	public static int getDeviceType() {
		Configuration configuration = MainApplication.getAppContext().getResources().getConfiguration();
		if ((configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
			return 2;
		}
		return configuration.smallestScreenWidthDp >= 600 ? 1 : 0;
	}
}
