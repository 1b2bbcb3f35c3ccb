/*
 * Reports whether an active network exists and is connected.
 */
package com.telvovia.stbemu.online;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class OnlineChecker {

	public static boolean isOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives null, so the result is false without dereferencing it.
		return networkInfo != null && networkInfo.isConnected();
	}
}
