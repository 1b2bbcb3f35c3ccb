package com.telvovia.stbemu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvovia.stbemu.libcommon.MainApplication;
import com.lannoren.R;

/**
 * Puts a shortcut opening STB on the home screen: installShortcut asks the launcher directly, and
 * the activity answers a launcher's "create shortcut" request with the same shortcut.
 */
@SuppressWarnings("deprecation")
public class ShortcutActivity extends Activity {
	public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, createShortcut(this));
		finish();
	}

	public static void installShortcut() {
		Context context = MainApplication.getAppContext();
		Intent shortcut = createShortcut(context);
		shortcut.setAction(ACTION_INSTALL_SHORTCUT);
		context.sendBroadcast(shortcut);
	}

	/**
	 * The shortcut's description: the intent opening STB, the app name and the app icon.
	 */
	static Intent createShortcut(Context context) {
		Intent launchIntent = new Intent(context, STB.class);
		launchIntent.setAction(Intent.ACTION_MAIN);

		Intent shortcut = new Intent();
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.logo));
		return shortcut;
	}
}
